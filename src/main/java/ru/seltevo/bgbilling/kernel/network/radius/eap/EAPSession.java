/*
 * Runs the EAP MD5-Challenge exchange over RADIUS Access-Request packets. The first authenticate
 * call, on a Response/Identity, draws a random 16-byte challenge, keeps it in this session and
 * adds an EAP-Request/MD5-Challenge to the response. The next call reaches the session that issued
 * the challenge through the State passed as previous. It then checks the client's MD5 over
 * identifier, password and that challenge. complete adds EAP-Success or EAP-Failure carrying the
 * last client identifier.
 */
package ru.seltevo.bgbilling.kernel.network.radius.eap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;

/**
 * Авторизация по EAP (RFC 3748, RFC 3579) методом MD5-Challenge: на EAP-Response/Identity
 * отвечает вызовом в Access-Challenge, на EAP-Response/MD5-Challenge проверяет пароль.
 */
public class EAPSession<N, P>
	extends RadiusSession<N, P>
{
	private static final Logger logger = Logger.getLogger( EAPSession.class );

	/** пароль верен */
	public static final int SUCCESS = 0;
	/** пароль неверен или обмен не удался */
	public static final int FAILURE = 1;
	/** отправлен вызов, ждем ответа */
	public static final int CHALLENGE = 2;

	private static final int EAP_REQUEST = 1;
	private static final int EAP_RESPONSE = 2;
	private static final int EAP_SUCCESS = 3;
	private static final int EAP_FAILURE = 4;
	private static final int TYPE_IDENTITY = 1;
	private static final int TYPE_MD5 = 4;

	private static final SecureRandom random = new SecureRandom();

	/**
	 * Set only when this session issues a challenge; the next step reads it from this earlier
	 * session.
	 */
	private byte[] challenge;
	// идентификатор EAP последнего ответа клиента
	private int identifier;

	public EAPSession( String userName, RadiusAttribute.RadiusAttributeString userNameAttribute, P sessionParams )
	{
		super( null, userName, userNameAttribute, sessionParams );
	}

	/**
	 * Очередной шаг обмена; previous - State предыдущего шага (null в начале обмена).
	 */
	public int authenticate( RadiusPacket request, RadiusPacket response, String password, RadiusSession.State previous )
	{
		// EAP-Message may be split over several attributes, so they are joined in order before
		// parsing.
		byte[] eap = eapMessage( request );
		// Needs a code, an identifier, two length bytes and a type; the declared length may not
		// exceed the bytes received.
		if( eap.length < 5 || (eap[0] & 0xff) != EAP_RESPONSE || (((eap[2] & 0xff) << 8) | (eap[3] & 0xff)) > eap.length )
		{
			logger.warn( "Wrong EAP message" );
			return FAILURE;
		}
		identifier = eap[1] & 0xff;
		int type = eap[4] & 0xff;

		if( type == TYPE_IDENTITY )
		{
			challenge = new byte[16];
			random.nextBytes( challenge );
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write( EAP_REQUEST );
			// The request identifier is the client's plus one; write keeps only the low byte, so
			// 255 becomes 0, matching the (identifier + 1) & 0xff check in the next step. Length
			// 22 is the 4-byte header plus the type byte, the value-size byte and 16 challenge
			// bytes.
			out.write( identifier + 1 );
			out.write( 0 );
			out.write( 22 );
			out.write( TYPE_MD5 );
			out.write( 16 );
			out.write( challenge, 0, 16 );
			response.addAttribute( new RadiusAttribute.RadiusAttributeString( -1, 79, out.toByteArray() ) );
			return CHALLENGE;
		}

		// The value-size byte must be 16, and the previous step must have been an EAPSession,
		// since only that holds the challenge.
		if( type == TYPE_MD5 && eap.length >= 22 && eap[5] == 16 && previous != null && previous.session instanceof EAPSession )
		{
			EAPSession<?, ?> first = (EAPSession<?, ?>)previous.session;
			// The client answers with the identifier of our request, that is the identifier it
			// sent with Identity plus one.
			if( first.challenge != null && ((first.identifier + 1) & 0xff) == identifier && password != null )
			{
				try
				{
					MessageDigest md5 = MessageDigest.getInstance( "MD5" );
					md5.update( (byte)identifier );
					md5.update( password.getBytes( StandardCharsets.UTF_8 ) );
					md5.update( first.challenge );
					return MessageDigest.isEqual( md5.digest(), Arrays.copyOfRange( eap, 6, 22 ) ) ? SUCCESS : FAILURE;
				}
				catch( NoSuchAlgorithmException e )
				{
					throw new IllegalStateException( e );
				}
			}
		}

		logger.info( "EAP type " + type + " is not supported or out of sequence" );
		return FAILURE;
	}

	/**
	 * Завершение обмена: EAP-Success или EAP-Failure в ответ.
	 */
	public void complete( RadiusPacket response, boolean success )
	{
		byte[] eap = { (byte)(success ? EAP_SUCCESS : EAP_FAILURE), (byte)identifier, 0, 4 };
		response.setAttribute( new RadiusAttribute.RadiusAttributeString( -1, 79, eap ) );
	}

	private static byte[] eapMessage( RadiusPacket request )
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<RadiusAttribute> list = request.getAttributes( -1, 79 );
		if( list != null )
		{
			for( RadiusAttribute attribute : list )
			{
				byte[] data = attribute.getData();
				out.write( data, 0, data.length );
			}
		}
		return out.toByteArray();
	}
}
