/*
 * Keeps real-time sessions keyed by IP, source and interface, each paired with a SessionChecker,
 * and resolves an IP to a contract or a service through address tables loaded from the database.
 * Address ranges and service links are grouped into buckets by dividing an address by chunkSize,
 * so a lookup scans only the one bucket list for the IP. addSession registers the session first,
 * then loads its contract with the real-time tariff tree set and builds per-service date ranges
 * for the current month through getRanges. The session and checker maps are synchronized wrappers,
 * while the bucket maps are plain HashMaps filled by the init methods.
 */
package seltevo.billing.server.netflow.ipn.realtime;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.ipn.bean.ServiceLink;
import seltevo.billing.server.ipn.bean.ServiceLinkManager;
import seltevo.billing.server.netflow.ipn.NetFlowSetup;
import seltevo.billing.server.netflow.ipn.SourceSelector;
import seltevo.billing.server.tariff.TariffTreeSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class SessionManager
{
	/**
	 * Sessions keyed by the getKey string; the synchronized wrapper locks each single get, put or
	 * remove, but iterating over it would still need a lock on the map.
	 */
	private Map<String, RealTimeSession> sessions = Collections.synchronizedMap( new HashMap<String, RealTimeSession>( 20) );
	/**
	 * One SessionChecker per session key, put and removed together with the matching entry in
	 * sessions.
	 */
	private Map<String, SessionChecker> checkers = Collections.synchronizedMap( new HashMap<String, SessionChecker>( 20) );
	
	NetFlowSetup setup = null;
	protected Logger logger = Logger.getLogger("netflow_realtime");
	private SourceSelector sourceSelector = null;
	
	List<AddressRange> rangeList = new ArrayList<AddressRange>();
	
	private int chunkNumber = 1000;
	/**
	 * Long.MAX_VALUE / 1000 = 9223372036854775, so an IPv4 address held as an unsigned long (at
	 * most 4294967295) divides to 0 and lands in bucket 0.
	 */
	private long chunkSize = Long.MAX_VALUE / chunkNumber;
	
	/**
	 * Bucket index to the ranges placed in it; filled by initAddressRanges and read by
	 * findContactId.
	 */
	Map<Long, List<AddressRange>> rangeMap = new HashMap<Long, List<AddressRange>>();
	
	List<ServiceLink> serviceLinkList = new ArrayList<ServiceLink>();
	
	/**
	 * Bucket index to service links; filled by initServiceLinks and read by findServiceId.
	 */
	Map<Long, List<ServiceLink>> serviceMap = new HashMap<Long, List<ServiceLink>>();
	
	public SessionManager()
	{
		initAddressRanges();
	}
	
	/**
	 * Loads the full range list on a pooled connection and closes the connection before bucketing.
	 * rangeMap is appended to and not cleared, so a second call lists each range twice.
	 */
	public void initAddressRanges()
	{
		Connection con = null;
		try {
			con = setup.getDBConnectionFromPool();		
			AddressRangeManager manager = new AddressRangeManager(con, setup.getModuleID());		
			rangeList = manager.getFullAddressRangeList();
		} finally {
			ServerUtils.closeConnection(con);
		}
		
		// Adds each range to every bucket index from pos1 to pos2 inclusive, creating a bucket
		// list the first time an index is used.
		for(AddressRange ar : rangeList) {
			long pos1 = ar.getAddr1() / chunkSize;
			long pos2 = ar.getAddr1() / chunkSize;
			
			for(long i = pos1; i <= pos2 ; i++)  {
				List<AddressRange> list = rangeMap.get(i);
				if(list==null) {
					list = new ArrayList<AddressRange>();
					rangeMap.put(i, list);
				}
				list.add(ar);				
			}			
		}		
	}

	/**
	 * Same bucketing as initAddressRanges, but for service links, and here it runs while the
	 * connection is still open. serviceMap is not cleared first either.
	 */
	public void initServiceLinks()
	{
		Connection con = null;
		try {
			con = setup.getDBConnectionFromPool();		
			ServiceLinkManager manager = new ServiceLinkManager(con, setup.getModuleID());		
			serviceLinkList = manager.getServiceLinkList();
			
			for(ServiceLink s : serviceLinkList) {
				long pos1 = s.getAddr1() / chunkSize;
				long pos2 = s.getAddr1() / chunkSize;
				
				for(long i = pos1; i <= pos2 ; i++)  {
					List<ServiceLink> list = serviceMap.get(i);
					if(list==null) {
						list = new ArrayList<ServiceLink>();
						serviceMap.put(i, list);
					}
					list.add(s);				
				}			
			}		
		} finally {
			ServerUtils.closeConnection(con);
		}
	}

	public SessionManager(NetFlowSetup setup)
	{
		this.setup = setup;
		
		sourceSelector = null;
		
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Exact match on all three parts of the key; returns null when no session is registered under
	 * it.
	 */
	public RealTimeSession getSession(long ip, int sourceId, int iface)
	{
		String key = getKey(ip,sourceId,iface);
		return sessions.get(key);
	}
	
	/**
	 * Builds the map key from the three numbers joined by underscores, e.g. ip 3232235777, source
	 * 2, iface 5 gives "3232235777_2_5".
	 */
	private String getKey(long ip, int sourceId, int iface)
	{
		String key = new StringBuilder().append(ip).append("_").append(sourceId).append("_").append(iface).toString();
		return key;
	}

	/**
	 * The session and its checker are stored before any database work. If loading the contract
	 * fails, the error is logged and the session stays registered without a contract or ranges. A
	 * session with the same key replaces the old entries.
	 */
	public void addSession(RealTimeSession session)
	{
		String key = getKey(session.getIp(), session.getSourceId(), session.getIface());
		sessions.put(key, session);

		SessionChecker checker = new SessionChecker(session, setup, this);
		checkers.put(key, checker);

		Connection con = null;
		try {
			con = setup.getDBConnectionFromPool();
			ContractManager contrM = new ContractManager(con);
			Contract contract = contrM.getContractByID(session.getCid());
			// The tariff tree set is fetched for the current time and must be set on the contract
			// before getRanges, which reads contract.getTts() and adds nothing when it is null.
			contract.setTts(contrM.getRealtimeTariffTreeSet(contract.getID(), new GregorianCalendar(), "ipn", setup.getModuleID(), true));
			session.setContract(contract);
			List<IPNServiceRange> ranges = getRanges(contract);
			session.setRanges(ranges);
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			ServerUtils.closeConnection(con);
		}
	}
	
	/**
	 * Drops both entries under the same key; a key that is not present leaves the maps unchanged.
	 */
	public void removeSession(RealTimeSession session)
	{
		String key = getKey(session.getIp(), session.getSourceId(), session.getIface());
		sessions.remove(key);
		checkers.remove(key);
	}
	
	/**
	 * Builds one IPNServiceRange for each pair of a contract service row active this month and a
	 * tariff tree set entry, with dates clipped to the month and to the service period. Any
	 * exception is logged and the ranges built so far are returned.
	 */
	private List<IPNServiceRange> getRanges(Contract contract)
	{
		List<IPNServiceRange> result = new ArrayList<IPNServiceRange>();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Stepping back one hour before moving to day 1, hour 0 means the first hour of a
			// month still counts as the previous month: at 00:30 on March 1 it becomes February
			// 28, 23:30, then February 1, 00:00. Only the day and hour are reset.
			Calendar startMonth = new GregorianCalendar();
			startMonth.add(Calendar.HOUR_OF_DAY, -1);		//step back one hour
			startMonth.set(Calendar.DAY_OF_MONTH, 1);
			startMonth.set(Calendar.HOUR_OF_DAY, 0);
			
			// stopMonth is the last day of the same month: February 1 plus one month is March 1,
			// minus one day is February 28, so daysInMonth is 28 in a non-leap year.
			Calendar stopMonth = (Calendar)startMonth.clone();
			stopMonth.add(Calendar.MONTH, 1);
			stopMonth.add(Calendar.DAY_OF_YEAR, -1);
			int daysInMonth = stopMonth.get(Calendar.DAY_OF_MONTH);
			
			// Selects services overlapping the month: started on or before its last day and ended
			// on or after its first day, with NULL dates treated as open.
			String query = "SELECT cid, sid, date1, date2 FROM contract_service WHERE cid = ? " 
				+ "AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)";
			con = setup.getDBConnectionFromPool();
			ps = con.prepareStatement(query);
			int idx = 1;
			ps.setInt(idx++, contract.getID());
			ps.setDate(idx++, TimeUtils.convertCalendarToSqlDate(stopMonth));
			ps.setDate(idx++, TimeUtils.convertCalendarToSqlDate(startMonth));
			
			rs = ps.executeQuery();
			while(rs.next()) {
				int sid = rs.getInt("sid");
				Calendar date1 = TimeUtils.convertDateToCalendar(rs.getDate("date1"));
				Calendar date2 = TimeUtils.convertDateToCalendar(rs.getDate("date2"));
				
				// Open-ended service dates take the month bounds, and dates outside the month are
				// then pulled back into it.
				if(date1==null) date1=startMonth;
				if(date2==null) date2=stopMonth;
				
				if(TimeUtils.dateBefore(date1, startMonth)) date1 = startMonth;
				if(TimeUtils.dateBefore(stopMonth, date2))	date2 = stopMonth;
				
				TariffTreeSet tts = contract.getTts();
				if(tts==null) continue;
				
				// Each tariff entry period is likewise defaulted and clipped to the month, then
				// narrowed to the service period; days adds one to TimeUtils.daysDelta so both end
				// dates are counted.
				for(TariffTreeSet.TariffSetEntry entry : tts.getEntries()) {
					IPNServiceRange range = new IPNServiceRange();
					range.serviceId = sid;
					range.fromDate = entry.getDate1();
					range.toDate = entry.getDate2();
					
					if(range.fromDate==null || TimeUtils.dateBefore(range.fromDate, startMonth)) range.fromDate = startMonth;
					if(range.toDate==null || TimeUtils.dateBefore(stopMonth, range.toDate)) range.toDate = stopMonth;
					
					if(TimeUtils.dateBefore(range.fromDate, date1)) range.fromDate = date1;
					if(TimeUtils.dateBefore(date2, range.toDate)) range.toDate = date2;
					
					range.days = TimeUtils.daysDelta(range.fromDate, range.toDate) + 1;
					range.daysInMonth = daysInMonth;
					result.add(range);				
				}
			}
			
			ps.close();
		} catch (Exception e) {
			logger.error("",e);
		} finally {
			if(rs!=null) try { rs.close(); } catch (Exception ex) {}
			if(ps!=null) try { ps.close(); } catch (Exception ex) {}
			ServerUtils.closeConnection(con);
		}
		
		return result;
	}

	public NetFlowSetup getSetup()
	{
		return setup;
	}
	
	public SourceSelector getSourceSelector()
	{
		return sourceSelector;
	}

	public List<AddressRange> getRangeList()
	{
		return rangeList;
	}

	public Map<Long, List<AddressRange>> getRangeMap()
	{
		return rangeMap;
	}
	
	/**
	 * Scans only the IP's bucket and returns the contract of the first range, in list order, that
	 * holds the IP (both bounds inclusive), has the same source and has the same interface. An
	 * iface of -1 matches any interface. Returns null when the bucket is missing or nothing
	 * matches.
	 */
	public Integer findContactId(long ip, int sourceId, int iface)
	{
		Integer cid = null;
		long pos = ip/chunkSize;
		List<AddressRange> list = rangeMap.get(pos);
		if(list!=null) {
			for(AddressRange ar : list) {
				if(ar.getAddr1()<=ip 
						&& ar.getAddr2()>=ip
						&& ar.getSourceId()==sourceId
						&& (ar.getInterfaceId()==iface || iface == -1)) {
					cid = ar.getContractID();
					break;
				} 
			}			
		}		
		
		return cid;
	}

	/**
	 * Same bucket scan as findContactId over service links, returning the first matching link's
	 * service id, or null.
	 */
	public Integer findServiceId(long ip, int sourceId, int iface)
	{
		Integer serviceId = null;
		long pos = ip/chunkSize;
		List<ServiceLink> list = serviceMap.get(pos);
		if(list!=null) {
			for(ServiceLink s : list) {
				if(s.getAddr1()<=ip 
						&& s.getAddr2()>=ip
						&& s.getSourceID()==sourceId
						&& (s.getIface()==iface || iface == -1)) {
					serviceId = s.getServiceID();
					break;
				} 
			}			
		}		
		
		return serviceId;
	}

}
