package seltevo.billing.common;

/**
 * IPv4-адреса, хранимые в младших 32 битах long.
 */
public class IPUtils
{
	public static String convertLongIpToString( long ip )
	{
		return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
	}

	/**
	 * @throws IllegalArgumentException если строка - не адрес вида a.b.c.d
	 */
	public static long convertStringIPtoLong( String ip )
	{
		long result = convertStringIPtoLong( ip, -1L );
		if( result < 0 )
		{
			throw new IllegalArgumentException( "Incorrect IP address: " + ip );
		}
		return result;
	}

	/**
	 * Адрес, или def, если строка - не адрес вида a.b.c.d.
	 */
	public static long convertStringIPtoLong( String ip, long def )
	{
		if( ip == null )
		{
			return def;
		}
		String[] parts = ip.trim().split( "\\.", -1 );
		if( parts.length != 4 )
		{
			return def;
		}
		long result = 0;
		for( String part : parts )
		{
			int octet;
			try
			{
				octet = Integer.parseInt( part );
			}
			catch( NumberFormatException e )
			{
				return def;
			}
			if( octet < 0 || octet > 255 )
			{
				return def;
			}
			result = (result << 8) | octet;
		}
		return result;
	}

	/**
	 * Маска по длине префикса: 24 даёт 0xFFFFFF00.
	 */
	public static long getMask( int bits )
	{
		return (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
	}

	/**
	 * Первый и последний адрес сети: {net & mask, net | ~mask}.
	 */
	public static long[] netMaskToRange( long net, long mask )
	{
		long first = net & mask & 0xFFFFFFFFL;
		long last = first | (~mask & 0xFFFFFFFFL);
		return new long[] { first, last };
	}
}
