/*
 * Reads a contract's script execution log entries from monthly log tables, using a pooled
 * connection that the server setup chooses for that month's table. getScriptLogList builds the
 * query for one contract and a day range and maps each row with getScriptLogFromRS. For a paged
 * request, it then lets the Page read the total row count.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Page;

public class ContractScriptLogManager {
	/**
	 * Сетап
	 */
	private DefaultServerSetup setup;

	/**
	 * Конструктор менеджера
	 */
	public ContractScriptLogManager(DefaultServerSetup setup) {
		this.setup = setup;
	}

	/**
	 * Получить запись лога из текущей строки выборки
	 */
	private ContractScriptLog getScriptLogFromRS(ResultSet rs) throws SQLException {
		// Copies the cid, time, title and data columns; time passes through TimeUtils into a
		// Calendar.
		ContractScriptLog result = new ContractScriptLog();
		result.setCid(rs.getInt("cid"));
		result.setTime(TimeUtils.convertDateToCalendar(rs.getTimestamp("time")));
		result.setTitle(rs.getString("title"));
		result.setData(rs.getString("data"));
		return result;
	}

	/**
	 * Вернуть список записей logScript
	 * @param cid - id договора
	 * @param start - стартовая дата периода
	 * @param end - конечная
	 * @return список записей LogScript
	 */
	public List<ContractScriptLog> getScriptLogList(int cid, Date start, Date end) {
		return getScriptLogList(cid, start, end, null);
	}

	/**
	 * Вернуть список записей logScript
	 * @param cid - id договора
	 * @param start - стартовая дата периода
	 * @param end - конечная
	 * @param page - страница выборки
	 * @return список записей LogScript
	 */
	public List<ContractScriptLog> getScriptLogList(int cid, Date start, Date end, Page page) {
		List<ContractScriptLog> result = new ArrayList<ContractScriptLog>();
		// A null start gives an empty list without touching the database.
		if (start == null)
			return result;
		// The suffix is the start's year and month as _yyyyMM, so only that month's table is read
		// and an end in a later month adds no rows from its own table.
		String table = "log_function_process" + TimeUtils.format(start,"_yyyyMM");
		Connection con = setup.getDBTrashOrSlaveConnectionFromPool(table);
		try {
			// A missing monthly table yields an empty list.
			if (ServerUtils.tableExists(con, table)) {
				StringBuffer query = new StringBuffer("SELECT SQL_CALC_FOUND_ROWS * FROM ");
				query.append(table);
				query.append(" WHERE cid=").append(cid);
				// TO_DAYS compares whole days, so both bounds include any time on those days; a
				// null end leaves the range open.
				query.append(" AND TO_DAYS(time)>=TO_DAYS('").append(TimeUtils.formatSQLDate(start));
				if (end != null) {
					query.append("') AND TO_DAYS(time)<=TO_DAYS('").append(TimeUtils.formatSQLDate(end)).append("')");
				} else {
					query.append("')");
				}
				query.append(" ORDER BY time ");
				if (page!=null && page.getPageSize()>0) query.append(page.getLimit());
				PreparedStatement ps = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
				try {
					ResultSet rs = ps.executeQuery();
					try {
						while (rs.next()) {
							result.add(getScriptLogFromRS(rs));
						}
					} finally {
						rs.close();
					}
				} finally {
					ps.close();
				}
				// Called right after the select and on the same connection, since
				// SQL_CALC_FOUND_ROWS keeps the total only for the last query run there.
				if (page!=null && page.getPageSize()>0) page.processFoundRows(con);
			}
		} catch (SQLException e) {
			// SQL errors are printed, and the rows read so far are returned.
			e.printStackTrace();
		} finally {
			ServerUtils.closeConnection(con);
		}
		return result;
	}
}
