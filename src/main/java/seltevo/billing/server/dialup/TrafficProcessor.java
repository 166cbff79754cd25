/*
 * Scheduled task that matches each NAS's hourly flow records to dial-up sessions and adds up the
 * bytes per session, service and hour, writing the totals to the database at the end of each day.
 * executeTask loads the period's sessions into AddressUseCache and walks the hour logs from
 * midnight of the first day to 23:00 of the last. Each flow is looked up by destination address
 * (incoming) and by source address (outgoing), and processDirect resolves the service and adds the
 * octets to SessionTrafficCache. A text report is built during the run and mailed at the end.
 * processDirect relies on fields that executeTask sets up first.
 */
package seltevo.billing.server.dialup;

import seltevo.billing.common.BaseException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.dialup.traffic.AddressUseCache;
import seltevo.billing.server.dialup.traffic.ServiceLink;
import seltevo.billing.server.dialup.traffic.ServiceLinkFinder;
import seltevo.billing.server.dialup.traffic.SessionTrafficCache;
import seltevo.billing.server.dialup.traffic.Traffic;
import seltevo.billing.server.task.bean.RunTask;
import seltevo.billing.server.util.MailMsg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.datalog.FlowReader;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.flow.Data;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Process DialUp traffics
 */
public class TrafficProcessor extends RunTask {
	private int mid = -1;
	private String email;

	private Calendar _date1;
	private Calendar _date2;
	
	private Calendar startMonth;
	private Calendar endMonth;

	private StringBuffer report;
	private ServiceLinkFinder serviceFinder;

	private TrafficSelector trafficSelector;
	
	private AddressUseCache addressUseCache;
	
	private DetailCompressRules detailCompressRules;

	private static final Logger log = Logger.getLogger("scheduler");

	private Connection con;
	private Connection conSlave;

