/*
 * Turns one dial-up session into a detail-creation task for an IPN module. The session's month
 * table is found from the request date, or from the selected year and month when no date is given.
 * The session row supplies the login, times and address. Its NAS configuration names the IPN
 * source and module, and any networks logged for the session are attached. Every validation
 * failure throws, so a task is added only when all lookups succeed.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.IpNet;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.call.action.web.ActionShowSessions;
import seltevo.billing.server.call.bean.NAS;
import seltevo.billing.server.call.bean.NasManager;
import seltevo.billing.server.ipn.bean.DetailCreateTask;
import seltevo.billing.server.ipn.bean.DetailCreateTaskManager;
import seltevo.billing.server.util.MonthPeriod;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * отправка сессии для генерации детализации
 */
public class ActionCreateDetailBase 
	extends ActionShowSessions{
	
	
	protected boolean createDetail() 
		throws SQLException,
			BGException
	{
		 
		// Request values: session_id defaults to -1, and session_start is parsed as "dd.MM.yyyy
		// HH:mm:ss" to choose the month table.
		int				sessionId = getIntParameter("session_id", -1);
		Calendar		month = TimeUtils.parseCalendar(getParameter("session_start"), "dd.MM.yyyy HH:mm:ss");
		String 			mail = getParameter("mail");

		// Without a parseable session_start, the month comes from the period selector. MonthPeriod
		// month 5 becomes Calendar index 4, the first day of that month, because Calendar months
		// start at zero.
		if (month == null) {	           	
			MonthPeriod per = getPeriodByYearsAndDays();
			if (per.getYear() > 0 && per.getMonth() >= 0) {
				month = new GregorianCalendar(per.getYear(), per.getMonth() - 1, 1);					
			}
		}
				
		// The checks run in this order: missing month or module id, then a session id that is not
		// positive, then an invalid e-mail. The first failure decides which error the user sees.
		if (month == null || mid <= 0) {
			throw new BGIllegalArgumentException();
		}
		if (sessionId <= 0)
		{
			throw new BGException("Выберите сессию.");
		}
		if (!Utils.checkEmail(mail))
		{
			throw new BGException("Некорректный E-Mail!");
		}
		
		// Session logs are split per module and month, so the table name depends on both month and
		// mid. A table that is missing means no sessions were logged for that month.
		String	sessionTableName =
				ServerUtils.getModuleMonthTableName("log_session", month.getTime(), mid);
		
		if (!ServerUtils.tableExists(con, sessionTableName))
		{
			throw new BGException("Таблица " + sessionTableName + " не найдена!");
		}

		String 		query = null;
		PreparedStatement ps = null;			
		DetailCreateTaskManager taskManager = null;
		DetailCreateTask task = new DetailCreateTask();		
		// Module code 1 is set on each task built by this dial-up code, in this class and in
		// ActionCreateDetailMonth.
		task.setModule(1);
		task.setEmail(mail);
		
		query = "SELECT login_name, session_stop, ipaddr, nas_id, session_start" +
				" FROM " + sessionTableName + " WHERE id=?";
		ps = con.prepareStatement(query);
		ps.setInt(1, sessionId);
		int nasId = 0;	
		ResultSet rs = ps.executeQuery();
		// Columns are read by position: 1 login, 2 stop, 3 address, 4 NAS id, 5 start.
		if (rs.next()) {				
			task.setDialupLogin(rs.getString(1));
			task.setSessionStart(TimeUtils.convertTimestampToCalendar(rs.getTimestamp(5)));
			task.setSessionEnd(TimeUtils.convertTimestampToCalendar(rs.getTimestamp(2)));
			task.setDialupSessionIp(rs.getLong(3));
			nasId = rs.getInt(4);
			ps.close();
			
			NAS nas;
			NasManager nu = new NasManager(con, mid);
			nas = nu.getNasById(nasId);
			if (nas == null )
			{
				throw new BGException("Не найден NAS, соответсвующий данной сессии");
			}
			// The NAS configuration must be loaded before the ipn.* keys can be read from it. A
			// missing or non-positive key value stops the request with an error.
			nu.setNasConfig(nas);					
			task.setSourceId(nas.getConfig().getInt("ipn.source.id", 0));
			if (task.getSourceId() <= 0) {						
				throw new BGException("Источник модуля IPN не сопоставлен NAS у в переменной ipn.source.id конфигурации!");
			} 
			int ipnMid = nas.getConfig().getInt("ipn.module.id", 0);						
			if (ipnMid <= 0) {						
				throw new BGException("Код модуля IPN не сопоставлен NAS у в переменной ipn.module.id конфигурации!");
			}
			// The task goes to the IPN module named in the NAS configuration, not to this dial-up
			// module.
			taskManager = new DetailCreateTaskManager(con, ipnMid);
			
			String	sessionNetTableName =
					ServerUtils.getModuleMonthTableName("log_session_net", month.getTime(), mid);

			// Network rows are optional. Without the month's log_session_net table, the task
			// carries no network list.
			if (ServerUtils.tableExists(con, sessionNetTableName)) {
				List<IpNet> netList = new ArrayList<IpNet>();
				query = "SELECT net, mask FROM " + sessionNetTableName +
						" WHERE session_id=?";
				ps = con.prepareStatement(query);
				ps.setInt(1, sessionId);
				rs = ps.executeQuery();
				while (rs.next()) {
					IpNet net = new IpNet();
					net.net = rs.getLong(1);
					net.mask = rs.getLong(2);
					netList.add(net);
				}
				ps.close();
				task.setDialupNetList(netList);
			}
			taskManager.addTask(task);		
		} else {
			ps.close();
			throw new BGException("Не найдена сессия с кодом " + sessionId);
		}
		// Returns true only on success, because every failure throws before this point.
		return true;
	}
}
