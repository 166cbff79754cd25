/*
 * Date range in which a null end means an open bound. The getters in both name orders return the
 * same two fields. The Calendar and next-day views convert through TimeUtils, which passes null
 * through unchanged.
 */
package ru.seltevo.common.model;

import java.util.Calendar;
import java.util.Date;

import seltevo.billing.common.TimeUtils;

/**
 * Период дат; null - открытая граница.
 */
public class Period
{
	private Date fromDate;
	private Date toDate;

	public Period()
	{
	}

	public Period( Date fromDate, Date toDate )
	{
		this.fromDate = fromDate;
		this.toDate = toDate;
	}

	public Date getFromDate()
	{
		return fromDate;
	}

	public Date getDateFrom()
	{
		return getFromDate();
	}

	public void setFromDate( Date fromDate )
	{
		this.fromDate = fromDate;
	}

	public Date getToDate()
	{
		return toDate;
	}

	public Date getDateTo()
	{
		return getToDate();
	}

	public void setToDate( Date toDate )
	{
		this.toDate = toDate;
	}

	/**
	 * День, следующий за toDate, для строгой верхней границы.
	 */
	public Date getNextToDate()
	{
		// Adds one calendar day and keeps the time of day, so a query can use "< next day" and
		// still cover all of the last day; an open toDate gives null.
		return TimeUtils.convertCalendarToDate( TimeUtils.getNextDay( TimeUtils.convertDateToCalendar( toDate ) ) );
	}

	public Calendar getDateFromCalendar()
	{
		return TimeUtils.convertDateToCalendar( fromDate );
	}

	public Calendar getDateToCalendar()
	{
		return TimeUtils.convertDateToCalendar( toDate );
	}
}
