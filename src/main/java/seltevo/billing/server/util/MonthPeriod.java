package seltevo.billing.server.util;

/**
 * Период внутри одного месяца: год, месяц (1-12) и диапазон дней.
 */
public class MonthPeriod
{
	private int year;
	private int month;
	private int dayFrom;
	private int dayTo;

	public void setData( int year, int month, int dayFrom, int dayTo )
	{
		this.year = year;
		this.month = month;
		this.dayFrom = dayFrom;
		this.dayTo = dayTo;
	}

	public int getYear()
	{
		return year;
	}

	/**
	 * @return месяц, начиная с 1
	 */
	public int getMonth()
	{
		return month;
	}

	public int getDayFrom()
	{
		return dayFrom;
	}

	public int getDayTo()
	{
		return dayTo;
	}
}
