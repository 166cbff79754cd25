/*
 * Builds dial-up report data: one XML row per session, per-login totals for a contract (as XML or
 * as a map), and totals for a set of logins over a month period. Which traffic figures appear is
 * set by the TrafficShowConfig read from the "traffics" module setting. In RADIN_RADOUT mode, or
 * when the month's session_detail table is missing, traffic is an input/output pair. Otherwise
 * there is one figure per configured service code, summed from session_detail.
 * getSessionsColSumTimeTraffics is the shared aggregator behind both addLoginsAmounts overloads
 * and addSums, always returning count, cost, time and a traffic list in that order.
 */
package seltevo.billing.server.dialup.bean;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.ReportUtils;
import seltevo.billing.server.util.MonthPeriod;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

/**
 * Утилитный класс подсчета параметров для отчетов, модификация для ошметков
 */
public final class DialUpReportUtils extends ReportUtils
{
	
	/**
	 * After the parent constructor runs, the inherited loginManager is replaced with a
	 * DialUpLoginManager on the same connection and module id, so both addLoginsAmounts overloads
	 * take contract logins and aliases from it.
	 */
	public DialUpReportUtils(Connection con, int mid,ModuleSetup moduleSetup)
	{
		super(con, mid,moduleSetup);
		loginManager = new DialUpLoginManager(con, mid);
	}
	
	/**
	 * Добавление сессий в xml
	 * @param rs
	 * @param data
	 */
	@Override
	public void addSessions(ResultSet rs, Element data)
	{
		try{
			// The config is built once per call and reused for every row; getSessionTraffics gets
			// it as a parameter.
			TrafficShowConfig tc = new TrafficShowConfig(moduleSetup.get("traffics",null));
			// A null result set adds no rows and raises no error.
			if (rs != null)
			{
				while (rs.next())
				{
					Element element = data.getOwnerDocument().createElement("row");
					data.appendChild(element);
					
					element.setAttribute("id", rs.getString("id"));
					element.setAttribute("login", rs.getString("login_name"));
					element.setAttribute("log_id", rs.getString("lr"));
					Timestamp session_start = rs.getTimestamp("session_start");
					Timestamp session_stop = rs.getTimestamp("session_stop");
					// Traffic is computed before the attributes are set; in service-code mode this
					// runs one query per configured code for every row.
					String traffics = getSessionTraffics(tc,rs);
					element.setAttribute("session_start", TimeUtils.formatFullDate(session_start));
					element.setAttribute("session_stop", TimeUtils.formatFullDate(session_stop));
					element.setAttribute("session_time", ServerUtils.formatSessionTime(rs.getInt("session_time")));
					element.setAttribute("session_cost", Utils.formatSessionCost(rs.getFloat("session_cost")));
					// String.valueOf turns a null from_number into the text "null"; a null
					// to_number is appended the same way by StringBuilder.
					element.setAttribute("from_to", new StringBuilder(String.valueOf(rs.getString("from_number"))).append(" / ").append(rs.getString("to_number")).toString());
					element.setAttribute("traffics", traffics);
					element.setAttribute("ipaddr", IPUtils.convertLongIpToString(rs.getLong("ipaddr")));
					
					// The same values are written again under the positional names f0 to f5.
					element.setAttribute("f0", TimeUtils.formatFullDate(session_start));
					element.setAttribute("f1", TimeUtils.formatFullDate(session_stop));
					element.setAttribute("f2", ServerUtils.formatSessionTime(rs.getInt("session_time")));
					element.setAttribute("f3", Utils.formatSessionCost(rs.getFloat("session_cost")));
					element.setAttribute("f4",new StringBuilder(String.valueOf(rs.getString("from_number"))).append(" / ").append(rs.getString("to_number")).toString());
					element.setAttribute("f5", traffics);

					// Each " / "-separated figure also becomes a trimmed child "traffic" element,
					// e.g. "1.50 / 2.00" gives two children.
					StringTokenizer st = new StringTokenizer(traffics, "/");
					while(st.hasMoreTokens()){
						Element traffic = data.getOwnerDocument().createElement("traffic");
						traffic.appendChild(data.getOwnerDocument().createTextNode(st.nextToken().trim()));
						element.appendChild(traffic);
					}
				}
			}
		}catch (Exception ex)
		{
			// Any failure stops the loop and is only printed; rows already appended stay in the
			// document and the caller sees no exception.
			ex.printStackTrace();
		}
	}



