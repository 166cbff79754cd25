/*
 * Builds the contract balance page. It checks that the contract exists, then writes under rootNode
 * a contract header, monthly balance rows, payments, charges and per-service accounts, each in its
 * own element. The monthly tables are filtered by a month index, yy*12+mm, while payments and
 * charges are filtered by exact dates. doAction only works out the default dates; balanceDetail is
 * public, so it can also be called with any range.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

/**
 * Баланс договора за период: остатки и обороты по месяцам, платежи, расходы и наработка
 * по услугам. Параметры date1, date2 (дд.мм.гггг), по умолчанию - текущий месяц.
 */
public class ActionContractBalanceAll
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		// The default range is the current month from day 1 to its last day; in February of a leap
		// year that is days 1 to 29.
		Calendar from = new GregorianCalendar();
		TimeUtils.clear_HOUR_MIN_MIL_SEC(from);
		from.set(Calendar.DAY_OF_MONTH, 1);
		Calendar to = (Calendar)from.clone();
		to.set(Calendar.DAY_OF_MONTH, to.getActualMaximum(Calendar.DAY_OF_MONTH));
		// The computed month is passed to getDate as the fallback for each missing date parameter.
		balanceDetail(getDate("date1", from), getDate("date2", to));
	}

	/**
	 * Данные баланса договора cid с from по to включительно; шаблон - contract_balance_all.xsl.
	 */
	public void balanceDetail(Calendar from, Calendar to)
		throws SQLException, BGException
	{
		// The cid field must name an existing contract; otherwise an exception is thrown before
		// any element is written.
		Contract contract = new ContractManager(con).getContractByID(cid);
		if (contract == null)
		{
			throw new BGException("Договор не найден: " + cid);
		}
		rootNode.setAttribute("xslt", "contract_balance_all.xsl");
		Element contractEl = createElement(rootNode, "contract");
		contractEl.setAttribute("id", String.valueOf(cid));
		contractEl.setAttribute("title", contract.getTitle());
		contractEl.setAttribute("date1", TimeUtils.formatDate(from));
		contractEl.setAttribute("date2", TimeUtils.formatDate(to));

		// Calendar.MONTH counts from 0, so +1 matches a 1 to 12 mm column: March 2024 gives
		// 2024*12+3 = 24291. Days are ignored, so a range starting mid-month still includes that
		// whole month's row.
		int month1 = from.get(Calendar.YEAR) * 12 + from.get(Calendar.MONTH) + 1;
		int month2 = to.get(Calendar.YEAR) * 12 + to.get(Calendar.MONTH) + 1;

		Element balance = createElement(rootNode, "balance");
		PreparedStatement ps = con.prepareStatement("SELECT yy, mm, summa1, summa2, summa3, summa4 FROM contract_balance " +
			"WHERE cid=? AND yy*12+mm BETWEEN ? AND ? ORDER BY yy, mm");
		ps.setInt(1, cid);
		ps.setInt(2, month1);
		ps.setInt(3, month2);
		ResultSet rs = ps.executeQuery();
		while (rs.next())
		{
			Element item = createElement(balance, "item");
			// The month label is zero-padded, for example "03.2024".
			item.setAttribute("month", String.format("%02d.%d", rs.getInt(2), rs.getInt(1)));
			BigDecimal summa1 = rs.getBigDecimal(3), summa2 = rs.getBigDecimal(4), summa3 = rs.getBigDecimal(5), summa4 = rs.getBigDecimal(6);
			item.setAttribute("in", Utils.formatBigDecimalSumm(summa1));
			item.setAttribute("payment", Utils.formatBigDecimalSumm(summa2));
			item.setAttribute("account", Utils.formatBigDecimalSumm(summa3));
			item.setAttribute("charge", Utils.formatBigDecimalSumm(summa4));
			// The closing balance is in + payment − account − charge, for example 100 + 50 − 30 −
			// 20 = 100.
			item.setAttribute("out", Utils.formatBigDecimalSumm(summa1.add(summa2).subtract(summa3).subtract(summa4)));
		}
		ps.close();

		// The same helper serves payments and charges; only the movement table and its type table
		// differ.
		addMoves("payments", "contract_payment", "contract_payment_types", from, to);
		addMoves("charges", "contract_charge", "contract_charge_types", from, to);

		Element accounts = createElement(rootNode, "accounts");
		// The LEFT JOIN keeps account rows whose service is missing; their null title goes through
		// maskNull.
		ps = con.prepareStatement("SELECT a.yy, a.mm, s.title, a.summa FROM contract_account AS a LEFT JOIN service AS s ON s.id=a.sid " +
			"WHERE a.cid=? AND a.yy*12+a.mm BETWEEN ? AND ? ORDER BY a.yy, a.mm, s.title");
		ps.setInt(1, cid);
		ps.setInt(2, month1);
		ps.setInt(3, month2);
		rs = ps.executeQuery();
		while (rs.next())
		{
			Element item = createElement(accounts, "item");
			item.setAttribute("month", String.format("%02d.%d", rs.getInt(2), rs.getInt(1)));
			item.setAttribute("service", Utils.maskNull(rs.getString(3)));
			item.setAttribute("summa", Utils.formatBigDecimalSumm(rs.getBigDecimal(4)));
		}
		ps.close();
	}

	/**
	 * Платежи или расходы за период с названиями их типов.
	 */
	private void addMoves(String name, String table, String typeTable, Calendar from, Calendar to)
		throws SQLException
	{
		Element list = createElement(rootNode, name);
		// The table names come only from the two literal pairs that balanceDetail passes in.
		PreparedStatement ps = con.prepareStatement("SELECT m.dt, m.summa, t.title, m.comment FROM " + table + " AS m " +
			"LEFT JOIN " + typeTable + " AS t ON t.id=m.pt WHERE m.cid=? AND m.dt BETWEEN ? AND ? ORDER BY m.dt, m.id");
		ps.setInt(1, cid);
		// BETWEEN on dates includes both ends, so movements on the from date and the to date are
		// both listed.
		ps.setDate(2, TimeUtils.convertCalendarToSqlDate(from));
		ps.setDate(3, TimeUtils.convertCalendarToSqlDate(to));
		ResultSet rs = ps.executeQuery();
		while (rs.next())
		{
			Element item = createElement(list, "item");
			item.setAttribute("date", TimeUtils.formatDate(rs.getDate(1)));
			item.setAttribute("summa", Utils.formatBigDecimalSumm(rs.getBigDecimal(2)));
			item.setAttribute("type", Utils.maskNull(rs.getString(3)));
			item.setAttribute("comment", Utils.maskNull(rs.getString(4)));
		}
		ps.close();
	}
}
