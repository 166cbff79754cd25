package seltevo.billing.server.contract.bean;

import java.util.Calendar;

/**
 * Запись лога выполнения функций скриптов по договору (log_function_process_YYYYMM).
 */
public class ContractScriptLog
{
	private int cid;
	private Calendar time;
	private String title;
	private String data;

	public int getCid()
	{
		return cid;
	}

	public void setCid( int cid )
	{
		this.cid = cid;
	}

	public Calendar getTime()
	{
		return time;
	}

	public void setTime( Calendar time )
	{
		this.time = time;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getData()
	{
		return data;
	}

	public void setData( String data )
	{
		this.data = data;
	}
}