	/**
	 * Добавление итогов для логинов в xml
	 * @param per - период
	 * @param cid - id договора
	 * @param data - node для добавления
	 * @param module - модуль
	 * @throws SQLException
	 */
	@Override

	public void addLoginsAmounts(MonthPeriod per, int cid, Element data, String module, String filter)
			throws SQLException
	{
		List<Login> logins = loginManager.getContractLogins(cid);
		int timeAmount = 0;
		int sessionsCol = 0;
		float moneyAmount = 0;
		TrafficShowConfig tc = new TrafficShowConfig(moduleSetup.get("traffics",null));
		// Column count is 2 (in/out) in RADIN_RADOUT mode, otherwise the number of configured
		// service codes; it caps how many traffic figures per login are shown and summed.
		final int trafCount = tc.getMode()==TrafficShowConfig.RADIN_RADOUT ? 2 : tc.getServiceCodes().size();
		BigDecimal [] trafficSums = new BigDecimal[trafCount];
		for (int i=0;i < trafCount;i++) trafficSums[i] = BigDecimal.ZERO;
		for (Login login : logins)
		{
			// The aggregator is called once per login with a one-element list, so its queries
			// repeat for every login of the contract.
			List<Integer> lids = new ArrayList<Integer>(1);
			lids.add(login.getId());
			List<Object> sums = getSessionsColSumTimeTraffics(lids, per);
			// Index layout: 0 session count (Integer), 1 cost (Float), 2 time (Integer), 3 List of
			// BigDecimal traffic figures.
			int col = (Integer) sums.get(0);
			float cost = (Float) sums.get(1);
			int time = (Integer) sums.get(2);
			
			timeAmount += time;
			moneyAmount += cost;
			sessionsCol += col;
			
			Element row = data.getOwnerDocument().createElement("row");
			data.appendChild(row);
			
			// Column f0 is the login name followed directly by the alias text, with no separator
			// added here.
			row.setAttribute("f0",new StringBuilder(String.valueOf(login.getLogin())).append(loginManager.getLoginAliases(login.getId())).toString());
			row.setAttribute("f1", String.valueOf(col));
			row.setAttribute("f2", ServerUtils.formatSessionTime(time));
			row.setAttribute("f3", Utils.formatCost(cost));
			List<BigDecimal> traffics = (List<BigDecimal>) sums.get(3);
			StringBuilder sb = new StringBuilder();
			// Bounded by both sizes: when the aggregator returns an empty list (no log_session
			// table), f4 is empty and the totals stay zero; extra figures beyond trafCount are
			// dropped.
			for (int k=0;k<traffics.size() && k < trafficSums.length;k++){
				BigDecimal traffic = traffics.get(k);
				trafficSums[k]=trafficSums[k].add(traffic);
				Element trafficEl = data.getOwnerDocument().createElement("traffic");
				trafficEl.appendChild(data.getOwnerDocument().createTextNode(String.valueOf(traffic)));
				row.appendChild(trafficEl);
				sb.append(traffic);
				sb.append(" / ");
			}
			// Removes the trailing " / " (three characters), e.g. "1.5 / 2.0 / " becomes "1.5 /
			// 2.0"; an empty builder is left as is.
			if (sb.length()>0) sb.setLength(sb.length()-3);
			row.setAttribute("f4", sb.toString());
		}
		
		data.setAttribute("time_amount", ServerUtils.formatSessionTime(timeAmount));
		data.setAttribute("count_amount", String.valueOf(sessionsCol));
		data.setAttribute("money_amount", Utils.formatCost(moneyAmount));
		StringBuffer traffics = new StringBuffer();
		for (int i=0;i < trafficSums.length;i++)
		{
			// A separator goes before every total except the first, so no trimming is needed here.
			if (traffics.length() != 0)
				traffics.append(" / ");
			traffics.append(trafficSums[i]);
			Element trafficEl = data.getOwnerDocument().createElement("traffic");
			trafficEl.appendChild(data.getOwnerDocument().createTextNode(String.valueOf(trafficSums[i])));
			data.appendChild(trafficEl);
		}
		data.setAttribute("traffics", traffics.toString());
		String trafficTitles = tc.getTrafficTitles();
		data.setAttribute("traffics_title", trafficTitles);
        // The titles string is split on "/" into one trimmed traffic_title element per title.
        StringTokenizer st = new StringTokenizer(trafficTitles, "/");
        while(st.hasMoreTokens()){
        	Element traffic = data.getOwnerDocument().createElement("traffic_title");
        	traffic.setAttribute("title", st.nextToken().trim());
        	data.appendChild(traffic);
        }
	}

