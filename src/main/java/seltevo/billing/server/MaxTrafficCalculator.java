/*
 * Monthly task that, for each contract holding a target service, takes the largest traffic total
 * among a set of compared services, prices it per megabyte and writes the sum to the contract's
 * account, then recalculates the balance. initTask reads mid from the task setup and fixes the
 * month start; executeTask reads the module settings, lists contracts through getContracts and
 * leaves the per-contract maximum to subclasses through getMaxServiceAmount.
 * getModuleServicesWithoutMaxTraf is a separate static helper that lists the module's other
 * services.
 */
package seltevo.billing.server;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.task.TaskBase;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * Обсчет максимального трафика за месяц. Настройки экземпляра модуля:
 * max.traffic.sids - услуги, трафик которых сравнивается; max.traffic.sid - услуга,
 * по которой начисляется наибольший из них; max.traffic.cost - цена мегабайта.
 * Параметр задачи mid - код экземпляра модуля. В первый день месяца обсчитывается
 * прошедший месяц, в остальные - текущий.
 */
public abstract class MaxTrafficCalculator
	extends TaskBase
{
	/**
	 * amount is divided by this (1024*1024 = 1048576) to price it per megabyte.
	 */
	private static final BigDecimal MEGABYTE = new BigDecimal(1024 * 1024);

	/**
	 * Stays -1 until initTask reads it; getDescription prints whatever it holds.
	 */
	protected int mid = -1;
	protected Calendar startMonth;
	/**
	 * Comma-separated contract codes; when the parsed list is not empty, getContracts adds an IN
	 * filter.
	 */
	private String cids = null;

	protected abstract String getModule();

	/**
	 * Наибольшая за период сумма amount по одной из услуг sids.
	 */
	protected abstract long getMaxServiceAmount(int cid, Period period, String sids);

	/**
	 * Обсчитывать только договоры из списка через запятую.
	 */
	public void setCids(String cids)
	{
		this.cids = cids;
	}

	@Override
	public String getDescription()
	{
		StringBuilder result = new StringBuilder(defaultDescription);
		result.append("Обсчет максимальных трафиков ").append(getModule()).append(" (mid=").append(mid).append(")");
		if (startMonth != null)
		{
			result.append(" за ").append(TimeUtils.format(startMonth, "MM.yyyy"));
		}
		if (Utils.notBlankString(cids))
		{
			result.append(", договоры ").append(cids);
		}
		return result.toString();
	}

	@Override
	protected boolean initTask()
	{
		mid = taskSetup.getInt("mid", -1);
		// The task fails to initialise when mid is missing or not above 0.
		if (mid <= 0)
		{
			log.error("Param mid not found!");
			return false;
		}
		// Cloned so the month arithmetic leaves the task's operating time unchanged.
		startMonth = (Calendar)getOperatingTime().clone();
		// On the first day the previous month is processed: operating time 1 March gives 1
		// February, 15 March gives 1 March.
		if (startMonth.get(Calendar.DAY_OF_MONTH) == 1)
		{
			startMonth.add(Calendar.MONTH, -1);
		}
		startMonth.set(Calendar.DAY_OF_MONTH, 1);
		TimeUtils.clear_HOUR_MIN_MIL_SEC(startMonth);
		return true;
	}

	@Override
	protected void executeTask()
	{
		ModuleSetup moduleSetup = setup.getModuleSetup(mid);
		int sid = moduleSetup.getInt("max.traffic.sid", 0);
		String sids = moduleSetup.get("max.traffic.sids", "");
		BigDecimal cost = moduleSetup.getBigDecimal("max.traffic.cost", BigDecimal.ZERO);
		List<Integer> sidList = Utils.stringToIntegerList(sids);
		// A missing target service or an empty compared list ends the run with only a log entry.
		if (sid <= 0 || sidList.isEmpty())
		{
			log.error("max.traffic.sid or max.traffic.sids not set for mid=" + mid);
			return;
		}

		Calendar endMonth = (Calendar)startMonth.clone();
		// Month end uses getActualMaximum, e.g. 29 for February in a leap year.
		endMonth.set(Calendar.DAY_OF_MONTH, endMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
		Period period = new Period(startMonth.getTime(), endMonth.getTime());

		Connection con = setup.getDBConnectionFromPool();
		try
		{
			BalanceUtils bu = new BalanceUtils(con);
			// Contracts come from the service period overlapping the month, not from recorded
			// traffic, so a contract without traffic still gets a zero sum.
			for (int cid : getContracts(con, sid, endMonth))
			{
				long amount = getMaxServiceAmount(cid, period, Utils.listToString(sidList));
				// Rounded half up to 2 decimals: 524288000 at cost 2 is 500 MB times 2, giving
				// 1000.00.
				BigDecimal summa = new BigDecimal(amount).multiply(cost).divide(MEGABYTE, 2, RoundingMode.HALF_UP);
				// The sum is written against the month's first day and passed as float, then the
				// balance is rebuilt from the account for that month.
				bu.setContractAccount(cid, startMonth.getTime(), sid, summa.floatValue());
				bu.setBalanceFromAccount(cid, startMonth);
				log.debug("cid=" + cid + " amount=" + amount + " summa=" + summa);
			}
		}
		catch (Exception e)
		{
			// An exception ends the loop for all later contracts and is only logged.
			log.error(e.getMessage(), e);
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
	}

	/**
	 * Договоры, у которых услуга sid действует в месяце обсчета (и из списка cids, если он задан).
	 */
	private List<Integer> getContracts(Connection con, int sid, Calendar endMonth)
		throws SQLException
	{
		List<Integer> cidList = Utils.stringToIntegerList(cids);
		// Overlap test: the service starts by month end and either has no end or ends on or after
		// month start.
		StringBuilder query = new StringBuilder("SELECT DISTINCT cid FROM contract_service WHERE sid=? AND date1<=? AND (date2 IS NULL OR date2>=?)");
		if (!cidList.isEmpty())
		{
			// One placeholder per filtered contract; their parameters start at 4, after the three
			// fixed ones.
			query.append(" AND cid IN (?");
			for (int i = 1; i < cidList.size(); i++)
			{
				query.append(",?");
			}
			query.append(")");
		}
		PreparedStatement ps = con.prepareStatement(query.toString());
		try
		{
		ps.setInt(1, sid);
		ps.setDate(2, TimeUtils.convertCalendarToSqlDate(endMonth));
		ps.setDate(3, TimeUtils.convertCalendarToSqlDate(startMonth));
		for (int i = 0; i < cidList.size(); i++)
		{
			ps.setInt(4 + i, cidList.get(i));
		}
		List<Integer> result = new ArrayList<Integer>();
		ResultSet rs = ps.executeQuery();
		while (rs.next())
		{
			result.add(rs.getInt(1));
		}
		return result;
		}
		finally
		{
			// Closed in finally, even when the query or the reading fails.
			ps.close();
		}
	}

	/**
	 * Услуги модуля, которые не начисляются по максимальному трафику, через запятую
	 * ("0", если таких нет).
	 */
	public static String getModuleServicesWithoutMaxTraf(Connection con, int mid, ModuleSetup moduleSetup)
	{
		List<Integer> result = new ArrayList<Integer>();
		try
		{
			PreparedStatement ps = con.prepareStatement("SELECT id FROM service WHERE mid=? AND id<>? ORDER BY id");
			try
			{
			ps.setInt(1, mid);
			// Excludes the max.traffic.sid service; with no setting it excludes id 0.
			ps.setInt(2, moduleSetup.getInt("max.traffic.sid", 0));
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				result.add(rs.getInt(1));
			}
			}
			finally
			{
				ps.close();
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		// "0" is returned for no rows and also when the query fails, since SQL errors are only
		// printed.
		return result.isEmpty() ? "0" : Utils.listToString(result);
	}
}
