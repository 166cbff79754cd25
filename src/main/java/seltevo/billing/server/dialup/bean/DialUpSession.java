/*
 * Dial-up session that adds realm, stop time, byte counters and a fake-session flag to the base
 * session, and creates this module's monthly tables for the session's start month.
 * checkAndCreateTables derives every table name from getStartTime() and getMid(), so both must be
 * set before it is called. It stores the names it builds in fields that subclasses can read.
 */
package seltevo.billing.server.dialup.bean;

import seltevo.billing.server.call.bean.Session;

import java.sql.Connection;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class DialUpSession extends Session
{
	private String realm;
	private Calendar stopTime;
	/**
	 * Byte counters start at zero and change only through their setters.
	 */
	private long bytesIn = 0;
	private long bytesOut = 0;
	/**
	 * These names stay null until checkAndCreateTables runs.
	 */
	protected String sessionNetTableName;
	protected String sessionAccountTableName;
	protected String loginAccountTableName;
	protected String sessionDetailTableName;

	/**
	 * Признак фиктивности сессии
	 */
	private boolean		fakeSession	= false;
	
	
	@Override
	public void checkAndCreateTables(Connection con, DefaultServerSetup setup)
	{
		// The parent's checks run first; the log session DDL below is built for the inherited
		// logSessionTableName.
		super.checkAndCreateTables(con, setup);
		// Names are interned, so equal month names share one String instance.
		sessionNetTableName = ServerUtils.getModuleMonthTableName("log_session_net",this.getStartTime().getTime(),this.getMid()).intern();
		sessionAccountTableName = ServerUtils.getModuleMonthTableName("session_account",this.getStartTime().getTime(),this.getMid()).intern();
		loginAccountTableName = ServerUtils.getModuleMonthTableName("login_account",this.getStartTime().getTime(),this.getMid()).intern();
		
		// The columns include those DialUpReportUtils.addSessions reads from each session row:
		// login_name, lr, ipaddr, input_octets and output_octets.
		String query = new StringBuilder("CREATE TABLE ")
			.append(logSessionTableName)
			.append(" ( id INT auto_increment PRIMARY KEY, ")
			.append("lid INT NOT NULL, ")
			.append("nas_id INT NOT NULL, ")
			.append("nas_port CHAR(16) NOT NULL, ")
			.append("session_id VARCHAR(80) NOT NULL, ")
			.append("session_start DATETIME NOT NULL, ")
			.append("session_stop DATETIME NOT NULL, ")
			.append("session_time INT NOT NULL, ")
			.append("session_cost FLOAT(15, 5) NOT NULL, ")
			.append("from_number CHAR(30) NOT NULL, ")
			.append("to_number CHAR(30) NOT NULL, ")
			.append("input_octets BIGINT NOT NULL DEFAULT 0, ")
			.append("output_octets BIGINT NOT NULL DEFAULT 0, ")
			.append("status INT NOT NULL DEFAULT 0, ")
			.append("lr INT NOT NULL,")
			.append("ipaddr BIGINT NOT NULL,")
			.append("login_name VARCHAR(100) NOT NULL,")
			.append("sid_time INT NOT NULL, ")
			.append("fake TINYINT NOT NULL,").append("KEY nas (nas_id),KEY lid (lid),KEY ipaddr (ipaddr),KEY status(status), KEY session_start(session_start),KEY from_number(from_number),KEY start_lid_id (session_start, lid, id) )").toString();
		setup.checkAndCreatePeriodicTableName(con, logSessionTableName,
				query);
		
		query = new StringBuilder("CREATE TABLE ").append(sessionNetTableName).append("( session_id int NOT NULL, ")
												.append("net BIGINT NOT NULL, ")//сетка
												.append("mask BIGINT NOT NULL, ").append("KEY session_id( session_id) )").toString();
		setup.checkAndCreatePeriodicTableName(con, sessionNetTableName,
				query);

		// The primary key on (session_id, sid) allows one sum row per session and service code.
		query = new StringBuilder("CREATE TABLE ").append(sessionAccountTableName).append("( cid int NOT NULL, ")
												  .append("session_id int NOT NULL, ")
												  .append("sid int(11) NOT NULL, ")
												  .append("summa float(10, 5) NOT NULL, ")
												  .append("PRIMARY KEY( session_id, sid ), KEY cid (cid) )").toString();
		setup.checkAndCreatePeriodicTableName(con, sessionAccountTableName, query);
		
		// Rows are keyed by day of month and hour for each login and service code, with traffic
		// amount and sum.
		query = new StringBuilder("CREATE TABLE ").append(loginAccountTableName).append("( dm int NOT NULL, ")// день месяца
												  .append("hh int NOT NULL, ")// час дня
												  .append("lid int(11) NOT NULL, ")
												  .append("sid int NOT NULL, ")
												  .append("amount bigint NOT NULL, ") // кол-во трафика
												  .append("sum float NOT NULL, ")
												  .append("KEY dd (dm), ")
												  .append("KEY hh (hh), ")
												  .append("KEY lid_sid_dm_hh (lid, sid, dm, hh) )").toString();	

		setup.checkAndCreatePeriodicTableName(con, loginAccountTableName, query);
		
		// DialUpReportUtils joins this table to log_session on session_id and reads its sid and
		// amount columns.
		sessionDetailTableName = ServerUtils.getModuleMonthTableName("session_detail", this.getStartTime().getTime(), this.getMid()).intern();
		// The primary key allows one amount per session, service code and dtime.
		query = new StringBuilder("CREATE TABLE ")
			.append(sessionDetailTableName)
			.append(" ( session_id INT NOT NULL, ")
			.append("sid INT NOT NULL, ")
			.append("cid INT NOT NULL, ")
			.append("dtime DATETIME, ")
			.append("amount BIGINT NOT NULL, ")
			.append("PRIMARY KEY session_sid_dtime(session_id, sid, dtime), ")
			.append("KEY cid(cid) )").toString();
		setup.checkAndCreatePeriodicTableName(con, sessionDetailTableName, query);
	}
	
	public long getBytesIn()
	{
		return bytesIn;
	}

	public void setBytesIn(long bytesIn)
	{
		this.bytesIn = bytesIn;
	}

	public long getBytesOut()
	{
		return bytesOut;
	}

	public void setBytesOut(long bytesOut)
	{
		this.bytesOut = bytesOut;
	}

	public Calendar getStopTime()
	{
		return stopTime;
	}

	public void setStopTime(Calendar stopTime)
	{
		this.stopTime = stopTime;
	}

	public String getRealm()
	{
		return realm;
	}

	public void setRealm(String realm)
	{
		this.realm = realm;
	}

	public boolean isFakeSession()
	{
		return fakeSession;
	}

	/**
	 * Sets whether this session is fake; the flag is false unless set here.
	 */
	public void setFakeSession(boolean isFakeSession)
	{
		this.fakeSession = isFakeSession;
	}
}