	/**
	 * Same totals as the XML overload, but each login becomes a five-string array in "rowList":
	 * login plus aliases, count, formatted time, formatted cost and the " / "-joined traffic.
	 * Totals go into the map under the same names the XML overload uses as attributes, plus
	 * "trafficList" and "trafficTitleList".
	 */
	@Override
	public void addLoginsAmounts(MonthPeriod per, int cid, Map<String, Object> dataMap, String module, String filter)
			throws SQLException
	{
		List<Login> logins = loginManager.getContractLogins(cid);
		int timeAmount = 0;
		int sessionsCol = 0;
		float moneyAmount = 0;
		TrafficShowConfig tc = new TrafficShowConfig(moduleSetup.get("traffics",null));
		final int trafCount = tc.getMode()==TrafficShowConfig.RADIN_RADOUT ? 2 : tc.getServiceCodes().size();
		BigDecimal [] trafficSums = new BigDecimal[trafCount];
		for (int i=0;i < trafCount;i++) trafficSums[i] = BigDecimal.ZERO;
		List<String[]> rowList = new ArrayList<String[]>();
		for (Login login : logins)
		{
			String[] str = new String[5];
			List<Integer> lids = new ArrayList<Integer>(1);
			lids.add(login.getId());
			List<Object> sums = getSessionsColSumTimeTraffics(lids, per);
			int col = (Integer) sums.get(0);
			float cost = (Float) sums.get(1);
			int time = (Integer) sums.get(2);
			
			timeAmount += time;
			moneyAmount += cost;
			sessionsCol += col;
			str[0] = new StringBuilder(String.valueOf(login.getLogin())).append(loginManager.getLoginAliases(login.getId())).toString();
			str[1] = String.valueOf(col);
			str[2] = ServerUtils.formatSessionTime(time);
			str[3] = Utils.formatCost(cost);
			List<BigDecimal> traffics = (List<BigDecimal>) sums.get(3);
			StringBuilder sb = new StringBuilder();
			for (int k=0;k<traffics.size() && k < trafficSums.length;k++){
				BigDecimal traffic = traffics.get(k);
				trafficSums[k]=trafficSums[k].add(traffic);
				sb.append(traffic);
				sb.append(" / ");
			}
			if (sb.length()>0) sb.setLength(sb.length()-3);
			str[4] = sb.toString();
			rowList.add(str);
		}
		dataMap.put("rowList", rowList);
		dataMap.put("time_amount", ServerUtils.formatSessionTime(timeAmount));
		dataMap.put("count_amount", String.valueOf(sessionsCol));
		dataMap.put("money_amount", Utils.formatCost(moneyAmount));
		StringBuffer traffics = new StringBuffer();
		// Each total is wrapped in a one-element array, so trafficList has the same row-of-strings
		// shape as rowList.
		List<String[]> trafficList = new ArrayList<String[]>();
		for (int i=0;i < trafficSums.length;i++)
		{
			String[] str = new String[1];
			if (traffics.length() != 0)
				traffics.append(" / ");
			traffics.append(trafficSums[i]);
			str[0] = String.valueOf(trafficSums[i]);
			trafficList.add(str);
		}
		dataMap.put("trafficList", trafficList);
		dataMap.put("traffics", traffics.toString());
		String trafficTitles = tc.getTrafficTitles();
		dataMap.put("traffics_title", trafficTitles);
		StringTokenizer st = new StringTokenizer(trafficTitles, "/");
		List<String> trafficTitleList = new ArrayList<String>();
		while(st.hasMoreTokens()){
			String title = st.nextToken().trim();
			trafficTitleList.add(title);
		}
		dataMap.put("trafficTitleList", trafficTitleList);
	}


