/*
 * Carries one traffic-detail request for the IPN module as a plain mutable bean with no checks of
 * its own. DetailCreateTaskManager.addTask reads every field and writes it as one queued row.
 */
package seltevo.billing.server.ipn.bean;

import seltevo.billing.common.IpNet;

import java.util.Calendar;
import java.util.List;

/**
 * Заявка модулю IPN на детализацию трафика сессии модуля module (1 - Dial-Up): логин, время и
 * адрес (сети) сессии, источник IPN; результат отправляется на email.
 */
public class DetailCreateTask
{
	private int module;
	private String email;
	private String dialupLogin;
	private Calendar sessionStart;
	private Calendar sessionEnd;
	/**
	 * Session address held as a long; addTask writes it unchanged into the ip column.
	 */
	private long dialupSessionIp;
	private int sourceId;
	/**
	 * May be null or empty; in both cases addTask writes an empty nets string.
	 */
	private List<IpNet> dialupNetList;
	/**
	 * Goes together with count and fileName, which addTask stores whatever this flag holds.
	 */
	private boolean monthPeriod;
	private int count;
	private String fileName;

	public int getModule()
	{
		return module;
	}

	public void setModule( int module )
	{
		this.module = module;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail( String email )
	{
		this.email = email;
	}

	public String getDialupLogin()
	{
		return dialupLogin;
	}

	public void setDialupLogin( String dialupLogin )
	{
		this.dialupLogin = dialupLogin;
	}

	public Calendar getSessionStart()
	{
		return sessionStart;
	}

	public void setSessionStart( Calendar sessionStart )
	{
		this.sessionStart = sessionStart;
	}

	public Calendar getSessionEnd()
	{
		return sessionEnd;
	}

	public void setSessionEnd( Calendar sessionEnd )
	{
		this.sessionEnd = sessionEnd;
	}

	public long getDialupSessionIp()
	{
		return dialupSessionIp;
	}

	public void setDialupSessionIp( long dialupSessionIp )
	{
		this.dialupSessionIp = dialupSessionIp;
	}

	public int getSourceId()
	{
		return sourceId;
	}

	public void setSourceId( int sourceId )
	{
		this.sourceId = sourceId;
	}

	public List<IpNet> getDialupNetList()
	{
		return dialupNetList;
	}

	public void setDialupNetList( List<IpNet> dialupNetList )
	{
		this.dialupNetList = dialupNetList;
	}

	/**
	 * Заявка - часть детализации логинов за месяц (в один файл fileName из count сессий).
	 */
	public boolean isMonthPeriod()
	{
		return monthPeriod;
	}

	public void setMonthPeriod( boolean monthPeriod )
	{
		this.monthPeriod = monthPeriod;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount( int count )
	{
		this.count = count;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName( String fileName )
	{
		this.fileName = fileName;
	}
}
