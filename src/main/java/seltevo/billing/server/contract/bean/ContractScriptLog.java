/*
 * Write-only holder for one script-function log record: contract id, time, title and data text,
 * set through setters with no getters in this class.
 */
package seltevo.billing.server.contract.bean;

import java.util.Calendar;

/**
 * Запись лога выполнения функций скриптов по договору (log_function_process_YYYYMM).
 */
public class ContractScriptLog
{
	private int cid;
	/**
	 * Stored by reference, so later changes to the passed Calendar show up here.
	 */
	private Calendar time;
	private String title;
	private String data;

	public void setCid( int cid )
	{
		this.cid = cid;
	}

	public void setTime( Calendar time )
	{
		this.time = time;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public void setData( String data )
	{
		this.data = data;
	}
}