	/**
	 * Table names come from this session's own start time, so a session reads the tables of its
	 * own month rather than the report period's.
	 */
	private String getSessionTraffics(TrafficShowConfig tc, ResultSet rs) throws Exception
	{
		StringBuilder result = new StringBuilder();
		String log_session = ServerUtils.getModuleMonthTableName("log_session", rs.getTimestamp("session_start"), mid);
		String session_detail = ServerUtils.getModuleMonthTableName("session_detail", rs.getTimestamp("session_start"), mid);
		BigDecimal divisor = new BigDecimal(unit);
		// Per-service detail is used only outside RADIN_RADOUT mode and only if the detail table
		// exists; otherwise the row's input_octets and output_octets give an in/out pair.
		if (tc.getMode()!=TrafficShowConfig.RADIN_RADOUT && ServerUtils.tableExists(con, session_detail))
		{
			// The session id is written into the SQL text and sid is a parameter, so one prepared
			// statement is reused for every service code.
			StringBuffer query = new StringBuffer("SELECT SUM(t2.amount) FROM ");
			query.append(log_session);
			query.append(" AS t1 LEFT JOIN ");
			query.append(session_detail);
			query.append(" AS t2 ON t1.id=t2.session_id WHERE t1.id=");
			query.append(rs.getInt("id"));
			query.append(" AND t2.sid=?");
			PreparedStatement ps = con.prepareStatement(query.toString());
			for (Integer sid : tc.getServiceCodes())
			{
				ps.setInt(1,sid);
				long value = 0;
				ResultSet rsSum = ps.executeQuery();
				// A SUM over no matching rows returns SQL NULL, which getLong reads as 0, so a
				// service with no detail shows 0.
				if (rsSum.next()) value = rsSum.getLong(1);
				if (result.length()!=0) result.append(" / ");
				BigDecimal traffic = new BigDecimal(value);
				// Each amount is divided by unit and rounded half-up to unit_scale places, e.g.
				// with unit 1000 and unit_scale 2, 1234567 becomes 1234.57.
				traffic = traffic.divide(divisor, unit_scale, BigDecimal.ROUND_HALF_UP);
				result.append(traffic);
			}
			ps.close();
		}
		else
		{
			// ZERO is passed as the fallback value, and the in and out figures are scaled the same
			// way as detail amounts.
			BigDecimal traffic = Utils.parseBigDecimal(rs.getString("input_octets"), BigDecimal.ZERO);
			traffic = traffic.divide(divisor, unit_scale, BigDecimal.ROUND_HALF_UP);
			result.append(traffic);
			result.append(" / ");
			traffic = Utils.parseBigDecimal(rs.getString("output_octets"), BigDecimal.ZERO);
			traffic = traffic.divide(divisor, unit_scale, BigDecimal.ROUND_HALF_UP);
			result.append(traffic);
		}
		return result.toString();
	}

