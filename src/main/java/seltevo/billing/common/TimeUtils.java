/*
 * Date helpers in three groups. The first group holds null-passing conversions between Date,
 * Calendar, java.sql.Date and Timestamp. The second covers SimpleDateFormat formatting and strict
 * parsing, and the third day-level arithmetic. Day comparisons reduce each value to an epoch day
 * read from calendar fields, so the time of day never matters. The range and intersection checks
 * build on dateBeforeOrEq, and getPart builds on epochDay and daysDelta. Each format or parse call
 * creates its own SimpleDateFormat, so no formatter is shared between threads.
 */
package seltevo.billing.common;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Статические функции для дат. Преобразования дают null для null, форматирование - "".
 * Сравнения дат идут по дням, без учёта времени.
 */
public class TimeUtils
{
	public static Date convertCalendarToDate( Calendar calendar )
	{
		return calendar == null ? null : calendar.getTime();
	}

	public static Calendar convertDateToCalendar( Date date )
	{
		if( date == null )
		{
			return null;
		}
		// A GregorianCalendar in the default time zone and locale; each call returns a new,
		// independent object.
		Calendar result = new GregorianCalendar();
		result.setTimeInMillis( date.getTime() );
		return result;
	}

	public static java.sql.Date convertCalendarToSqlDate( Calendar calendar )
	{
		return calendar == null ? null : new java.sql.Date( calendar.getTimeInMillis() );
	}

	public static java.sql.Date convertDateToSqlDate( Date date )
	{
		return date == null ? null : new java.sql.Date( date.getTime() );
	}

	public static Timestamp convertCalendarToTimestamp( Calendar calendar )
	{
		return calendar == null ? null : new Timestamp( calendar.getTimeInMillis() );
	}

	public static Timestamp convertDateToTimestamp( Date date )
	{
		return date == null ? null : new Timestamp( date.getTime() );
	}

	public static Calendar convertTimestampToCalendar( Timestamp timestamp )
	{
		// Timestamp is a Date subclass, so this reuses the Date conversion; any precision below a
		// millisecond is lost.
		return convertDateToCalendar( timestamp );
	}

	public static Date convertTimestampToDate( Timestamp timestamp )
	{
		return timestamp == null ? null : new Date( timestamp.getTime() );
	}

	public static Calendar convertSqlDateToCalendar( java.sql.Date date )
	{
		return convertDateToCalendar( date );
	}

	public static Date convertSqlDateToDate( java.sql.Date date )
	{
		return date == null ? null : new Date( date.getTime() );
	}

	public static String format( Date date, String pattern )
	{
		// A null date returns "" before the pattern is checked; for a non-null date, an invalid
		// pattern throws IllegalArgumentException.
		return date == null ? "" : new SimpleDateFormat( pattern ).format( date );
	}

	public static String format( Calendar calendar, String pattern )
	{
		return format( convertCalendarToDate( calendar ), pattern );
	}

	public static String formatDate( Date date )
	{
		return format( date, "dd.MM.yyyy" );
	}

	public static String formatDate( Calendar calendar )
	{
		return format( calendar, "dd.MM.yyyy" );
	}

	public static String formatFullDate( Date date )
	{
		return format( date, "dd.MM.yyyy HH:mm:ss" );
	}

	public static String formatSQLDate( Date date )
	{
		return format( date, "yyyy-MM-dd" );
	}

	public static String formatSQLDate( Calendar calendar )
	{
		return format( calendar, "yyyy-MM-dd" );
	}

	/**
	 * "01.03.2024 - 31.03.2024"; открытый конец даёт "01.03.2024 - ".
	 */
	public static String formatPeriod( Date from, Date to )
	{
		// formatDate gives an empty string for null, which produces the trailing separator shown
		// above; an open start gives " - " followed by the end date.
		return formatDate( from ) + " - " + formatDate( to );
	}

	public static String formatPeriod( Calendar from, Calendar to )
	{
		return formatDate( from ) + " - " + formatDate( to );
	}

