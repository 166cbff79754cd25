/*
 * Queues detail requests by inserting one ipn_detail_task row per addTask call, tagged with the
 * module instance id given at construction. The connection belongs to the caller and is never
 * closed here. The net list of the task is flattened into one text column before the insert.
 */
package seltevo.billing.server.ipn.bean;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.IpNet;
import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Очередь заявок на детализацию модуля IPN mid (таблица ipn_detail_task); заявки выполняет
 * модуль IPN.
 */
public class DetailCreateTaskManager
{
	private Connection con;
	private int mid;

	public DetailCreateTaskManager( Connection con, int mid )
	{
		this.con = con;
		this.mid = mid;
	}

	/**
	 * Ставит заявку в очередь; сети сессии пишутся строкой "сеть/маска,...".
	 */
	public void addTask( DetailCreateTask task )
		throws SQLException
	{
		// Two nets give "n1/m1,n2/m2", where each part is IPUtils.convertLongIpToString of the net
		// and of the mask.
		StringBuilder nets = new StringBuilder();
		if( task.getDialupNetList() != null )
		{
			for( IpNet net : task.getDialupNetList() )
			{
				// The comma goes before every net except the first, so there is no trailing
				// separator.
				if( nets.length() > 0 )
				{
					nets.append( "," );
				}
				nets.append( IPUtils.convertLongIpToString( net.net ) ).append( "/" ).append( IPUtils.convertLongIpToString( net.mask ) );
			}
		}

		PreparedStatement ps = con.prepareStatement( "INSERT INTO ipn_detail_task (mid, module, email, login, session_start, session_end, " +
			"ip, source_id, nets, month_period, count, file_name) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" );
		try
		{
		// Parameter order must match the column list of the INSERT above: mid first, file_name
		// twelfth.
		ps.setInt( 1, mid );
		ps.setInt( 2, task.getModule() );
		ps.setString( 3, task.getEmail() );
		ps.setString( 4, task.getDialupLogin() );
		ps.setTimestamp( 5, TimeUtils.convertCalendarToTimestamp( task.getSessionStart() ) );
		ps.setTimestamp( 6, TimeUtils.convertCalendarToTimestamp( task.getSessionEnd() ) );
		ps.setLong( 7, task.getDialupSessionIp() );
		ps.setInt( 8, task.getSourceId() );
		ps.setString( 9, nets.toString() );
		ps.setBoolean( 10, task.isMonthPeriod() );
		ps.setInt( 11, task.getCount() );
		ps.setString( 12, task.getFileName() );
		ps.executeUpdate();
		}
		finally
		{
			// Closed even when executeUpdate throws; the SQLException still reaches the caller.
			ps.close();
		}
	}
}
