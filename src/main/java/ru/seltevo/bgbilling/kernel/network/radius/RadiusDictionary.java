/*
 * Loads a table of RADIUS attributes once, from the dictionary.txt resource beside the class, and
 * indexes it both by lower-case name and by vendor and number. Each usable line has four
 * whitespace-separated fields: name, vendor, number, and one of string, octets, integer or ipaddr.
 * A vendor of 0 or less becomes -1, meaning a standard attribute. Name lookups serve configuration
 * text, and code lookups serve decoding and printing. Bad lines are logged and skipped, and a
 * missing file leaves both tables empty, so every lookup then returns null.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Словарь атрибутов RADIUS (файл dictionary.txt рядом с классом): имя, вендор, номер и тип значения.
 */
public class RadiusDictionary
{
	private static final Logger logger = Logger.getLogger( RadiusDictionary.class );

	/**
	 * Value kinds; kindOf maps a dictionary line's last field to them and returns -1 for anything
	 * else.
	 */
	public static final int STRING = 0;
	public static final int OCTETS = 1;
	public static final int INTEGER = 2;
	public static final int IPADDR = 3;

	public static class RadiusAttributeInfo
	{
		public final String name;
		/** -1 - стандартный атрибут */
		public final int vendor;
		public final int type;
		public final int kind;

		RadiusAttributeInfo( String name, int vendor, int type, int kind )
		{
			this.name = name;
			this.vendor = vendor;
			this.type = type;
			this.kind = kind;
		}
	}

	/**
	 * Both maps are filled only in the static block and only read afterwards. A repeated name or
	 * code keeps the later line.
	 */
	private static final Map<String, RadiusAttributeInfo> byName = new HashMap<String, RadiusAttributeInfo>();
	private static final Map<Long, RadiusAttributeInfo> byCode = new HashMap<Long, RadiusAttributeInfo>();

	static
	{
		InputStream in = RadiusDictionary.class.getResourceAsStream( "dictionary.txt" );
		if( in == null )
		{
			logger.error( "RADIUS dictionary not found" );
		}
		else
		{
			try
			{
				BufferedReader reader = new BufferedReader( new InputStreamReader( in, StandardCharsets.UTF_8 ) );
				String line;
				while( (line = reader.readLine()) != null )
				{
					line = line.trim();
					if( line.length() == 0 || line.startsWith( "#" ) )
					{
						continue;
					}
					String[] parts = line.split( "\\s+" );
					// A line with any number of fields other than four gets kind -1 and is skipped
					// in the same way as an unknown kind.
					int kind = parts.length == 4 ? kindOf( parts[3] ) : -1;
					if( kind < 0 )
					{
						logger.error( "Wrong dictionary line: " + line );
						continue;
					}
					RadiusAttributeInfo info;
					try
					{
						int vendor = Integer.parseInt( parts[1] );
						info = new RadiusAttributeInfo( parts[0], vendor > 0 ? vendor : -1, Integer.parseInt( parts[2] ), kind );
					}
					catch( NumberFormatException e )
					{
						logger.error( "Wrong dictionary line: " + line );
						continue;
					}
					byName.put( info.name.toLowerCase( Locale.ROOT ), info );
					byCode.put( key( info.vendor, info.type ), info );
				}
				reader.close();
			}
			catch( IOException | NumberFormatException e )
			{
				logger.error( e.getMessage(), e );
			}
		}
	}

	private static int kindOf( String kind )
	{
		switch( kind )
		{
			case "string":
				return STRING;
			case "octets":
				return OCTETS;
			case "integer":
				return INTEGER;
			case "ipaddr":
				return IPADDR;
			default:
				return -1;
		}
	}

	private static long key( int vendor, int type )
	{
		// The vendor goes into the upper bits and the type into the lower 16: vendor 9 with type 1
		// gives 589825, and standard vendor -1 with type 24 gives -65512.
		return ((long)vendor << 16) + type;
	}

