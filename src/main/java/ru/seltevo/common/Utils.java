/*
 * Static helpers that turn configuration text into numbers, booleans and lists, and format numbers
 * back into text. Each parse method trims its input and returns the caller's default for null or
 * unparseable text instead of throwing. The list parsers build on stringToList, so they share its
 * comma splitting and the dropping of empty items. formatNumber fixes the decimal separator to a
 * point whatever the default locale is.
 */
package ru.seltevo.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Общие статические функции: разбор строк, списки, форматирование.
 */
public class Utils
{
	private static final Pattern EMAIL_PATTERN = Pattern.compile( "[^@\\s]+@[^@\\s]+\\.[^@\\s.]+" );

	public static int parseInt( String s )
	{
		return parseInt( s, 0 );
	}

	public static int parseInt( String s, int def )
	{
		if( s == null )
		{
			return def;
		}
		try
		{
			// Trimming lets " 42 " parse to 42; an overflowing value such as "3000000000" throws
			// NumberFormatException and gives def.
			return Integer.parseInt( s.trim() );
		}
		catch( NumberFormatException e )
		{
			return def;
		}
	}

	public static long parseLong( String s, long def )
	{
		if( s == null )
		{
			return def;
		}
		try
		{
			return Long.parseLong( s.trim() );
		}
		catch( NumberFormatException e )
		{
			return def;
		}
	}

	public static float parseFloat( String s, float def )
	{
		if( s == null )
		{
			return def;
		}
		try
		{
			return Float.parseFloat( s.trim() );
		}
		catch( NumberFormatException e )
		{
			return def;
		}
	}

	public static BigDecimal parseBigDecimal( String s, BigDecimal def )
	{
		if( s == null )
		{
			return def;
		}
		try
		{
			// The scale of the text is kept: "1.50" stays at scale 2.
			return new BigDecimal( s.trim() );
		}
		catch( NumberFormatException e )
		{
			return def;
		}
	}

	/**
	 * "1", "true", "yes" и "on" (без учёта регистра) - истина, всё остальное - ложь.
	 */
	public static boolean parseBoolean( String s )
	{
		if( s == null )
		{
			return false;
		}
		s = s.trim();
		// "0", "no", "false" and any other text give false.
		return "1".equals( s ) || "true".equalsIgnoreCase( s ) || "yes".equalsIgnoreCase( s ) || "on".equalsIgnoreCase( s );
	}

	public static boolean parseBoolean( String s, boolean def )
	{
		// Blank text gives def rather than false, so parseBoolean("  ", true) is true.
		return isBlankString( s ) ? def : parseBoolean( s );
	}

	public static boolean isBlankString( String s )
	{
		return s == null || s.trim().length() == 0;
	}

	public static boolean notBlankString( String s )
	{
		return !isBlankString( s );
	}

	public static boolean isEmptyString( String s )
	{
		// Unlike isBlankString, a string of spaces is not empty here.
		return s == null || s.length() == 0;
	}

	public static boolean notEmptyString( String s )
	{
		return !isEmptyString( s );
	}

	public static String maskNull( String s )
	{
		return s == null ? "" : s;
	}

	public static BigDecimal maskNull( BigDecimal value )
	{
		return value == null ? BigDecimal.ZERO : value;
	}

	public static long maskNull( Long value )
	{
		return value == null ? 0L : value;
	}

	/**
	 * Список через запятую: "a, b,,c" даёт [a, b, c]; null или пустая строка - пустой список.
	 */
	public static List<String> stringToList( String s )
	{
		List<String> result = new ArrayList<String>();
		if( s != null )
		{
			// split drops trailing empty tokens and the length check drops inner ones, so ",a,,b,"
			// gives [a, b].
			for( String token : s.split( "," ) )
			{
				token = token.trim();
				if( token.length() > 0 )
				{
					result.add( token );
				}
			}
		}
		return result;
	}

	/**
	 * Числа через запятую; нечисловые элементы пропускаются. Никогда не возвращает null.
	 */
	public static List<Integer> stringToIntegerList( String s )
	{
		List<Integer> result = new ArrayList<Integer>();
		for( String token : stringToList( s ) )
		{
			try
			{
				// Tokens such as "12x" or "99999999999" fail to parse and are skipped.
				result.add( Integer.valueOf( token ) );
			}
			catch( NumberFormatException e )
			{
			}
		}
		return result;
	}