	/**
	 * Добавление результатов подсчета сумм в sessions xml
	 * @param data
	 * @param lids
	 * @param per
	 * @throws SQLException
	 */
	@Override
	public int addSums(Element data, List<Integer> lids, MonthPeriod per, String filter) throws SQLException
	{
		int col = 0;
		TrafficShowConfig tc = new TrafficShowConfig(moduleSetup.get("traffics",null));
		// Titles are written even when the aggregator finds no data.
		String trafficTitles = tc.getTrafficTitles(); 
		data.setAttribute("traffics_title", trafficTitles);
		StringTokenizer st = new StringTokenizer(trafficTitles, "/");
        while(st.hasMoreTokens()){
        	Element traffic = data.getOwnerDocument().createElement("traffic_title");
        	traffic.setAttribute("title", st.nextToken().trim());
        	data.appendChild(traffic);
        }
		List<Object> sums = getSessionsColSumTimeTraffics(lids, per);
		if (sums.size() == 4)
		{
			col = (Integer) sums.get(0);
			data.setAttribute("count_amount", String.valueOf(col));
			float sum = (Float) sums.get(1);
			int time = (Integer) sums.get(2);
			
			data.setAttribute("time_amount", ServerUtils.formatSessionTime(time));
			data.setAttribute("money_amount", Utils.formatCost(sum));
			List<?> traffics = (List<?>) sums.get(3);
			StringBuilder sb = new StringBuilder();
			// Unlike addLoginsAmounts, every returned traffic figure is emitted, with no cap from
			// the configured count.
			for (int index=0;index<traffics.size();index++){
				BigDecimal tr = (BigDecimal) traffics.get(index);
				Element traffic = data.getOwnerDocument().createElement("traffic");
				traffic.appendChild(data.getOwnerDocument().createTextNode(String.valueOf(tr)));
				data.appendChild(traffic);
				sb.append(tr);
				sb.append(" / ");
			}
			if (sb.length()>0) sb.setLength(sb.length()-3);
			data.setAttribute("traffics", sb.toString());
		}
		return col;
	}
	
