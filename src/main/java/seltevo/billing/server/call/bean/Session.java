/*
 * Carries the state of one call session: login, contract, dialled numbers, NAS and log record ids,
 * and start time. checkAndCreateTables derives the monthly log_session table name from startTime
 * and mid, so both must be set before it runs. The addLog methods write to the "connections"
 * logger, prefixing each line with the contract title, login name and a per-instance time marker
 * so lines from one session can be grouped.
 */
package seltevo.billing.server.call.bean;

import seltevo.billing.server.contract.bean.Contract;

import java.sql.Connection;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class Session
{
    protected String loginName;

    /**
     * -1 means no log record has been assigned yet.
     */
    protected int logRecordId = -1;
    protected int requestLogRecordId = -1;

    protected Calendar startTime;

    protected int mid = -1;
    protected String fromNumber;
    protected String toNumber;

    protected Login login;
    protected Contract contract;
    protected String logSessionTableName;
    private int nasID;

    protected Logger logger = Logger.getLogger("connections");
    /**
     * Last five digits of the creation time in milliseconds, 0 to 99999; it tags this session's
     * log lines and can repeat across sessions.
     */
    private long timeMarker = System.currentTimeMillis() % 100000;


    public Calendar getStartTime()
    {
        return startTime;
    }

    public void setStartTime(Calendar startTime)
    {
        this.startTime = startTime;
    }

    public int getMid()
    {
        return mid;
    }

    public void setMid(int mid)
    {
        this.mid = mid;
    }

    public String getFromNumber()
    {
        return fromNumber;
    }

    public void setFromNumber(String fromNumber)
    {
        this.fromNumber = fromNumber;
    }

    public String getToNumber()
    {
        return toNumber;
    }

    public void setToNumber(String toNumber)
    {
        this.toNumber = toNumber;
    }

    public Login getLogin()
    {
        return login;
    }

    public void setLogin(Login login)
    {
        this.login = login;
    }

    public Contract getContract()
    {
        return contract;
    }

    public void setContract(Contract contract)
    {
        this.contract = contract;
    }

    public int getLogRecordId()
    {
        return logRecordId;
    }

    public void setLogRecordId(int logRecordId)
    {
        this.logRecordId = logRecordId;
    }

    public int getNasID()
    {
        return nasID;
    }

    public void setNasID(int nasID)
    {
        this.nasID = nasID;
    }

    public void checkAndCreateTables(Connection con, DefaultServerSetup setup) {
        // Only resolves the table name; startTime must be non-null. Interning makes all sessions
        // of one month share a single string instance.
        logSessionTableName = ServerUtils.getModuleMonthTableName("log_session", startTime.getTime(), mid).intern();
    }

	public int getRequestLogRecordId() {
		return requestLogRecordId;
	}

	public void setRequestLogRecordId(int requestLogRecordId) {
		this.requestLogRecordId = requestLogRecordId;
	}

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

	public void addLogDebug(String message) {
        // Logs only when appenders are attached directly to the "connections" logger;
        // getAllAppenders does not count appenders inherited from parent loggers.
        if (logger.getAllAppenders().hasMoreElements()) {
            logger.debug( getLogMessage(message) );
		}
	}

	public void addLogInfo(String message) {
        if (logger.getAllAppenders().hasMoreElements()) {
            logger.info( getLogMessage(message) );
		}
	}

	public void addLogError(String message) {
        if (logger.getAllAppenders().hasMoreElements()) {
            logger.error( getLogMessage(message) );
		}
	}

	public String getLogMessage(String message) {
        // Produces "[ title; login; marker ] message"; a missing contract or login leaves its slot
        // empty, e.g. "[ ; ; 4521 ] started".
        StringBuffer result = new StringBuffer(100);
        result.append("[ ");
        if( contract != null ) {
        	result.append(contract.getTitle());
        } 
        result.append("; ");
        if( loginName != null ) {
        	result.append(loginName);
        } 
        result.append("; ");
        result.append(timeMarker);
        result.append(" ] ");
        result.append(message);
        return result.toString();
	}

	public Set<Integer> getServices() {
		// Returns a new empty set on each call.
		return new HashSet<Integer>();
	}
}
