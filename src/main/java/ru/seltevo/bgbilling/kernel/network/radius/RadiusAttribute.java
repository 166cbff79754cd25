/*
 * Holds one RADIUS attribute value in one of three forms: raw bytes, a 32-bit integer, or an IPv4
 * address kept as such an integer. getData gives the bytes as they go into a packet. toString
 * gives the text used in logs and as the processor's State key, and for byte values that the
 * dictionary does not mark as string it falls back to hex. The value does not change after
 * construction, so clones and sets can share these objects.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.nio.charset.StandardCharsets;

/**
 * Атрибут RADIUS. Вендор -1 - стандартный атрибут, иначе атрибут внутри Vendor-Specific (26).
 * Значение не меняется после создания.
 */
public abstract class RadiusAttribute
	implements Cloneable
{
	protected final int vendor;
	protected final int type;

	protected RadiusAttribute( int vendor, int type )
	{
		this.vendor = vendor;
		this.type = type;
	}

	public int getVendor()
	{
		return vendor;
	}

	/**
	 * Значение так, как оно передается в пакете.
	 */
	public abstract byte[] getData();

	@Override
	public RadiusAttribute clone()
	{
		try
		{
			return (RadiusAttribute)super.clone();
		}
		catch( CloneNotSupportedException e )
		{
			throw new IllegalStateException( e );
		}
	}

	/**
	 * Текстовое значение или байты (0x...) для атрибутов типа octets и неизвестных словарю.
	 */
	public static class RadiusAttributeString
		extends RadiusAttribute
	{
		private final byte[] data;

		public RadiusAttributeString( int vendor, int type, String value )
		{
			super( vendor, type );
			// Text is stored as UTF-8 bytes.
			this.data = value.getBytes( StandardCharsets.UTF_8 );
		}

		public RadiusAttributeString( int vendor, int type, byte[] data )
		{
			super( vendor, type );
			// Keeps the given array itself rather than a copy, so callers must not change it
			// afterwards.
			this.data = data;
		}

		public String getValue()
		{
			return new String( data, StandardCharsets.UTF_8 );
		}

		@Override
		public byte[] getData()
		{
			// Returns a copy so that callers cannot change the stored value.
			return data.clone();
		}

		@Override
		public RadiusAttributeString clone()
		{
			return (RadiusAttributeString)super.clone();
		}

		@Override
		public String toString()
		{
			RadiusDictionary.RadiusAttributeInfo info = RadiusDictionary.findAttributeInfo( vendor, type );
			if( info != null && info.kind == RadiusDictionary.STRING )
			{
				return getValue();
			}
			StringBuilder sb = new StringBuilder( "0x" );
			for( byte b : data )
			{
				// Writes two lowercase hex digits per byte, and the masking handles negative
				// bytes: byte 0xAB (-85) gives the digits a and b.
				sb.append( Character.forDigit( (b >> 4) & 0xf, 16 ) ).append( Character.forDigit( b & 0xf, 16 ) );
			}
			return sb.toString();
		}
	}

	/**
	 * 32-битное целое без знака (в int).
	 */
	public static class RadiusAttributeInteger
		extends RadiusAttribute
	{
		private final int value;

		public RadiusAttributeInteger( int vendor, int type, int value )
		{
			super( vendor, type );
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}

		@Override
		public byte[] getData()
		{
			// Big-endian: the value 0x01020304 gives the bytes 1, 2, 3, 4.
			return new byte[] { (byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value };
		}

		@Override
		public String toString()
		{
			// Printed as unsigned, so the value -1 shows as 4294967295.
			return Integer.toUnsignedString( value );
		}
	}

	/**
	 * Адрес IPv4, значение - 32 бита адреса.
	 */
	public static class RadiusAttributeIpAddr
		extends RadiusAttributeInteger
	{
		public RadiusAttributeIpAddr( int vendor, int type, int value )
		{
			super( vendor, type, value );
		}

		@Override
		public String toString()
		{
			int value = getValue();
			// Highest byte first: 0x01020304 prints as 1.2.3.4.
			return ((value >> 24) & 0xff) + "." + ((value >> 16) & 0xff) + "." + ((value >> 8) & 0xff) + "." + (value & 0xff);
		}
	}
}