	public static List<Integer> toIntegerList( String s )
	{
		return stringToIntegerList( s );
	}

	public static Set<Integer> stringToIntegerSet( String s )
	{
		// Duplicates collapse and the input order is lost.
		return new HashSet<Integer>( stringToIntegerList( s ) );
	}

	/**
	 * Элементы через запятую без пробелов: [5, 8, 13] даёт "5,8,13".
	 */
	public static String listToString( Collection<?> list )
	{
		StringBuilder result = new StringBuilder();
		if( list != null )
		{
			for( Object item : list )
			{
				if( result.length() > 0 )
				{
					result.append( ',' );
				}
				// A null element is appended as the text "null".
				result.append( item );
			}
		}
		return result.toString();
	}

	private static String formatNumber( double value, String pattern )
	{
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		// Without this a locale with a decimal comma would print "1,50" instead of "1.50".
		symbols.setDecimalSeparator( '.' );
		return new DecimalFormat( pattern, symbols ).format( value );
	}

	public static String formatCost( float cost )
	{
		return formatNumber( cost, "0.00" );
	}

	/**
	 * Стоимость сессии: не меньше двух и до пяти знаков после точки (поминутные доли копеек).
	 */
	public static String formatSessionCost( float cost )
	{
		// 0.5 gives "0.50"; 0.123456 gives "0.12346" after rounding to five places.
		return formatNumber( cost, "0.00###" );
	}

	public static String formatBigDecimal( BigDecimal value, int scale )
	{
		if( value == null )
		{
			return "";
		}
		// HALF_UP turns 2.345 at scale 2 into "2.35"; toPlainString avoids exponent notation.
		return value.setScale( scale, RoundingMode.HALF_UP ).toPlainString();
	}

	public static String formatBigDecimalSumm( BigDecimal value )
	{
		return formatBigDecimal( maskNull( value ), 2 );
	}

	public static String formatPhoneNumber( String phone )
	{
		return maskNull( phone ).trim();
	}

	/**
	 * Строка s, повторённая n раз: multiLetter("0", 4) даёт "0000".
	 */
	public static String multiLetter( String s, int n )
	{
		StringBuilder result = new StringBuilder();
		for( int i = 0; i < n; i++ )
		{
			result.append( s );
		}
		return result.toString();
	}

	/**
	 * Экземпляр класса по имени через конструктор без параметров, или null, если не удалось.
	 */
	public static <T> T newInstance( String className, Class<T> type )
	{
		try
		{
			// asSubclass throws ClassCastException for a class of another type; it is caught
			// below, so that case also gives null.
			return Class.forName( className ).asSubclass( type ).getDeclaredConstructor().newInstance();
		}
		catch( Exception | LinkageError e )
		{
			return null;
		}
	}

	public static byte[] readByBlock( InputStream is )
		throws IOException
	{
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] block = new byte[4096];
		int count;
		// read returns -1 at the end of the stream; the stream is not closed here and stays the
		// caller's to close.
		while( (count = is.read( block )) != -1 )
		{
			result.write( block, 0, count );
		}
		return result.toByteArray();
	}

	/**
	 * Отрезает realm: "user@isp" даёт "user". Имя, начинающееся с '@', не меняется.
	 */
	public static String deleteAfterDog( String userName )
	{
		if( userName == null )
		{
			return null;
		}
		int pos = userName.indexOf( '@' );
		// pos > 0 keeps "@isp" whole; only the first '@' counts, so "a@b@c" gives "a".
		return pos > 0 ? userName.substring( 0, pos ) : userName;
	}

	public static boolean checkEmail( String email )
	{
		return email != null && EMAIL_PATTERN.matcher( email.trim() ).matches();
	}

	/**
	 * Беззнаковое 32-битное значение int в long.
	 */
	public static long IuTol( int value )
	{
		// The mask keeps the low 32 bits without sign extension: -1 gives 4294967295.
		return value & 0xFFFFFFFFL;
	}
}
