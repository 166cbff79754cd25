/*
 * Mutable holder for one calculation period of a contract: row id, contract id and start and end
 * Calendars, with no check that start comes before end.
 */
package seltevo.billing.server.dialup.bean;

import java.util.Calendar;

/**
 * Расчетный период договора (строка calculate_period_<mid>): начало и конец.
 */
public class CalculatePeriod
{
	private int id;
	private int cid;
	/**
	 * Stored by reference; changing the passed Calendar changes the period.
	 */
	private Calendar start;
	private Calendar end;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getCid()
	{
		return cid;
	}

	public void setCid( int cid )
	{
		this.cid = cid;
	}

	public Calendar getStart()
	{
		return start;
	}

	public void setStart( Calendar start )
	{
		this.start = start;
	}

	public Calendar getEnd()
	{
		return end;
	}

	public void setEnd( Calendar end )
	{
		this.end = end;
	}
}
