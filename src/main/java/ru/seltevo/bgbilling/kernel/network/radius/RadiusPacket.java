/*
 * Builds, parses and signs RADIUS datagrams on top of an attribute set. decode turns received
 * bytes into a packet, keeps a copy of them in data and splits vendor-specific attributes into
 * per-vendor entries. verifyRequest, verifyResponse, getUserPassword and checkChapPassword then
 * read that copy or the stored authenticator together with the shared secret. For sending,
 * encodeRequest or encodeResponse call encode, which lays out the header and attributes and fills
 * in the length and Message-Authenticator; they then patch the MD5 authenticator into bytes 4-19.
 * Options carry extra per-packet values alongside the attributes and appear in toString.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Пакет RADIUS (RFC 2865, 2866, 5176): заголовок, атрибуты и их запись в датаграмму.
 * Атрибут Message-Authenticator (80) записывается первым и вычисляется при записи (RFC 3579, 5176).
 */
public class RadiusPacket
	extends RadiusAttributeSet
{
	public static final int ACCESS_REQUEST = 1;
	public static final int ACCESS_ACCEPT = 2;
	public static final int ACCESS_REJECT = 3;
	public static final int ACCOUNTING_REQUEST = 4;
	public static final int ACCOUNTING_RESPONSE = 5;
	public static final int ACCESS_CHALLENGE = 11;
	public static final int DISCONNECT_REQUEST = 40;
	public static final int DISCONNECT_ACK = 41;
	public static final int DISCONNECT_NAK = 42;
	public static final int COA_REQUEST = 43;
	public static final int COA_ACK = 44;
	public static final int COA_NAK = 45;

	/**
	 * Upper bound on a whole datagram, checked both on the decoded header length and after
	 * encoding.
	 */
	public static final int MAX_LENGTH = 4096;

	/**
	 * Code, identifier, two length bytes and the 16-byte authenticator; attributes start at this
	 * offset.
	 */
	private static final int HEADER_LENGTH = 20;
	private static final int VENDOR_SPECIFIC = 26;
	private static final int MESSAGE_AUTHENTICATOR = 80;

	/**
	 * Значение, которое пакет несет помимо атрибутов (задается при обработке, например скриптом).
	 */
	public static class RadiusPacketOption<T>
	{
		private final String name;

		public RadiusPacketOption( String name )
		{
			this.name = name;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	private int code;
	private final int identifier;
	/**
	 * Zeros until decode copies bytes 4-19 into it or an encode method stores the computed MD5;
	 * getUserPassword and checkChapPassword use it as the request authenticator.
	 */
	private byte[] authenticator = new byte[16];
	// принятая датаграмма - для проверки подписей
	private byte[] data;

	/**
	 * ConcurrentHashMap rejects null values, which is why setOption removes the key for null
	 * instead of storing it.
	 */
	private final Map<RadiusPacketOption<?>, Object> options = new ConcurrentHashMap<RadiusPacketOption<?>, Object>();

	public RadiusPacket( int code, int identifier )
	{
		this.code = code;
		// Masking keeps the value in 0-255 whatever the sign; decode passes a signed byte, so 0xFF
		// arrives as -1 and is stored as 255.
		this.identifier = identifier & 0xff;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode( int code )
	{
		this.code = code;
	}

	public int getIdentifier()
	{
		return identifier;
	}

	public byte[] getAuthenticator()
	{
		// A copy, so callers cannot alter the value that is later fed into MD5 and HMAC.
		return authenticator.clone();
	}

	@SuppressWarnings("unchecked")
	public <T> T getOption( RadiusPacketOption<T> option )
	{
		return (T)options.get( option );
	}

	public <T> void setOption( RadiusPacketOption<T> option, T value )
	{
		if( value == null )
		{
			options.remove( option );
		}
		else
		{
			options.put( option, value );
		}
	}

	/**
	 * Разбор датаграммы. Байты после длины, указанной в заголовке, отбрасываются.
	 */
	public static RadiusPacket decode( byte[] buf, int offset, int length )
		throws IOException
	{
		if( length < HEADER_LENGTH )
		{
			throw new IOException( "Packet is too short: " + length );
		}
		// Big-endian length from bytes 2-3, e.g. 0x01 0x2C gives 300; it must cover the header,
		// fit in the received bytes and not exceed MAX_LENGTH.
		int packetLength = ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
		if( packetLength < HEADER_LENGTH || packetLength > length || packetLength > MAX_LENGTH )
		{
			throw new IOException( "Wrong packet length: " + packetLength + " (received " + length + ")" );
		}

		RadiusPacket packet = new RadiusPacket( buf[offset] & 0xff, buf[offset + 1] );
		// Only the declared length is kept, and this exact copy is what the verify methods hash
		// again later.
		byte[] data = Arrays.copyOfRange( buf, offset, offset + packetLength );
		packet.data = data;
		packet.authenticator = Arrays.copyOfRange( data, 4, HEADER_LENGTH );

		int pos = HEADER_LENGTH;
		while( pos < packetLength )
		{
			// Each attribute is a type byte, a length byte that counts these two bytes, and then
			// the value. A length under 2 would stall the loop, and one running past the end would
			// read beyond the packet.
			if( pos + 2 > packetLength )
			{
				throw new IOException( "Truncated attribute at " + pos );
			}
			int type = data[pos] & 0xff;
			int attrLength = data[pos + 1] & 0xff;
			if( attrLength < 2 || pos + attrLength > packetLength )
			{
				throw new IOException( "Wrong length " + attrLength + " of attribute " + type );
			}
			// Vendor-specific attributes that parse cleanly become vendor entries; otherwise the
			// attribute is stored raw with vendor -1, like any standard one.
			if( type != VENDOR_SPECIFIC || !packet.decodeVendorSpecific( data, pos + 2, attrLength - 2 ) )
			{
				packet.attributes.add( RadiusDictionary.newRadiusAttribute( -1, type, Arrays.copyOfRange( data, pos + 2, pos + attrLength ) ) );
			}
			pos += attrLength;
		}
		return packet;
	}

	/**
	 * Атрибуты вендора в формате RFC 2865 (номер и длина по байту); false - формат иной,
	 * тогда атрибут 26 остается как есть.
	 */
	private boolean decodeVendorSpecific( byte[] data, int offset, int length )
	{
		// Four bytes of vendor id plus at least one two-byte sub-attribute header.
		if( length < 6 )
		{
			return false;
		}
		int vendor = ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
		int end = offset + length;
		// The first pass only validates every sub-attribute, so a malformed one returns false
		// before anything is added.
		for( int pos = offset + 4; pos < end; pos += data[pos + 1] & 0xff )
		{
			if( pos + 2 > end || (data[pos + 1] & 0xff) < 2 || pos + (data[pos + 1] & 0xff) > end )
			{
				return false;
			}
		}
		for( int pos = offset + 4; pos < end; pos += data[pos + 1] & 0xff )
		{
			attributes.add( RadiusDictionary.newRadiusAttribute( vendor, data[pos] & 0xff, Arrays.copyOfRange( data, pos + 2, pos + (data[pos + 1] & 0xff) ) ) );
		}
		return true;
	}

	/**
	 * Запись запроса Accounting-Request, Disconnect-Request или CoA-Request: аутентификатор
	 * запроса - MD5 от пакета с нулевым аутентификатором и секрета.
	 */
	public byte[] encodeRequest( byte[] secret )
	{
		if( code == ACCESS_REQUEST )
		{
			throw new UnsupportedOperationException( "Access-Request is not sent" );
		}
		// The packet is first laid out with a zero authenticator, and any Message-Authenticator is
		// computed over that. MD5 over those bytes and the secret then replaces bytes 4-19, so the
		// HMAC has to be done before the MD5.
		byte[] result = encode( new byte[16], secret );
		authenticator = md5( result, secret );
		System.arraycopy( authenticator, 0, result, 4, 16 );
		return result;
	}

	/**
	 * Запись ответа на запрос request: аутентификатор ответа - MD5 от пакета с аутентификатором запроса и секрета.
	 */
	public byte[] encodeResponse( byte[] secret, RadiusPacket request )
	{
		// Same order as encodeRequest, but the request's authenticator sits in the field while
		// hashing, so request must be the decoded packet that this one answers.
		byte[] result = encode( request.authenticator, secret );
		authenticator = md5( result, secret );
		System.arraycopy( authenticator, 0, result, 4, 16 );
		return result;
	}

	private byte[] encode( byte[] auth, byte[] secret )
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream( 256 );
		out.write( code );
		out.write( identifier );
		// Length placeholder, filled in once the size is known.
		out.write( 0 );
		out.write( 0 );
		out.write( auth, 0, 16 );

		// Any number of standard type-80 attributes yields a single Message-Authenticator, placed
		// right after the header with a zero value, so its value always lands at offset 22.
		boolean messageAuthenticator = false;
		for( RadiusAttribute attribute : attributes )
		{
			if( attribute.vendor < 0 && attribute.type == MESSAGE_AUTHENTICATOR )
			{
				messageAuthenticator = true;
			}
		}
		if( messageAuthenticator )
		{
			out.write( MESSAGE_AUTHENTICATOR );
			out.write( 18 );
			out.write( new byte[16], 0, 16 );
		}
		for( RadiusAttribute attribute : attributes )
		{
			if( attribute.vendor < 0 && attribute.type == MESSAGE_AUTHENTICATOR )
			{
				continue;
			}
			byte[] value = attribute.getData();
			// длинное значение (EAP-Message) делится на несколько атрибутов
			int pos = 0;
			// do-while writes at least one attribute even for an empty value. Long values are cut
			// into chunks of 253 bytes per standard attribute and 247 per vendor one, so a
			// 600-byte value becomes 253+253+94 or 247+247+106.
			do
			{
				if( attribute.vendor < 0 )
				{
					int len = Math.min( value.length - pos, 253 );
					out.write( attribute.type );
					out.write( len + 2 );
					out.write( value, pos, len );
					pos += len;
				}
				else
				{
					int len = Math.min( value.length - pos, 247 );
					out.write( VENDOR_SPECIFIC );
					out.write( len + 8 );
					// write(int) keeps only the low eight bits, so these four calls emit the
					// vendor id big-endian.
					out.write( attribute.vendor >> 24 );
					out.write( attribute.vendor >> 16 );
					out.write( attribute.vendor >> 8 );
					out.write( attribute.vendor );
					out.write( attribute.type );
					out.write( len + 2 );
					out.write( value, pos, len );
					pos += len;
				}
			}
			while( pos < value.length );
		}

		byte[] result = out.toByteArray();
		if( result.length > MAX_LENGTH )
		{
			throw new IllegalStateException( "Packet is too long: " + result.length );
		}
		result[2] = (byte)(result.length >> 8);
		result[3] = (byte)result.length;
		// The HMAC covers the finished packet with its real length and the zero value still in
		// place, and the result is copied over those zeros.
		if( messageAuthenticator )
		{
			System.arraycopy( hmacMd5( secret, result ), 0, result, HEADER_LENGTH + 2, 16 );
		}
		return result;
	}

	/**
	 * Проверка принятого запроса: у Access-Request - Message-Authenticator (обязателен при EAP-Message),
	 * у остальных - аутентификатор запроса и Message-Authenticator, если он есть.
	 */
	public boolean verifyRequest( byte[] secret )
	{
		if( data == null )
		{
			return false;
		}
		// An Access-Request authenticator is not a digest of the packet, so only
		// Message-Authenticator can be checked; without it, the request passes only if it carries
		// no EAP-Message (79).
		if( code == ACCESS_REQUEST )
		{
			if( getAttribute( -1, MESSAGE_AUTHENTICATOR ) == null )
			{
				return getAttribute( -1, 79 ) == null;
			}
			return checkMessageAuthenticator( secret, authenticator );
		}
		// For other requests, MD5 of the received bytes with the authenticator field zeroed, plus
		// the secret, must equal the received authenticator; Message-Authenticator is then checked
		// over a zeroed field too.
		byte[] copy = data.clone();
		Arrays.fill( copy, 4, HEADER_LENGTH, (byte)0 );
		if( !MessageDigest.isEqual( md5( copy, secret ), authenticator ) )
		{
			return false;
		}
		return getAttribute( -1, MESSAGE_AUTHENTICATOR ) == null || checkMessageAuthenticator( secret, new byte[16] );
	}

	/**
	 * Проверка принятого ответа на запрос с аутентификатором requestAuthenticator.
	 */
	public boolean verifyResponse( byte[] secret, byte[] requestAuthenticator )
	{
		if( data == null )
		{
			return false;
		}
		byte[] copy = data.clone();
		// The hash is taken with the caller's request authenticator in place of the received one.
		System.arraycopy( requestAuthenticator, 0, copy, 4, 16 );
		if( !MessageDigest.isEqual( md5( copy, secret ), authenticator ) )
		{
			return false;
		}
		return getAttribute( -1, MESSAGE_AUTHENTICATOR ) == null || checkMessageAuthenticator( secret, requestAuthenticator );
	}

	/**
	 * HMAC-MD5 от пакета, в котором поле аутентификатора - auth, а значение Message-Authenticator - нули.
	 */
	private boolean checkMessageAuthenticator( byte[] secret, byte[] auth )
	{
		byte[] copy = data.clone();
		System.arraycopy( auth, 0, copy, 4, 16 );
		byte[] received = null;
		// Walks the attribute headers of the copy; decode already rejected lengths below 2, so
		// each step advances. Every type-80 attribute of length 18 is zeroed, and the last one
		// found is the value compared.
		for( int pos = HEADER_LENGTH; pos + 2 <= copy.length; pos += copy[pos + 1] & 0xff )
		{
			if( (copy[pos] & 0xff) == MESSAGE_AUTHENTICATOR && (copy[pos + 1] & 0xff) == 18 )
			{
				received = Arrays.copyOfRange( copy, pos + 2, pos + 18 );
				Arrays.fill( copy, pos + 2, pos + 18, (byte)0 );
			}
		}
		return received != null && MessageDigest.isEqual( hmacMd5( secret, copy ), received );
	}

	/**
	 * Пароль из User-Password (RFC 2865, 5.2), null - атрибута нет или длина не кратна 16.
	 */
	public String getUserPassword( byte[] secret )
	{
		RadiusAttribute attribute = getAttribute( -1, 2 );
		if( attribute == null )
		{
			return null;
		}
		byte[] hidden = attribute.getData();
		if( hidden.length == 0 || hidden.length % 16 != 0 )
		{
			return null;
		}
		// Each 16-byte block is XORed with MD5(secret + previous), where previous is the
		// authenticator for the first block and the prior hidden block after that; for 32 bytes,
		// block two uses MD5(secret + hidden[0..15]).
		MessageDigest md5 = newMd5();
		byte[] result = new byte[hidden.length];
		byte[] previous = authenticator;
		for( int i = 0; i < hidden.length; i += 16 )
		{
			md5.update( secret );
			md5.update( previous );
			byte[] b = md5.digest();
			for( int j = 0; j < 16; j++ )
			{
				result[i + j] = (byte)(hidden[i + j] ^ b[j]);
			}
			previous = Arrays.copyOfRange( hidden, i, i + 16 );
		}
		int length = result.length;
		// Trailing zero bytes are padding up to a multiple of 16 and are dropped before decoding
		// as UTF-8.
		while( length > 0 && result[length - 1] == 0 )
		{
			length--;
		}
		return new String( result, 0, length, StandardCharsets.UTF_8 );
	}

	/**
	 * Проверка CHAP-Password (RFC 1994, RFC 2865 5.3): MD5(идентификатор CHAP, пароль, вызов),
	 * вызов - CHAP-Challenge или аутентификатор запроса.
	 */
	public boolean checkChapPassword( String password )
	{
		RadiusAttribute chap = getAttribute( -1, 3 );
		if( chap == null || password == null )
		{
			return false;
		}
		byte[] value = chap.getData();
		// One byte of CHAP identifier followed by the 16-byte response.
		if( value.length != 17 )
		{
			return false;
		}
		RadiusAttribute challenge = getAttribute( -1, 60 );
		MessageDigest md5 = newMd5();
		md5.update( value[0] );
		md5.update( password.getBytes( StandardCharsets.UTF_8 ) );
		md5.update( challenge != null ? challenge.getData() : authenticator );
		return MessageDigest.isEqual( md5.digest(), Arrays.copyOfRange( value, 1, 17 ) );
	}

	private static MessageDigest newMd5()
	{
		try
		{
			return MessageDigest.getInstance( "MD5" );
		}
		catch( NoSuchAlgorithmException e )
		{
			throw new IllegalStateException( e );
		}
	}

	private static byte[] md5( byte[] packet, byte[] secret )
	{
		MessageDigest md5 = newMd5();
		md5.update( packet );
		md5.update( secret );
		return md5.digest();
	}

	private static byte[] hmacMd5( byte[] secret, byte[] packet )
	{
		try
		{
			Mac mac = Mac.getInstance( "HmacMD5" );
			// SecretKeySpec throws on an empty key array, hence the one-byte substitute when the
			// secret is empty.
			mac.init( new SecretKeySpec( secret.length > 0 ? secret : new byte[1], "HmacMD5" ) );
			return mac.doFinal( packet );
		}
		catch( GeneralSecurityException e )
		{
			throw new IllegalStateException( e );
		}
	}

	private static String codeName( int code )
	{
		switch( code )
		{
			case ACCESS_REQUEST:
				return "Access-Request";
			case ACCESS_ACCEPT:
				return "Access-Accept";
			case ACCESS_REJECT:
				return "Access-Reject";
			case ACCOUNTING_REQUEST:
				return "Accounting-Request";
			case ACCOUNTING_RESPONSE:
				return "Accounting-Response";
			case ACCESS_CHALLENGE:
				return "Access-Challenge";
			case DISCONNECT_REQUEST:
				return "Disconnect-Request";
			case DISCONNECT_ACK:
				return "Disconnect-ACK";
			case DISCONNECT_NAK:
				return "Disconnect-NAK";
			case COA_REQUEST:
				return "CoA-Request";
			case COA_ACK:
				return "CoA-ACK";
			case COA_NAK:
				return "CoA-NAK";
			default:
				// Unknown codes print as Code-<n>, e.g. Code-12.
				return "Code-" + code;
		}
	}

	@Override
	public String toString()
	{
		// This text is what RadiusUtils stores in the packet column of the log.
		StringBuilder sb = new StringBuilder( codeName( code ) );
		sb.append( " id=" ).append( identifier );
		for( Map.Entry<RadiusPacketOption<?>, Object> e : options.entrySet() )
		{
			sb.append( "; " ).append( e.getKey() ).append( '=' ).append( e.getValue() );
		}
		sb.append( super.toString() );
		return sb.toString();
	}
}
