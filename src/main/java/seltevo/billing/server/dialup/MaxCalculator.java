/*
 * Supplies the dial-up module's amount for the inherited max-traffic calculation. For one contract
 * it sums detail amounts per service over one month's tables, joined to that month's session log.
 * It returns the largest per-service sum. A pooled slave connection is used and always returned in
 * the finally block.
 */
package seltevo.billing.server.dialup;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.MaxTrafficCalculator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Period;

public class MaxCalculator extends MaxTrafficCalculator
{
	protected String getModule()
	{
		return "dialup";
	}
	
	protected long getMaxServiceAmount(int cid, Period period, String sids)
	{
		long result = 0;
		
		// setup, startMonth, mid and log are inherited fields, set up before this is called.
		Connection conSlave = setup.getDBSlaveConnectionFromPool();
		
		try
		{
			// Tables are per month and module instance, so only the month of startMonth is read;
			// if either table is missing the result is 0.
			String detailTableName = ServerUtils.getModuleMonthTableName("session_detail", startMonth.getTime(), mid),
				sessionTableName = ServerUtils.getModuleMonthTableName("log_session", startMonth.getTime(), mid);
			
			if (!ServerUtils.tableExists(conSlave, detailTableName) ||
				!ServerUtils.tableExists(conSlave, sessionTableName))
				return result;
						
			StringBuffer query = new StringBuffer(50);
			
			query.append("SELECT detail.sid, SUM(detail.amount) FROM ");//service_id
			query.append(detailTableName + " as detail ");
			query.append("INNER JOIN " + sessionTableName + " AS session ON session.id=detail.session_id");
			
			// sids is pasted into the IN list as text, so it must already be a comma-separated
			// list of ids; only cid is a bound parameter.
			query.append(" WHERE cid=? AND sid IN ( ");
			query.append(sids);
			query.append(")");

			// Bounds compare whole days through TO_DAYS and are inclusive; a null bound leaves
			// that side open.
			if (period.getFromDate() != null)
			{
				query.append(" AND TO_DAYS(dtime)>=TO_DAYS('");
				query.append(TimeUtils.formatSQLDate(period.getFromDate()));
				query.append("')");
			}
			
			if (period.getToDate() != null)
			{
				query.append(" AND TO_DAYS(dtime)<=TO_DAYS('");
				query.append(TimeUtils.formatSQLDate(period.getToDate()));
				query.append("')");
			}
			
			query.append(" GROUP BY sid");
			PreparedStatement ps = conSlave.prepareStatement(query.toString());
			try
			{
				ps.setInt(1,cid);
				ResultSet rs = ps.executeQuery();
				
				// Keeps the largest group sum: service 1 at 500 and service 2 at 800 give 800. The
				// result stays 0 with no rows or with no sum above 0.
				while (rs.next())
				{
					if (rs.getLong(2) > result)
						result = rs.getLong(2);
				}
				
				rs.close();
			}
			finally
			{
				ps.close();
			}
		}
		catch (Exception e)
		{
            // Errors are logged, and the method returns the maximum found so far, often 0.
            log.error(e.getMessage(), e);
        }
		finally
		{
			ServerUtils.closeConnection(conSlave);
		}
		
		return result;
	}
}