	/**
	 * Описание атрибута по имени, null - нет в словаре.
	 */
	public static RadiusAttributeInfo findAttributeInfo( String name )
	{
		// Name matching ignores case and surrounding spaces.
		return name != null ? byName.get( name.trim().toLowerCase( Locale.ROOT ) ) : null;
	}

	public static RadiusAttributeInfo findAttributeInfo( int vendor, int type )
	{
		return byCode.get( key( vendor, type ) );
	}

	/**
	 * Атрибут с именем и значением в текстовом виде; null, если имени нет в словаре
	 * или значение не подходит к типу атрибута. Значение octets - текст или 0x и шестнадцатеричные цифры.
	 */
	public static RadiusAttribute newRadiusAttribute( String name, String value )
	{
		RadiusAttributeInfo info = findAttributeInfo( name );
		if( info == null || value == null )
		{
			logger.warn( "Unknown RADIUS attribute: " + name + "=" + value );
			return null;
		}
		try
		{
			switch( info.kind )
			{
				case INTEGER:
					// The value is parsed as a long and then cast, so values up to 4294967295 fit
					// as unsigned; for example, "4294967295" is stored as -1. A parse error ends
					// in the catch below and gives null.
					return new RadiusAttribute.RadiusAttributeInteger( info.vendor, info.type, (int)Long.parseLong( value.trim() ) );
				case IPADDR:
					return new RadiusAttribute.RadiusAttributeIpAddr( info.vendor, info.type, parseIp( value.trim() ) );
				case OCTETS:
					// Only a lowercase 0x prefix means hex. Anything else falls through and is
					// stored as UTF-8 text.
					if( value.startsWith( "0x" ) )
					{
						return new RadiusAttribute.RadiusAttributeString( info.vendor, info.type, parseHex( value.substring( 2 ) ) );
					}
					// иначе - как текст
				default:
					return new RadiusAttribute.RadiusAttributeString( info.vendor, info.type, value );
			}
		}
		catch( IllegalArgumentException e )
		{
			logger.warn( "Wrong value of RADIUS attribute: " + name + "=" + value );
			return null;
		}
	}

	/**
	 * Атрибут из значения, полученного в пакете.
	 */
	static RadiusAttribute newRadiusAttribute( int vendor, int type, byte[] data )
	{
		RadiusAttributeInfo info = findAttributeInfo( vendor, type );
		// Integer and address values are decoded only when exactly 4 bytes came. Any other length,
		// and any attribute unknown to the dictionary, stays as raw bytes.
		if( info != null && data.length == 4 && (info.kind == INTEGER || info.kind == IPADDR) )
		{
			int value = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
			return info.kind == INTEGER ? new RadiusAttribute.RadiusAttributeInteger( vendor, type, value )
				: new RadiusAttribute.RadiusAttributeIpAddr( vendor, type, value );
		}
		return new RadiusAttribute.RadiusAttributeString( vendor, type, data );
	}

	private static int parseIp( String value )
	{
		String[] parts = value.split( "\\." );
		if( parts.length != 4 )
		{
			throw new IllegalArgumentException( value );
		}
		int result = 0;
		for( String part : parts )
		{
			int b = Integer.parseInt( part );
			if( b < 0 || b > 255 )
			{
				throw new IllegalArgumentException( value );
			}
			result = (result << 8) | b;
		}
		return result;
	}

	private static byte[] parseHex( String hex )
	{
		// An odd length throws. Otherwise each pair of digits becomes one byte: "0aff" gives 0x0a
		// and 0xff.
		if( hex.length() % 2 != 0 )
		{
			throw new IllegalArgumentException( hex );
		}
		byte[] result = new byte[hex.length() / 2];
		for( int i = 0; i < result.length; i++ )
		{
			result[i] = (byte)Integer.parseInt( hex.substring( 2 * i, 2 * i + 2 ), 16 );
		}
		return result;
	}
}
