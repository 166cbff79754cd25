/*
 * Builds detail-creation tasks for every session of the chosen logins in a month and hands them to
 * the IPN modules named by each session's NAS. When get_file_template is 1, it only returns the
 * configured file-name template. Otherwise it scans the session rows and skips, with a log entry,
 * any session whose NAS or IPN settings are missing. It groups the remaining tasks by IPN module
 * id. Tasks are stamped with the shared total count and file name, then queued only after the full
 * scan completes.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.IpNet;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.call.bean.NAS;
import seltevo.billing.server.call.bean.NasManager;
import seltevo.billing.server.dialup.action.base.ActionBase;
import seltevo.billing.server.dialup.bean.DialUpReportUtils;
import seltevo.billing.server.ipn.bean.DetailCreateTask;
import seltevo.billing.server.ipn.bean.DetailCreateTaskManager;
import seltevo.billing.server.util.MonthPeriod;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class ActionCreateDetailMonth
	extends ActionBase
{
	public void doAction()
		throws SQLException,
			BGException
	{
		// Template mode returns before any other parameter is checked, so file_name and logins are
		// not needed for it. The template defaults to an empty string.
		int getFileTemplate = getIntParameter("get_file_template", -1);
		if( getFileTemplate == 1){
			Element	fileTemplateEl = createElement(rootNode, "file_template");
			fileTemplateEl.setAttribute("file_template", moduleSetup.get("file.detail.template", ""));
			return;
		}
		String	fileName = getParameter("file_name");
		MonthPeriod per = getMonthPeriod();
		List<Integer>	lids = Utils.stringToIntegerList(getParameter("logins"));
		
		// Both a file name and at least one login id are required.
		if (Utils.isEmptyString(fileName) || lids.isEmpty())
		{
			throw new BGIllegalArgumentException();
		}
		DialUpReportUtils ru = new DialUpReportUtils(con, mid, moduleSetup);
		Map<Integer, List<DetailCreateTask>> taskMap = new HashMap<Integer, List<DetailCreateTask>>();
		
		// The column list fixes the positions read below: 1 id, 2 address, 3 NAS id, 4 start, 5
		// stop, 6 login.
		ResultSet rs = ru.selectSomthFromSessions(lids, per, " id, ipaddr, nas_id, session_start,session_stop,login_name ", null, null, null, null);
		if (rs == null)
		{
			throw new BGException("нет данных для детализации");
		}
		List<DetailCreateTask>	list;
		DetailCreateTask task;
		int count = 0;
		int ipnMid;
		NAS nas;
		int nasId = 0;
		try
		{
		// A session with a bad NAS setup is logged and skipped instead of failing the whole month,
		// so count includes only accepted sessions.
		while (rs.next()) {
			task = new DetailCreateTask();
			task.setModule(1);
			
			int	sessionId = rs.getInt(1);
			task.setDialupSessionIp(rs.getLong(2));
			nasId = rs.getInt(3);
			task.setSessionStart(TimeUtils.convertTimestampToCalendar(rs.getTimestamp(4)));
			task.setSessionEnd(TimeUtils.convertTimestampToCalendar(rs.getTimestamp(5)));
			task.setDialupLogin(rs.getString(6));
			NasManager nu = new NasManager(con, mid);
			nas = nu.getNasById(nasId);
			if (nas == null )
			{
				log.error("Not found NAS for session  => "+ sessionId);
				continue;
			}
			nu.setNasConfig(nas);					
			task.setSourceId(nas.getConfig().getInt("ipn.source.id", 0));
			if (task.getSourceId() <= 0) {						
				log.error("Source IPN for NAS not found in ipn.source.id property!");
				continue;
			} 
			ipnMid = nas.getConfig().getInt("ipn.module.id", 0);						
			if (ipnMid <= 0) {						
				log.error("mid IPN for NAS not found in ipn.module.id property!");
				continue;
			}
			
			// The network table is chosen by each session's own start time, so sessions from
			// different months read different tables.
			String	sessionNetTableName =
					ServerUtils.getModuleMonthTableName("log_session_net", task.getSessionStart().getTime(), mid);
			if (ServerUtils.tableExists(con, sessionNetTableName)) {
				List<IpNet> netList = new ArrayList<IpNet>();
				String query = "SELECT net, mask FROM " + sessionNetTableName +
						" WHERE session_id=?";
				PreparedStatement ps = con.prepareStatement(query);
				ps.setInt(1, sessionId);
				ResultSet rsNet = ps.executeQuery();
				while (rsNet.next()) {
					IpNet net = new IpNet();
					net.net = rsNet.getLong(1);
					net.mask = rsNet.getLong(2);
					netList.add(net);
				}
				rsNet.close();
				ps.close();
				task.setDialupNetList(netList);
			}
			
			// Tasks are grouped per IPN module so that each module's manager is created once for
			// its group.
			list = taskMap.get(ipnMid);
			if (list == null)
			{
				list = new ArrayList<DetailCreateTask>();
				taskMap.put(ipnMid, list);
			}
			list.add(task);
			count++;
		}
		}
		finally
		{
			// The finally block closes the cursor even when the scan throws. An exception here
			// propagates before the queueing loop, so no task is added.
			rs.getStatement().close();
			rs.close();
		}
			
		DetailCreateTaskManager taskManager;
		// Each task gets the total count across all groups. For example, with 3 rows and 1
		// skipped, both queued tasks carry count 2.
		for (Integer midIPN : taskMap.keySet())
		{
			taskManager = new DetailCreateTaskManager(con, midIPN);
			list = taskMap.get(midIPN);
			for (DetailCreateTask ta : list)
			{
				ta.setMonthPeriod(true);
				ta.setCount(count);
				ta.setFileName(fileName);
				taskManager.addTask(ta);
			}
		}

	}
}