	/**
	 * startMonth is date1 moved to the first of its month, and endMonth is date2 moved to the last
	 * day of its month, so date2 = 10 Feb of a leap year gives 29 Feb.
	 */
	public TrafficProcessor(String email, Calendar date1, Calendar date2, int mid) {
		this.email = email;
		this._date1 = date1;
		this._date2 = date2;
		this.mid = mid;

		this.startMonth = (Calendar) _date1.clone();
		this.startMonth.set(Calendar.DAY_OF_MONTH, 1);

		this.endMonth = (Calendar) _date2.clone();
		this.endMonth.set(Calendar.DAY_OF_MONTH, endMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	@Override
	public String getDescription() {
		// The month shown comes from startMonth, so a period spanning several months is labelled
		// by its first month.
		return "Модуль DialUp. Задача обработки трафика. Код модуля: " + mid + ". За месяц: " + TimeUtils.format(startMonth, "MM.yyyy");
	}

	@Override
	public void executeTask() {
		// con is used only by flushCache to write totals, and conSlave for every read; both are
		// closed in the finally block whether or not the run fails.
		this.con = setup.getDBConnectionFromPool();
		this.conSlave = setup.getDBSlaveConnectionFromPool();
		try {
			log.info("DialUp traffic process started..");
			log.info("Period: " + TimeUtils.formatPeriod(_date1, _date2));

			ModuleSetup moduleSetup = new ModuleSetup(conSlave, mid);

			detailCompressRules = new DetailCompressRules(moduleSetup);

			trafficSelector = new TrafficSelector(conSlave, mid, log);

			serviceFinder = new ServiceLinkFinder(moduleSetup);
			addressUseCache = new AddressUseCache();

			// A single cache is shared by every NAS and hour; it holds data until a day's hour 23
			// is flushed.
			SessionTrafficCache serviceAmountCache = new SessionTrafficCache();

			report = new StringBuffer(10000);
			report.append("Запуск обработки трафиков => ");
			report.append(TimeUtils.format(new GregorianCalendar(), "dd.MM.yyyy HH:mm:ss"));
			report.append("\n");
			report.append("\nПериод: " + TimeUtils.formatPeriod(_date1, _date2));

			String query = null;
			PreparedStatement ps = null;
			ResultSet rs = null;

			// The month of _date1 alone picks the session table.
			String logSessionTableName = ServerUtils.getModuleMonthTableName("log_session", _date1.getTime(), mid);
			String loginTable = "user_login_" + mid;

			if (ServerUtils.tableExists(conSlave, logSessionTableName)) {
				for (TrafficSelector.NasData nas : trafficSelector.getNasIdList()) {

					// A NAS with no usable log directory makes setNasId throw; the error goes into
					// the report and that NAS is skipped.
					try {
						trafficSelector.setNasId(nas.getId());
					} catch (Exception e) {
						log.error(e.toString());
						report.append("\n" + e.toString());
						continue;
					}

					// Cleared for each NAS so that sessions of one NAS never match flows from
					// another.
					addressUseCache.clearData();

					query = "SELECT session.id, session.session_start, session.session_stop, session.ipaddr, session.login_name, session.nas_port, login.cid"
							+ " FROM " + logSessionTableName + " AS session"
							+ " INNER JOIN " + loginTable + " AS login ON session.lid=login.id"
							+ " WHERE nas_id=? AND session_start>=? AND session_start<?";

					query += " ORDER BY id";
					ps = conSlave.prepareStatement(query);
					try {
					ps.setInt(1, nas.getId());
					ps.setDate(2, TimeUtils.convertCalendarToSqlDate(_date1));
					// The upper bound is the start of the day after _date2, so the whole end day
					// is included: 1 Mar to 31 Mar selects session_start in [1 Mar, 1 Apr).
					ps.setDate(3, TimeUtils.convertCalendarToSqlDate(TimeUtils.getNextDay(_date2)));
					rs = ps.executeQuery();

					log.info("DialUp traffic processing session selected for nas " + nas.getId() + ", start process..");
					while (rs.next()) {
						int sessionId = rs.getInt(1);
						// время сессии с учетом задержки записи в сессии
						long sessionStart = rs.getTimestamp(2).getTime();
						long sessionStop = rs.getTimestamp(3).getTime();
						long ipaddr = rs.getLong(4);
						String login = rs.getString(5);
						String port = rs.getString(6).trim();
						int contractId = rs.getInt(7);

						// The realm is the text after '@' only when '@' is neither first nor last:
						// "user@corp" gives "corp", while "user@" and "@corp" keep "default".
						String realm = "default";
						int pos = login.indexOf('@');
						if (pos > 0 && pos < (login.length() - 1)) {
							realm = login.substring(pos + 1);
						}

						// The stop time is extended by delay.stop seconds so that flows logged
						// just after the session closed still match; delay.stop = 60 adds 60000
						// ms.
						addressUseCache.addCacheEntry(ipaddr, sessionStart,
								sessionStop + (moduleSetup.getInt("delay.stop", 0) * 1000),
								sessionId, realm, port, contractId);
					}
					} finally {
						ps.close();
					}

					// Hours run from 00:00 of _date1 through 23:00 of _date2 inclusive, so a
					// one-day period gives 24 iterations.
					Calendar startDayHour = (Calendar) _date1.clone();
					startDayHour.set(Calendar.HOUR_OF_DAY, 0);
					TimeUtils.clear_MIN_MIL_SEC(startDayHour);

					Calendar endDayHour = (Calendar) _date2.clone();
					endDayHour.set(Calendar.HOUR_OF_DAY, 23);
					TimeUtils.clear_MIN_MIL_SEC(endDayHour);

					while (TimeUtils.hourDelta(startDayHour, endDayHour) >= 0) {
						log.info("Processing NAS " + nas.getId() + " hour " + TimeUtils.format(startDayHour, "dd.MM.yy HH"));

						// получение данных заданного часа
						IPHourlyDataLog dataLog = trafficSelector.getHourBinaryLog(startDayHour);

						addressUseCache.setHour(startDayHour.getTimeInMillis());
						int hourOfDay = startDayHour.get(Calendar.HOUR_OF_DAY);

						FlowReader reader;
						while (true) {
							// Each reader returned for the hour is drained chunk by chunk until
							// nextReader returns null.
							reader = dataLog.nextReader(null, false);
							if (reader == null) {
								break;
							}

							FlowArray<? extends Data> f;
							while ((f = reader.readChunk()) != null) {
								// Only the first f.size entries of the chunk array are flows to
								// process.
								int size = f.size;
								for (int i = 0; i < size; i++) {
									Data flow = f.array[i];
	
									AddressUseCache.CacheEntry cacheEntry = null;
									int direct = -1;
									long address = -1;
									int port = -1;
									
									final long time = flow.getMilliseconds();
									final long srcAddress = flow.getSrcAddress();
									final int srcPort = flow.getSrcPort();
									final long dstAddress = flow.getDstAddress();
									final int dstPort = flow.getDstPort();
									final long octets = flow.getOctets();

									// получаем id сессии по адресу с учетом времени действия
									cacheEntry = addressUseCache.getAddessSession(time, dstAddress);
									// A flow whose two ends both belong to live sessions is
									// counted twice: as incoming for the destination's session and
									// as outgoing for the source's session.
									if (cacheEntry != null) {
										// обрабатываем трафик скачивания
										direct = ServiceLink.INCOMING_PACKET;
										// The service is resolved from the remote side of the
										// flow, so the session's own address is not passed on.
										address = srcAddress;
										port = srcPort;
										
										processDirect(serviceAmountCache, nas, octets, cacheEntry, direct, address, port, hourOfDay);
									}
	
									// получаем id сессии по адресу с учетом времени действия
									cacheEntry = addressUseCache.getAddessSession(time, srcAddress);
									if (cacheEntry != null) {
										// обрабатываем трафик закачки
										direct = ServiceLink.OUTGOING_PACKET;
										address = dstAddress;
										port = dstPort;
										
										processDirect(serviceAmountCache, nas, octets, cacheEntry, direct, address, port, hourOfDay);
									}
								}

							}
						}

						// если текущий час обработки является последним в сутках, то сохраняем данные в БД
						if (hourOfDay == 23) {
							// The loop always ends at 23:00 of the last day, so the last day is
							// flushed as well; with several NAS, each NAS-day is flushed in turn.
							serviceAmountCache.flushCache(con, mid, startDayHour);
						}

						startDayHour.add(Calendar.HOUR_OF_DAY, 1);

						log.info("OK");
					}
				}
			} else {
				report.append("\nНе найдена таблица " + logSessionTableName);
			}

			report.append("\n\nОкончание обработки трафиков => ");
			report.append(TimeUtils.format(new GregorianCalendar(), "dd.MM.yyyy HH:mm:ss"));

			log.info("DialUp traffic process result: \n");
			log.info(report.toString());

			MailMsg msg = new MailMsg(setup);
			msg.sendMessage(email, "DialUP traffic process result", report.toString());

		} catch (Exception ex) {
			// Any exception, including a missing traffic config thrown from processDirect, ends
			// the whole run; the mail is not sent because sending is inside the try.
			log.error(ex.getMessage(), ex);
		} finally {
			ServerUtils.closeConnection(con, conSlave);
		}
	}

	/**
	 * Flows are ignored when the address is not positive or no service is found (sid <= 0). A
	 * session's data is created on its first matched flow from the NAS traffic config for its
	 * realm and port. If there is no such config, a BaseException aborts the task. After that, the
	 * octets are added under service id and hour.
	 */
	private void processDirect(SessionTrafficCache serviceAmountCache, TrafficSelector.NasData nas, long octets, AddressUseCache.CacheEntry cacheEntry, int direct, long address, int port, int hour) throws Exception {
		
		// Извлекаем ID сервиса по направлению, адресу и порту 
		if (address > 0) {
			int sid = serviceFinder.getServiceID(direct, address, port);
			if (sid > 0) {
				// трафик найден
				SessionTrafficCache.SessionData sessionData = serviceAmountCache.getSessionData(cacheEntry.sessionId);
				if (sessionData == null) {
					List<Traffic> trafficConfig = nas.getTrafficConfig(cacheEntry.realm, cacheEntry.port);
					
					if (trafficConfig == null) {
						throw new BaseException("Not found trafficConfig NAS: " + nas + "; realm: " + cacheEntry.realm + "; port: " + cacheEntry.port);
					}
										
					sessionData = new SessionTrafficCache.SessionData(cacheEntry.contractId, trafficConfig, detailCompressRules);
					serviceAmountCache.addSessionData(cacheEntry.sessionId, sessionData);
				}
				sessionData.addAmount(sid, hour, octets);
			}
		}
	}
}