	/**
	 * Секунды как "ч:мм:сс", например 3725 даёт "1:02:05".
	 */
	public static String formatDeltaTime( long seconds )
	{
		// Hours do not wrap at 24, so 90000 seconds gives "25:00:00"; negative input makes every
		// part negative.
		return String.format( "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60 );
	}

	/**
	 * Дата по шаблону, или null, если строка пуста или не разбирается.
	 */
	public static Date parseDate( String text, String pattern )
	{
		if( text == null )
		{
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat( pattern );
		// Strict mode rejects out-of-range fields such as day 32 instead of rolling them into the
		// next month.
		format.setLenient( false );
		try
		{
			// parse(String) only needs the start of the text to match, so characters after a
			// complete date are ignored; an empty string fails and gives null.
			return format.parse( text.trim() );
		}
		catch( ParseException e )
		{
			return null;
		}
	}

	public static Calendar parseCalendar( String text, String pattern )
	{
		return convertDateToCalendar( parseDate( text, pattern ) );
	}

	private static long epochDay( Calendar calendar )
	{
		// Reads the calendar's own fields, so the day follows that calendar's time zone; MONTH is
		// zero-based, hence the + 1. A null calendar throws NullPointerException, so the
		// comparisons below need non-null arguments.
		return LocalDate.of( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ) + 1, calendar.get( Calendar.DAY_OF_MONTH ) ).toEpochDay();
	}

	private static long epochDay( Date date )
	{
		// Converts through a default-time-zone Calendar; a null date becomes a null calendar and
		// then NullPointerException.
		return epochDay( convertDateToCalendar( date ) );
	}

	/**
	 * День a раньше дня b.
	 */
	public static boolean dateBefore( Calendar a, Calendar b )
	{
		// Two different times on the same day give false here.
		return epochDay( a ) < epochDay( b );
	}

	public static boolean dateBefore( Date a, Date b )
	{
		return epochDay( a ) < epochDay( b );
	}

	public static boolean dateBeforeOrEq( Calendar a, Calendar b )
	{
		return epochDay( a ) <= epochDay( b );
	}

	public static boolean dateBeforeOrEq( Date a, Date b )
	{
		return epochDay( a ) <= epochDay( b );
	}

	/**
	 * date лежит в [from, to] включительно; null-граница открыта.
	 */
	public static boolean dateInRange( Date date, Date from, Date to )
	{
		// A date on either boundary day counts as inside, whatever its time of day.
		return (from == null || dateBeforeOrEq( from, date )) && (to == null || dateBeforeOrEq( date, to ));
	}

	/**
	 * Период [from, to] целиком лежит внутри [rangeFrom, rangeTo]; null-граница открыта.
	 */
	public static boolean periodInRange( Date from, Date to, Date rangeFrom, Date rangeTo )
	{
		// An open end of the inner period fits only an open end of the range: a null from fails
		// unless rangeFrom is null too.
		return (rangeFrom == null || (from != null && dateBeforeOrEq( rangeFrom, from )))
			&& (rangeTo == null || (to != null && dateBeforeOrEq( to, rangeTo )));
	}

	/**
	 * Периоды [from1, to1] и [from2, to2] пересекаются; null-граница открыта.
	 */
	public static boolean checkDateIntervalsIntersection( Date from1, Date to1, Date from2, Date to2 )
	{
		// Two closed periods intersect when each one starts no later than the other ends, so
		// sharing a single day is enough; an open bound makes its half of the test true.
		return (from1 == null || to2 == null || dateBeforeOrEq( from1, to2 )) && (from2 == null || to1 == null || dateBeforeOrEq( from2, to1 ));
	}

	/**
	 * Число дней от from до to: для одного и того же дня 0.
	 */
	public static int daysDelta( Calendar from, Calendar to )
	{
		// Counts calendar days, not 24-hour spans, so 23:00 to 01:00 of the next day gives 1.
		return (int)(epochDay( to ) - epochDay( from ));
	}

	/**
	 * Число месяцев от from до to: для одного и того же месяца 0.
	 */
	public static int monthsDelta( Calendar from, Calendar to )
	{
		// Ignores days. Example: from December (MONTH 11) of year Y to January (MONTH 0) of Y+1
		// gives 1 * 12 + 0 - 11 = 1.
		return (to.get( Calendar.YEAR ) - from.get( Calendar.YEAR )) * 12 + to.get( Calendar.MONTH ) - from.get( Calendar.MONTH );
	}

	/**
	 * Число целых часов от from до to (отрицательное, если to раньше).
	 */
	public static int hourDelta( Calendar from, Calendar to )
	{
		// floorDiv rounds toward minus infinity, so minus 30 minutes gives -1, not 0.
		return (int)Math.floorDiv( to.getTimeInMillis() - from.getTimeInMillis(), 3600000L );
	}

	public static Calendar getNextDay( Calendar calendar )
	{
		if( calendar == null )
		{
			return null;
		}
		// Cloned so the argument stays unchanged; add rolls over month and year ends.
		Calendar result = (Calendar)calendar.clone();
		result.add( Calendar.DAY_OF_MONTH, 1 );
		return result;
	}

	/**
	 * Доля дней периода [periodFrom, periodTo], покрытая [from, to]; null-граница from/to открыта.
	 */
	public static float getPart( Calendar from, Calendar to, Calendar periodFrom, Calendar periodTo )
	{
		// Clips [from, to] to the period in epoch days. Example: the period runs from day 1 to day
		// 30, from is day 11 and to is open, so start is 11 and end is 30.
		long start = from == null ? epochDay( periodFrom ) : Math.max( epochDay( from ), epochDay( periodFrom ) );
		long end = to == null ? epochDay( periodTo ) : Math.min( epochDay( to ), epochDay( periodTo ) );
		// A range that does not overlap the period gives 0 rather than a negative share.
		if( end < start )
		{
			return 0f;
		}
		// Both ends are inclusive, hence the + 1 on both sides; in the example above 20 days out
		// of 30 give about 0.667. periodFrom and periodTo must be non-null.
		return (float)(end - start + 1) / (daysDelta( periodFrom, periodTo ) + 1);
	}

	public static void clear_HOUR_MIN_MIL_SEC( Calendar calendar )
	{
		// Changes the caller's calendar in place rather than returning a copy.
		calendar.set( Calendar.HOUR_OF_DAY, 0 );
		clear_MIN_MIL_SEC( calendar );
	}

	public static void clear_MIN_MIL_SEC( Calendar calendar )
	{
		calendar.set( Calendar.MINUTE, 0 );
		calendar.set( Calendar.SECOND, 0 );
		calendar.set( Calendar.MILLISECOND, 0 );
	}

	public static void clearCalendarHour( Calendar calendar )
	{
		// Same as clear_HOUR_MIN_MIL_SEC: truncates the calendar to the start of its day in place.
		clear_HOUR_MIN_MIL_SEC( calendar );
	}

	/**
	 * Время попадает во все маски; маска 0 - без ограничения. Значение v - бит v (как в
	 * MaskUtils): часы 0-23, дни недели 1-7 (1 - понедельник), дни месяца 1-31, месяцы 1-12.
	 */
	public static boolean checkMasks( Calendar time, int hourMask, int dayOfWeekMask, int dayOfMonthMask, int monthMask )
	{
		// Calendar numbers days from Sunday 1 to Saturday 7; (d + 5) % 7 + 1 maps Monday 2 to 1,
		// Saturday 7 to 6 and Sunday 1 to 7.
		int dayOfWeek = (time.get( Calendar.DAY_OF_WEEK ) + 5) % 7 + 1;
		return inMask( hourMask, time.get( Calendar.HOUR_OF_DAY ) )
			&& inMask( dayOfWeekMask, dayOfWeek )
			&& inMask( dayOfMonthMask, time.get( Calendar.DAY_OF_MONTH ) )
			&& inMask( monthMask, time.get( Calendar.MONTH ) + 1 );
	}

	private static boolean inMask( int mask, int value )
	{
		// Every value passed from checkMasks is at most 31, so each value has its own bit of the
		// int mask.
		return mask == 0 || (mask & (1 << value)) != 0;
	}
}
