package seltevo.billing.server.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Месяцы, которые нужно пересчитать после переноса логина.
 */
public class MonthForRecalc
{
	private List<Calendar> months = new ArrayList<Calendar>();

	public List<Calendar> getMonths()
	{
		return months;
	}
}
