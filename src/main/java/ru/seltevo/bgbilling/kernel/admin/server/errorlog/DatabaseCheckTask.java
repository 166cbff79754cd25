/*
 * Checks that the database answers by running SELECT 1 on a pooled connection, and any exception
 * on the way, including failure to get the connection, raises an alarm if AlarmSender's throttle
 * for KEY allows it.
 */
package ru.seltevo.bgbilling.kernel.admin.server.errorlog;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

import java.sql.Connection;
import java.sql.Statement;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Проверка соединения с базой данных: тревога, если база недоступна (не чаще раза в 10 минут).
 */
public class DatabaseCheckTask
{
	private static final String KEY = "kernel.database.connection.error";
	/**
	 * 10 * 60 * 1000 = 600000 ms, passed to needAlarmSend as the throttling interval for KEY.
	 */
	private static final long INTERVAL = 10 * 60 * 1000L;

	public void check(DefaultServerSetup setup)
	{
		Connection con = null;
		try
		{
			con = setup.getDBConnectionFromPool();
			Statement st = con.createStatement();
			try
			{
				st.executeQuery("SELECT 1");
			}
			finally
			{
				st.close();
			}
		}
		catch (Exception e)
		{
			// The same timestamp goes to both the throttle check and the alarm itself.
			long time = System.currentTimeMillis();
			if (AlarmSender.needAlarmSend(KEY, time, INTERVAL))
			{
				AlarmSender.sendAlarm(new AlarmErrorMessage(KEY, "Нет соединения с базой данных", String.valueOf(e.getMessage())), time);
			}
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
	}
}
