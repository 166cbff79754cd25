/*
 * Represents one session held on a NAS and sends RFC 5176 Disconnect-Request and CoA-Request
 * packets for it over UDP. Request handling calls setSessionAttributes to record the attributes
 * that identify the session. newRequest copies those attributes into each outgoing packet and
 * fills in NAS-Port and NAS-IP-Address when they are absent. kill sets the kill flag and sends on
 * a shared daemon pool, only logging the result. modify sends on the caller's thread and throws on
 * NAK or timeout. Status, kill and the attribute set are volatile, so the request, disconnect and
 * caller threads see each other's writes.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import seltevo.billing.server.radius.RadiusSetup;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;

/**
 * Соединение (сессия) на NAS. Разрыв и изменение сессии - запросами Disconnect-Request и
 * CoA-Request (RFC 5176) на адрес NAS, порт radius.coa.port (3799) из настроек NAS.
 */
public class NasConnection<S>
{
	private static final Logger logger = Logger.getLogger( NasConnection.class );

	public static enum Status
	{
		/**
		 * setStatus stores any value, and this class checks no order between these states.
		 */
		waiting, working, suspended, stopped
	}

	// атрибуты запросов, по которым NAS находит сессию (RFC 5176, 3)
	private static final int[] SESSION_ATTRIBUTES = { 1, 4, 5, 8, 32, 44 };

	/**
	 * Shared by all connections; each request identifier is nextInt(256), so it falls in 0..255,
	 * the range of a one-octet RADIUS identifier.
	 */
	private static final SecureRandom random = new SecureRandom();

	// разрывы отправляются в фоне, чтобы вызывающий не ждал ответа NAS
	private static final ExecutorService disconnectExecutor = Executors.newCachedThreadPool( r -> {
		// Daemon threads do not keep the JVM alive at shutdown, so a NAS that never answers cannot
		// block exit; the cached pool creates threads on demand and reuses idle ones.
		Thread thread = new Thread( r, "disconnect" );
		thread.setDaemon( true );
		return thread;
	} );

	protected final S session;
	protected final RadiusSetup setup;
	protected final NasList<? extends NasConnection<?>, ? extends Nas<? extends NasConnection<?>, ?, ?>> nasList;
	/**
	 * Only the id is kept, and getNas looks it up each time, so after NasList.load the connection
	 * reaches the newly built NAS object.
	 */
	protected final int nasId;

	private volatile Status status = Status.waiting;
	/**
	 * Set to true by kill and never reset here.
	 */
	private volatile boolean kill = false;
	/**
	 * Replaced as a whole and never changed after assignment, so newRequest sees either the old
	 * set or the new one, never a half-built set.
	 */
	private volatile RadiusAttributeSet sessionAttributes = null;

	public NasConnection( S session, RadiusSetup setup, NasList<? extends NasConnection<?>, ? extends Nas<? extends NasConnection<?>, ?, ?>> nasList,
						  int nasId )
	{
		this.session = session;
		this.setup = setup;
		this.nasList = nasList;
		this.nasId = nasId;
	}

