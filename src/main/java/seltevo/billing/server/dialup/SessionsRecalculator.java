/*
 * Runs as a background task that recomputes the cost of Dial-Up sessions of module mid over a date
 * range, then rebuilds the affected contracts' charges and balances. executeTask splits the range
 * into calendar months and calls recalculateMonth for each one. That method selects the month's
 * sessions, prices each session_detail row with getCost against the contract's tariff tree and
 * stores the totals through SessionUpdater. After waitUpdater it deletes and rebuilds
 * contract_account rows for the module's services and recomputes each touched contract's balance.
 * A text report collects per-month counts and errors, is logged, and is mailed when email is set.
 */
package seltevo.billing.server.dialup;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.MaxTrafficCalculator;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.dialup.bean.DialUpSessionUtils;
import seltevo.billing.server.dialup.calc.CalcPeriod;
import seltevo.billing.server.dialup.calc.ContractData;
import seltevo.billing.server.dialup.calc.ContractDataStorage;
import seltevo.billing.server.dialup.calc.SessionUpdater;
import seltevo.billing.server.processor.dialup.LevelManager;
import seltevo.billing.server.tariff.TariffRequest;
import seltevo.billing.server.tariff.TariffTreeSet;
import seltevo.billing.server.task.bean.RunTask;
import seltevo.billing.server.util.MailMsg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Пересчет сессий Dial-Up за период date1 - date2 (без date2 - до конца месяца date1): наработка
 * каждой сессии (session_detail) оценивается тарифными деревьями договора так же, как при расчете
 * сессии процессом RADIUS, и пишется в session_account и стоимость сессии; затем начисления
 * (contract_account) и баланс договора собираются заново. Договоры - из списка contracts, иначе
 * из групп groups, иначе все. Отчет отправляется на email, если он задан.
 */