	/**
	 * Получение кол-ва сессий, текущего кол-ва денег списанных на сессиях и общего времени сессий
	 * @param lids
	 * @param per
	 * @return
	 * @throws SQLException
	 */
	public List<Object> getSessionsColSumTimeTraffics(List<Integer> lids, MonthPeriod per) throws SQLException
	{
		// Always four elements: count, cost, time, traffic list; callers cast by position.
		List<Object> result = new ArrayList<Object>(4);
		List<BigDecimal> traffics = new ArrayList<BigDecimal>();
		
		// Both names are built for the period's year and month, so one call reads one month's
		// tables.
		String session_detail = getSessionDetailTableName(per.getYear(), per.getMonth());
		String log_session = getSessionTableName(per.getYear(), per.getMonth());
		
		// With no session table or an empty login list the result is zeros and an empty traffic
		// list, not one zero per service code.
		if (ServerUtils.tableExists(con, log_session) && lids.size() > 0)
		{
			TrafficShowConfig tc = new TrafficShowConfig(moduleSetup.get("traffics",null));
			// Count, cost, time and the in/out pair come from the inherited
			// getSessionsColSumTimeTinTout; the pair is used only if the detail branch does not
			// return.
			List<Object> colSumTimeRadinRadout = getSessionsColSumTimeTinTout(lids, per, null);
			result.add(colSumTimeRadinRadout.get(0));
			result.add(colSumTimeRadinRadout.get(1));
			result.add(colSumTimeRadinRadout.get(2));
			BigDecimal radin = (BigDecimal)colSumTimeRadinRadout.get(3);
			BigDecimal radout = (BigDecimal)colSumTimeRadinRadout.get(4);
			
			if (tc.getMode()!=TrafficShowConfig.RADIN_RADOUT && ServerUtils.tableExists(con, session_detail))
			{
				// Default true rounds each detail row in SQL before summing; false sums raw
				// amounts and divides once. With unit 1000 and scale 0, two rows of 1499 give
				// 1+1=2 when rounded first but 2998/1000 rounded to 3 when summed first.
				boolean roundBeforeSumm = moduleSetup.getBoolean("report.round.before.sum",true);
				StringBuffer query = new StringBuffer();
				if (roundBeforeSumm)
				{
					query.append("SELECT t2.sid, ROUND(t2.amount/");
					query.append(unit);
					query.append(",");
					query.append(unit_scale);
					query.append(" ) FROM ");
				}
				else query.append("SELECT t2.sid, t2.amount FROM ");
				query.append(log_session);
				query.append(" AS t1 LEFT JOIN ");
				query.append(session_detail);
				// Because of the LEFT JOIN, a session without detail rows yields NULL sid and
				// amount; getInt reads the sid as 0 and the amount is treated as zero.
				query.append(" AS t2 ON t1.id=t2.session_id WHERE t1.lid IN (");
				query.append(Utils.listToString(lids));
				// Only the day of month is compared, which works because the tables already hold a
				// single month.
				query.append(") AND DAYOFMONTH(t1.session_start)>=");
				query.append(per.getDayFrom());
				query.append(" AND DAYOFMONTH(t1.session_start)<=");
				query.append(per.getDayTo());
				Map<Integer, BigDecimal> traffs = new HashMap<Integer, BigDecimal>();
				PreparedStatement ps = con.prepareStatement(query.toString());
				ResultSet rs = ps.executeQuery();
				
				while(rs.next()){
					int sid = rs.getInt(1);
					BigDecimal tr = traffs.get(sid);
					if (tr==null) tr = BigDecimal.ZERO;
					BigDecimal amount = rs.getBigDecimal(2);
					tr = tr.add(amount!=null ? amount : BigDecimal.ZERO);
					traffs.put(sid, tr);
				}
				ps.close();
				BigDecimal divisor = new BigDecimal(unit);
				// Output follows the configured service-code order; codes with no rows get zero,
				// and sids not configured are ignored.
				for (int sid:tc.getServiceCodes())
				{
					BigDecimal sum = BigDecimal.ZERO;
					if (traffs.containsKey(sid)) sum = traffs.get(sid);
					if (!roundBeforeSumm)
					{
						sum = sum.divide(divisor, unit_scale, BigDecimal.ROUND_HALF_UP);
					}
					traffics.add(sum);
				}
				result.add(traffics);
				// Returning here skips the in/out fallback below.
				return result;
			}
			// Reached in RADIN_RADOUT mode or when the detail table is missing.
			traffics.add(radin);
			traffics.add(radout);
			result.add(traffics);
		}
		else
		{
			result.add(new Integer(0));// сколько сессий
			result.add(new Float(0f));// сколько списано за сессии
			result.add(new Integer(0));// сколько длилось
			result.add(traffics);
		}
		return result;
	}
	
	/**
	 * Имя таблицы детальных данных сессий
	 * @param year - год
	 * @param month - месяц
	 * @return
	 */
	private String getSessionDetailTableName(int year, int month)
	{
		// Builds session_detail_<mid>_<year><month> with the month zero-padded, e.g. mid 3 and
		// month 7 give "session_detail_3_" then the year, then "07".
		StringBuilder sb = new StringBuilder("session_detail_");
		sb.append(new StringBuilder(String.valueOf(mid)).append("_").toString());
		sb.append(year);
		if (month < 10) sb.append("0");
		sb.append(month);
		return sb.toString();
	}

	@Override
	public void addSessions(Element sessions, List<Integer> lids,MonthPeriod per, boolean break_on_pages, Page page, String columns, String filter)
	{
		// The parent lists the sessions; this override only adds the traffic column titles to the
		// sessions element.
		super.addSessions(sessions, lids, per, break_on_pages, page, columns, filter);
		TrafficShowConfig tc = new TrafficShowConfig(moduleSetup.get("traffics",null));
		sessions.setAttribute("traffics_title", tc.getTrafficTitles());
	}
}