	public S getSession()
	{
		return session;
	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus( Status status )
	{
		this.status = status;
	}

	@SuppressWarnings("unchecked")
	public <N extends Nas<?, ?, ?>> N getNas()
	{
		// The unchecked cast lets the caller pick N, so a wrong choice fails at the caller's
		// assignment; the result is null once the id has left the list.
		return (N)nasList.get( nasId );
	}

	/**
	 * Был ли отправлен разрыв соединения.
	 */
	public boolean isKill()
	{
		return kill;
	}

	/**
	 * Запоминает из запроса NAS (и ответа на него) атрибуты, определяющие сессию (User-Name, NAS-IP-Address,
	 * NAS-Port, Framed-IP-Address, NAS-Identifier, Acct-Session-Id) - для запросов разрыва и изменения.
	 * Атрибуты, которых в запросе нет, остаются от прежних запросов.
	 */
	public void setSessionAttributes( RadiusPacket request, RadiusPacket response )
	{
		// Read once, so a concurrent call cannot swap the fallback set in the middle of the loop.
		RadiusAttributeSet old = sessionAttributes;
		RadiusAttributeSet set = new RadiusAttributeSet();
		for( int type : SESSION_ATTRIBUTES )
		{
			// The request wins over the response, and the response wins over the old set; for
			// example, a request without Framed-IP-Address keeps the one from the response, or
			// else the earlier one.
			RadiusAttribute attribute = request.getAttribute( -1, type );
			if( attribute == null && response != null )
			{
				attribute = response.getAttribute( -1, type );
			}
			if( attribute == null && old != null )
			{
				attribute = old.getAttribute( -1, type );
			}
			if( attribute != null )
			{
				set.addAttribute( attribute );
			}
		}
		sessionAttributes = set;
	}

	/**
	 * Разрыв соединения: Disconnect-Request на NAS; ответ NAS пишется в лог.
	 */
	public void kill( final Nas<?, ?, ?> nas )
	{
		// The flag is set even when nas is null, so isKill reports true although no packet was
		// sent.
		kill = true;
		if( nas == null )
		{
			return;
		}
		// Built on the caller's thread, so the packet holds the session attributes current at the
		// time of the call, not those present when the pool runs it.
		final RadiusPacket request = newRequest( RadiusPacket.DISCONNECT_REQUEST, nas );
		disconnectExecutor.execute( () -> {
			try
			{
				RadiusPacket answer = send( nas, request );
				if( answer.getCode() == RadiusPacket.DISCONNECT_ACK )
				{
					logger.info( "Disconnect-ACK from " + nas + ": " + request );
				}
				else
				{
					// send returns only codes one or two above the request code, so anything other
					// than ACK here is a NAK; the Error-Cause value defaults to 0 when the NAK has
					// none.
					logger.warn( "Disconnect-NAK from " + nas + ", Error-Cause=" + answer.getIntAttribute( -1, 101, 0 ) + ": " + request );
				}
			}
			catch( IOException e )
			{
				logger.error( "Disconnect-Request to " + nas + " failed: " + e.getMessage() + ": " + request );
			}
		} );
	}

	/**
	 * Изменение атрибутов сессии: CoA-Request на NAS. CoA-NAK и отсутствие ответа - IOException.
	 */
	public void modify( Nas<?, ?, ?> nas, RadiusAttributeSet attributes )
		throws IOException
	{
		// Blocks for up to (retries + 1) × timeout seconds; with the defaults that is 3 × 3 = 9 s.
		RadiusPacket request = newRequest( RadiusPacket.COA_REQUEST, nas );
		request.addAttributes( attributes );
		RadiusPacket answer = send( nas, request );
		if( answer.getCode() != RadiusPacket.COA_ACK )
		{
			throw new IOException( "CoA-NAK from " + nas + ", Error-Cause=" + answer.getIntAttribute( -1, 101, 0 ) );
		}
	}

	/**
	 * Добавляет в ответ наборы атрибутов attrSetIds, личные атрибуты и атрибут ограничения limitAttribute (по имени).
	 */
	public void addRadiusAttributes( RadiusPacket response, Set<Integer> attrSetIds, String limitAttribute, String limitValue )
	{
		// null when the NAS was removed by a reload; the response then gets only personal and
		// limit attributes.
		Nas<?, ?, ?> nas = getNas();
		if( nas != null )
		{
			response.addAttributes( RadiusAttributeSet.newRadiusAttributeSet( nas.attributeSetMap, attrSetIds ) );
		}
		addPersonalRadiusAttributes( response );
		if( limitAttribute != null )
		{
			RadiusAttribute attribute = RadiusDictionary.newRadiusAttribute( limitAttribute, limitValue );
			// Skipped when the dictionary gives null for this name and value.
			if( attribute != null )
			{
				response.setAttribute( attribute );
			}
		}
	}

	/**
	 * Атрибуты, свои для пользователя соединения.
	 */
	protected void addPersonalRadiusAttributes( RadiusAttributeSet response )
	{
	}

	private RadiusPacket newRequest( int code, Nas<?, ?, ?> nas )
	{
		// send accepts only an answer that carries this same identifier.
		RadiusPacket request = new RadiusPacket( code, random.nextInt( 256 ) );
		RadiusAttributeSet set = sessionAttributes;
		if( set != null )
		{
			request.addAttributes( set );
		}
		// No NAS-Port (5) is present, so the port is recovered from the key under which this
		// connection is stored in the NAS map.
		if( request.getAttribute( -1, 5 ) == null )
		{
			// соединение без запросов NAS (восстановлено после запуска): порт - ключ в списке соединений NAS
			for( Map.Entry<String, ? extends NasConnection<?>> e : nas.connections.entrySet() )
			{
				if( e.getValue() == this )
				{
					// The key must be a decimal number, or NumberFormatException is thrown; the
					// cast keeps the low 32 bits, so "4294967295" becomes -1. There is no break,
					// so each key mapped to this connection adds one attribute.
					request.addAttribute( new RadiusAttribute.RadiusAttributeInteger( -1, 5, (int)Long.parseLong( e.getKey() ) ) );
				}
			}
		}
		// Added only when neither NAS-IP-Address (4) nor NAS-Identifier (32) is present and the
		// address is IPv4 (4 bytes).
		if( request.getAttribute( -1, 4 ) == null && request.getAttribute( -1, 32 ) == null && nas.nasIPAddress.getAddress().length == 4 )
		{
			byte[] ip = nas.nasIPAddress.getAddress();
			request.addAttribute( new RadiusAttribute.RadiusAttributeIpAddr( -1, 4,
				((ip[0] & 0xff) << 24) | ((ip[1] & 0xff) << 16) | ((ip[2] & 0xff) << 8) | (ip[3] & 0xff) ) );
		}
		return request;
	}

	/**
	 * Отправка запроса на NAS и ожидание ответа с тем же идентификатором и верной подписью:
	 * radius.coa.timeout секунд (3), повторов radius.coa.retries (2).
	 */
	private static RadiusPacket send( Nas<?, ?, ?> nas, RadiusPacket request )
		throws IOException
	{
		int port = nas.conf.getInt( "radius.coa.port", 3799 );
		int timeout = nas.conf.getInt( "radius.coa.timeout", 3 );
		int retries = nas.conf.getInt( "radius.coa.retries", 2 );

		// Encoded once, so every retry resends identical bytes with the same identifier and
		// authenticator, and an answer to any earlier attempt still matches.
		byte[] data = request.encodeRequest( nas.secret );
		InetAddress address = nas.nasIPAddress;

		// Each call opens its own socket on an ephemeral port, so concurrent requests do not
		// receive each other's answers.
		DatagramSocket socket = new DatagramSocket();
		try
		{
			socket.setSoTimeout( timeout * 1000 );
			byte[] buf = new byte[RadiusPacket.MAX_LENGTH];
			// retries + 1 sends in total; with the defaults that is 3.
			for( int attempt = 0; attempt <= retries; attempt++ )
			{
				socket.send( new DatagramPacket( data, data.length, address, port ) );
				// This deadline is per attempt and limits how long stray packets can keep the loop
				// waiting.
				long end = System.currentTimeMillis() + timeout * 1000L;
				try
				{
					while( true )
					{
						DatagramPacket in = new DatagramPacket( buf, buf.length );
						// Blocks until the socket timeout, then throws SocketTimeoutException,
						// which ends this attempt.
						socket.receive( in );
						RadiusPacket answer;
						try
						{
							answer = RadiusPacket.decode( buf, 0, in.getLength() );
						}
						catch( IOException e )
						{
							logger.warn( "Wrong packet from " + in.getAddress() + ": " + e.getMessage() );
							// An undecodable packet is dropped and the loop keeps waiting within
							// the same deadline.
							continue;
						}
						// ответ на запрос с кодом c - c + 1 (ACK) или c + 2 (NAK)
						int delta = answer.getCode() - request.getCode();
						if( answer.getIdentifier() == request.getIdentifier() && (delta == 1 || delta == 2)
							&& answer.verifyResponse( nas.secret, request.getAuthenticator() ) )
						{
							return answer;
						}
						logger.warn( "Unexpected or not verified answer from " + in.getAddress() + ": " + answer );
						// Shrinks the socket timeout to the time left, so non-matching packets
						// cannot push the wait past timeout seconds.
						int left = (int)(end - System.currentTimeMillis());
						if( left <= 0 )
						{
							throw new SocketTimeoutException();
						}
						socket.setSoTimeout( left );
					}
				}
				catch( SocketTimeoutException e )
				{
					// Restores the full timeout for the next send.
					socket.setSoTimeout( timeout * 1000 );
				}
			}
		}
		finally
		{
			// Runs on return and on exception alike, so the socket is always released.
			socket.close();
		}
		// Reached only when every attempt timed out.
		throw new SocketTimeoutException( "No answer from " + address.getHostAddress() + ":" + port );
	}
}