public class SessionsRecalculator
	extends RunTask
{
	/**
	 * Report recipient; a blank or null value skips mailing.
	 */
	private String email;
	private Calendar date1;
	/**
	 * Optional; null means the end of date1's month.
	 */
	private Calendar date2;
	private int mid;
	/**
	 * Bit mask tested as (c.gr & groups)>0; used only when contracts is blank, and 0 means no
	 * group filter.
	 */
	private long groups;
	/**
	 * Contract ids as text, parsed by Utils.stringToIntegerList; when not blank it takes
	 * precedence over groups.
	 */
	private String contracts;

	public SessionsRecalculator(String email, Calendar date1, Calendar date2, int mid, long groups, String contracts)
	{
		this.email = email;
		this.date1 = date1;
		this.date2 = date2;
		this.mid = mid;
		this.groups = groups;
		this.contracts = contracts;
	}

	@Override
	public String getDescription()
	{
		return "Модуль DialUp. Пересчет сессий. Код модуля: " + mid + ". Период: " + TimeUtils.formatPeriod(date1, date2);
	}

	@Override
	protected void executeTask()
	{
		long start = System.currentTimeMillis();
		StringBuilder report = new StringBuilder("Пересчет сессий DialUP\n");
		report.append("Период: ").append(TimeUtils.formatPeriod(date1, date2)).append("\n");

		// Taken before the try, so finally closes it with the slave connection even if getting the
		// slave fails.
		Connection con = setup.getDBConnectionFromPool();
		Connection conSlave = null;
		try
		{
			conSlave = setup.getDBSlaveConnectionFromPool();
			// Service ids of the module without the max-traffic ones; passed to
			// ContractDataStorage and used to choose which contract_account rows are deleted and
			// rebuilt.
			String sids = MaxTrafficCalculator.getModuleServicesWithoutMaxTraf(conSlave, mid, setup.getModuleSetup(mid));
			Calendar end = date2;
			if (end == null)
			{
				// Cloned so that moving to the month end leaves date1 untouched; date1 on the 15th
				// of a 30-day month gives an end on the 30th.
				end = (Calendar)date1.clone();
				end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
			// The month cursor starts on day 1 at midnight so that monthsDelta compares whole
			// months.
			Calendar month = (Calendar)date1.clone();
			month.set(Calendar.DAY_OF_MONTH, 1);
			TimeUtils.clear_HOUR_MIN_MIL_SEC(month);
			// таблицы сессий помесячные: каждый месяц считается отдельно
			while (TimeUtils.monthsDelta(month, end) >= 0)
			{
				Calendar monthEnd = (Calendar)month.clone();
				monthEnd.set(Calendar.DAY_OF_MONTH, monthEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
				// Clamps each month to the requested range: the first month starts at date1 and
				// later ones on day 1, the last ends at end and earlier ones on their last day.
				// Date1 on March 20 with end on May 10 gives March 20-31, April 1-30 and May 1-10.
				Calendar from = TimeUtils.dateBefore(date1, month) ? month : date1;
				Calendar to = TimeUtils.dateBefore(monthEnd, end) ? monthEnd : end;
				recalculateMonth(con, conSlave, sids, from, to, month, monthEnd, report);

				// A new Calendar each month, so objects already passed to recalculateMonth are not
				// changed afterwards.
				month = (Calendar)month.clone();
				month.add(Calendar.MONTH, 1);
			}
		}
		catch (Exception e)
		{
			// An exception stops the remaining months; months already processed are not undone
			// here, and the message goes into the report.
			log.error(e.getMessage(), e);
			report.append("Ошибка: ").append(e.getMessage()).append("\n");
		}
		finally
		{
			ServerUtils.closeConnection(con, conSlave);
		}
		// Elapsed time in whole seconds, so 125000 ms becomes 125 before formatting.
		report.append("Время: ").append(TimeUtils.formatDeltaTime((System.currentTimeMillis() - start) / 1000)).append("\n");
		log.info(report);

		if (Utils.notBlankString(email))
		{
			try
			{
				// A mail failure is only logged; the report has already been written to the log
				// above.
				new MailMsg(setup).sendMessage(email, "Пересчет сессий DialUP завершен", report.toString());
			}
			catch (Exception e)
			{
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Сессии, начатые с from по to включительно, одного месяца startMonth - endMonth.
	 */
	private void recalculateMonth(Connection con, Connection conSlave, String sids, Calendar from, Calendar to,
		Calendar startMonth, Calendar endMonth, StringBuilder report)
		throws Exception
	{
		// Month tables are named by module and month; if the log_session table is missing, the
		// month is reported and skipped.
		String logSessionTable = ServerUtils.getModuleMonthTableName("log_session", startMonth.getTime(), mid);
		if (!ServerUtils.tableExists(conSlave, logSessionTable))
		{
			report.append("Не найдена таблица ").append(logSessionTable).append("\n");
			return;
		}
		String detailTable = ServerUtils.getModuleMonthTableName("session_detail", startMonth.getTime(), mid);
		// Writes session_account rows and session costs for the month; its work is only known to
		// be finished after waitUpdater below.
		SessionUpdater updater = new SessionUpdater(setup, ServerUtils.getModuleMonthTableName("session_account", startMonth.getTime(), mid), logSessionTable);
		// Provides per-contract tariff data for the clamped period inside this month.
		ContractDataStorage storage = new ContractDataStorage(conSlave, mid, sids, from, to, startMonth, endMonth);

		// Parsed even when contracts is blank; the code below adds to this list.
		List<Integer> cids = Utils.stringToIntegerList(contracts);
		StringBuilder query = new StringBuilder("SELECT s.id, s.session_start, l.cid FROM ").append(logSessionTable)
			.append(" AS s INNER JOIN user_login_").append(mid).append(" AS l ON s.lid=l.id");
		if (Utils.notBlankString(contracts))
		{
			if (cids.isEmpty())
			{
				// A contracts string that yields no ids still filters, as IN (?) bound to 0,
				// instead of falling back to the group or all-contracts branch.
				cids.add(0);
			}
			// The trailing AND joins the shared conditions appended below; the other branches
			// likewise end with AND or WHERE.
			query.append(" WHERE l.cid IN (").append(placeholders(cids.size())).append(") AND");
		}
		else if (groups != 0)
		{
			// Matches any shared bit: groups 6 (bits 1 and 2) matches gr 2, 4 or 7 but not 1 or 8.
			query.append(" INNER JOIN contract AS c ON c.id=l.cid WHERE (c.gr & ?)>0 AND");
		}
		else
		{
			query.append(" WHERE");
		}
		// фиктивные сессии (reject-to-accept) не тарифицируются
		query.append(" s.fake=0 AND s.session_start>=? AND s.session_start<? ORDER BY l.cid, s.id");

		// Keeps each contract once, in first-seen order, so charges are rebuilt once per contract
		// after all its sessions.
		Set<Integer> recalculated = new LinkedHashSet<Integer>();
		int sessions = 0;
		PreparedStatement ps = conSlave.prepareStatement(query.toString());
		PreparedStatement psDetail = null;
		try
		{
			// Placeholders are bound in query order: contract ids or the group mask first, then
			// the two dates.
			int index = 1;
			if (Utils.notBlankString(contracts))
			{
				for (int cid : cids)
				{
					ps.setInt(index++, cid);
				}
			}
			else if (groups != 0)
			{
				ps.setLong(index++, groups);
			}
			ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(from));
			// The bound is the day after to with <, so sessions started at any time on day to are
			// included.
			ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(TimeUtils.getNextDay(to)));

			// Detail rows come in time order, then by service, for each session.
			psDetail = conSlave.prepareStatement("SELECT sid, dtime, amount FROM " + detailTable + " WHERE session_id=? ORDER BY dtime, sid");
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				int sessionId = rs.getInt(1);
				int cid = rs.getInt(3);
				// сессии договора идут по порядку: деревья копят наработку договора
				ContractData data = storage.getContractData(cid, sessionId, TimeUtils.convertTimestampToCalendar(rs.getTimestamp(2)));

				Map<Integer, Double> account = new HashMap<Integer, Double>();
				// Set when any detail row has no tariff entry at its time; those rows are skipped
				// and the session is still saved with the rest.
				boolean noTariff = false;
				psDetail.setInt(1, sessionId);
				ResultSet detail = psDetail.executeQuery();
				while (detail.next())
				{
					int sid = detail.getInt(1);
					Calendar time = TimeUtils.convertTimestampToCalendar(detail.getTimestamp(2));
					// A contract with no tree set, or no entry covering this moment, counts as a
					// missing tariff.
					TariffTreeSet.TariffSetEntry tse = data.tts != null ? data.tts.getTreeEntry(time) : null;
					if (tse == null)
					{
						noTariff = true;
						continue;
					}
					// Costs of several rows of one service add up: 1.5 and 2.0 for sid 3 give 3.5.
					account.merge(sid, getCost(data, tse, sid, time, detail.getLong(3)), Double::sum);
				}
				detail.close();
				if (noTariff)
				{
					report.append("Не найден тариф: договор ").append(cid).append(", сессия ").append(sessionId).append("\n");
				}

				// Saved even when account is empty, for example when no row found a tariff.
				updater.updateSessionData(sessionId, cid, account);
				recalculated.add(cid);
				sessions++;
			}
		}
		finally
		{
			// Both statements are closed here even if reading stops with an exception.
			ps.close();
			if (psDetail != null)
			{
				psDetail.close();
			}
		}
		// Must finish before charges are rebuilt from session_account, or session writes still
		// pending would be left out.
		updater.waitUpdater();

		// начисления договора по услугам модуля (кроме максимального трафика) - заново из session_account
		List<Integer> sidList = Utils.stringToIntegerList(sids);
		// One placeholder per service id, following cid, yy and mm.
		PreparedStatement psDelete = con.prepareStatement("DELETE FROM contract_account WHERE cid=? AND yy=? AND mm=? AND sid IN (" + placeholders(sidList.size()) + ")");
		try
		{
		DialUpSessionUtils sessionUtils = new DialUpSessionUtils(con, mid);
		BalanceUtils balanceUtils = new BalanceUtils(con);
		for (int cid : recalculated)
		{
			psDelete.setInt(1, cid);
			psDelete.setInt(2, startMonth.get(Calendar.YEAR));
			// Calendar months count from 0, so +1 gives mm from 1 to 12.
			psDelete.setInt(3, startMonth.get(Calendar.MONTH) + 1);
			for (int i = 0; i < sidList.size(); i++)
			{
				// Service ids start at parameter 4, after cid, yy and mm.
				psDelete.setInt(i + 4, sidList.get(i));
			}
			// Old charges of these services are deleted first, then rebuilt from session_account,
			// then the balance is recomputed from the charges; each step reads the result of the
			// one before.
			psDelete.executeUpdate();
			sessionUtils.setContractAccountFromSessionAccount(startMonth, cid);
			balanceUtils.setBalanceFromAccount(cid, startMonth);
		}
		}
		finally
		{
			psDelete.close();
		}

		// One line per month, for example month 03 with 12 contracts and 340 sessions.
		report.append(TimeUtils.format(startMonth, "MM.yyyy")).append(": договоров ").append(recalculated.size())
			.append(", сессий ").append(sessions).append("\n");
	}

	/**
	 * Стоимость наработки amount услуги sid в час time: запрос к дереву с теми же параметрами,
	 * что у сессии процесса RADIUS (DialUpSessionRealtime), ответ - параметр cost.
	 */
	private double getCost(ContractData data, TariffTreeSet.TariffSetEntry tse, int sid, Calendar time, long amount)
	{
		// The billing period that contains time; its bounds feed period_end and the three part_*
		// values.
		CalcPeriod period = data.getCalcPeriod(time);
		TariffRequest req = new TariffRequest();
		req.setRequestParam("cid", data.cid);
		req.setRequestParam("sid", sid);
		req.setRequestParam("time", time);
		req.setRequestParam("amount", amount);
		req.setRequestParam("tariffOptions", data.tariffOptions);
		req.setRequestParam("level", LevelManager.getLevel());
		req.setRequestParam("action", "calculate");
		req.setRequestParam("period_end", period.end);
		// Three shares of the period: from the service ranges, from the tariff entry, and from the
		// tariff entry measured against the suspended periods.
		req.setRequestParam("part_service", DialUpSessionUtils.getPart(period.start, period.end, sid, data.serviceRanges));
		req.setRequestParam("part_tariff", tse.getPartOnPeriod(period.start, period.end));
		req.setRequestParam("part_tariff_suspended", tse.getPartOnPeriod(period.start, period.end, data.suspendedPeriods));
		tse.getTree().processRequest(req);
		Object cost = req.getResponseParam("cost");
		// A missing or non-numeric cost counts as 0.
		return cost instanceof Number ? ((Number)cost).doubleValue() : 0;
	}

	private static String placeholders(int count)
	{
		// Joins count question marks with commas, so 3 gives "?,?,?".
		return String.join(",", Collections.nCopies(count, "?"));
	}
}
