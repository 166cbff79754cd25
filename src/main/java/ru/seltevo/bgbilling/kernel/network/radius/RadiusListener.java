/*
 * Runs two UDP receive loops, one for access requests and one for accounting requests, and hands
 * each datagram to a fixed thread pool. A worker decodes the packet and checks that its code fits
 * the socket. It then finds the NAS by source address and attribute 32, verifies the request with
 * the NAS secret, applies the Antispam ban to access requests, and calls the processor. The reply
 * gets copies of the request's attribute 33 entries, is encoded against the request and sent back
 * to the sender, and the per-minute counters record the outcome. Any request that is dropped or
 * fails increments an ignore counter instead.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.server.radius.Antispam;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLongArray;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.common.ParameterMap;

/**
 * Прием запросов RADIUS по UDP: авторизация на порт radius.auth.port (1812), учет - на
 * radius.acct.port (1813), адрес radius.listen.address (все адреса), обработка в
 * radius.thread.count потоках (8). Запрос от неизвестного NAS или с неверной подписью отбрасывается.
 */
public class RadiusListener
{
	private static final Logger logger = Logger.getLogger( RadiusListener.class );

	/**
	 * Число событий за последнюю минуту.
	 */
	public static class Counter
	{
		// по секундам: счетчик и номер секунды, к которой он относится
		private final AtomicLongArray counts = new AtomicLongArray( 60 );
		/**
		 * Slot i is second % 60, and seconds[i] records which second counts[i] belongs to. It
		 * starts at 0, so slots that were never touched never count.
		 */
		private final AtomicLongArray seconds = new AtomicLongArray( 60 );

		public synchronized void increment()
		{
			long second = System.currentTimeMillis() / 1000;
			int i = (int)(second % 60);
			long old = seconds.get( i );
			// A slot left over from a minute or more ago is reclaimed: at second 125, slot 5 still
			// holding second 65 is set to 125 and cleared before counting. The compare-and-set
			// lets only one caller clear it.
			if( old != second && seconds.compareAndSet( i, old, second ) )
			{
				counts.set( i, 0 );
			}
			counts.incrementAndGet( i );
		}

		public long getCount()
		{
			long second = System.currentTimeMillis() / 1000;
			long result = 0;
			for( int i = 0; i < 60; i++ )
			{
				// Slots whose second lies within the last 60 are summed: at second 125, a slot
				// marked 65 is left out and a slot marked 66 counts.
				if( second - seconds.get( i ) < 60 )
				{
					result += counts.get( i );
				}
			}
			return result;
		}
	}

	public static final Counter accountingStartCounter = new Counter();
	public static final Counter accountingStopCounter = new Counter();
	public static final Counter accountingUpdateCounter = new Counter();
	public static final Counter authenticationAcceptCounter = new Counter();
	public static final Counter authenticationRejectCounter = new Counter();
	/**
	 * Counts requests dropped on the access socket: a wrong code, an unknown NAS, a bad signature,
	 * a null reply or an exception.
	 */
	public static final Counter authenticationIgnoreCount = new Counter();
	/**
	 * Counts every dropped accounting request in the same way, whatever its status type.
	 */
	public static final Counter accountingUpdateIgnoreCount = new Counter();
	public static final Counter antispamIgnoreCount = new Counter();

	private final RadiusProcessor<?, ?, ?> processor;
	private final ExecutorService pool;
	private final DatagramSocket authSocket;
	private final DatagramSocket acctSocket;

	public RadiusListener( ParameterMap setup, RadiusProcessor<?, ?, ?> processor )
		throws IOException
	{
		this.processor = processor;

		String host = setup.get( "radius.listen.address", null );
		// With no address configured, the sockets listen on all local addresses.
		InetAddress address = host != null ? InetAddress.getByName( host ) : null;
		authSocket = new DatagramSocket( new InetSocketAddress( address, setup.getInt( "radius.auth.port", 1812 ) ) );
		acctSocket = new DatagramSocket( new InetSocketAddress( address, setup.getInt( "radius.acct.port", 1813 ) ) );

		final int threads = setup.getInt( "radius.thread.count", 8 );
		// Every worker thread is named "radius".
		pool = Executors.newFixedThreadPool( threads, r -> new Thread( r, "radius" ) );
	}

	/**
	 * Запуск потоков приема.
	 */
	public void start()
	{
		// Each socket has its own receive thread, and both threads share the worker pool.
		new Thread( () -> receive( authSocket, true ), "radius-auth " + authSocket.getLocalPort() ).start();
		new Thread( () -> receive( acctSocket, false ), "radius-acct " + acctSocket.getLocalPort() ).start();
		logger.info( "RADIUS listener started on ports " + authSocket.getLocalPort() + ", " + acctSocket.getLocalPort() );
	}

	public void shutdown()
	{
		// Closing the sockets ends the receive loops. pool.shutdown accepts no new tasks but lets
		// queued ones run.
		authSocket.close();
		acctSocket.close();
		pool.shutdown();
	}

	private void receive( DatagramSocket socket, boolean auth )
	{
		byte[] buf = new byte[RadiusPacket.MAX_LENGTH];
		while( !socket.isClosed() )
		{
			DatagramPacket packet = new DatagramPacket( buf, buf.length );
			try
			{
				socket.receive( packet );
			}
			catch( IOException e )
			{
				// An error after close is expected during shutdown and is not logged; the loop
				// condition then ends the thread.
				if( !socket.isClosed() )
				{
					logger.error( e.getMessage(), e );
				}
				continue;
			}
			// buf is reused by the next receive, so the worker gets its own copy of exactly the
			// received length.
			final byte[] data = Arrays.copyOf( buf, packet.getLength() );
			final InetSocketAddress from = (InetSocketAddress)packet.getSocketAddress();
			pool.execute( () -> process( processor, socket, auth, data, from ) );
		}
	}

	private <C extends NasConnection<?>, N extends Nas<C, ?, ?>> void process( RadiusProcessor<C, N, ?> processor, DatagramSocket socket, boolean auth,
																				byte[] data, InetSocketAddress from )
	{
		Counter ignoreCounter = auth ? authenticationIgnoreCount : accountingUpdateIgnoreCount;
		try
		{
			RadiusPacket request = RadiusPacket.decode( data, 0, data.length );
			// Each socket accepts only its own request code, so an accounting packet sent to the
			// access port is dropped.
			if( request.getCode() != (auth ? RadiusPacket.ACCESS_REQUEST : RadiusPacket.ACCOUNTING_REQUEST) )
			{
				logger.warn( "Unexpected packet from " + from + ": " + request );
				ignoreCounter.increment();
				return;
			}

			// The NAS is chosen by the source address together with attribute 32 of the request,
			// which is passed as null when missing.
			N nas = processor.getNasList().findNas( from.getAddress(), request.getStringAttribute( -1, 32, null ) );
			if( nas == null )
			{
				logger.warn( "Request from unknown NAS " + from + ": " + request );
				ignoreCounter.increment();
				return;
			}
			if( !request.verifyRequest( nas.getSecret() ) )
			{
				logger.warn( "Request authenticator or Message-Authenticator from " + nas + " is wrong (secret mismatch?)" );
				ignoreCounter.increment();
				return;
			}
			if( logger.isDebugEnabled() )
			{
				logger.debug( "Request from " + from + ": " + request );
			}

			// забаненный Antispam ключ (NAS и имя пользователя) остается без ответа
			Antispam antispam = auth ? Antispam.getAntispam() : null;
			// The key is the NAS id, a space, and attribute 1 of the request, which is empty when
			// missing.
			String antispamKey = nas.getId() + " " + request.getStringAttribute( -1, 1, "" );
			if( antispam != null && antispam.isBanned( antispamKey ) )
			{
				antispamIgnoreCount.increment();
				return;
			}

			RadiusPacket response = auth ? processor.processAccessRequest( nas, request ) : processor.processAccountingRequest( nas, request );
			// Challenges are intermediate steps, so only final answers are reported to Antispam,
			// with a reject passed as true.
			if( antispam != null && response != null && response.getCode() != RadiusPacket.ACCESS_CHALLENGE )
			{
				antispam.result( antispamKey, response.getCode() == RadiusPacket.ACCESS_REJECT );
			}
			if( response == null )
			{
				ignoreCounter.increment();
				return;
			}

			// Every attribute 33 entry is copied to the reply in the order it came.
			List<RadiusAttribute> proxyState = request.getAttributes( -1, 33 );
			if( proxyState != null )
			{
				for( RadiusAttribute attribute : proxyState )
				{
					response.addAttribute( attribute );
				}
			}
			if( auth && (request.getAttribute( -1, 80 ) != null || request.getAttribute( -1, 79 ) != null) )
			{
				// When the request carried attribute 80 or 79, the reply gets attribute 80 as 16
				// zero bytes, replacing any set earlier, before it is encoded with the NAS secret.
				response.setAttribute( new RadiusAttribute.RadiusAttributeString( -1, 80, new byte[16] ) );
			}

			if( logger.isDebugEnabled() )
			{
				logger.debug( "Response to " + from + ": " + response );
			}
			byte[] out = response.encodeResponse( nas.getSecret(), request );
			socket.send( new DatagramPacket( out, out.length, from ) );

			// A request is counted only after its reply has been sent.
			count( request, response );
		}
		catch( Exception e )
		{
			logger.error( "Error processing request from " + from + ": " + e.getMessage(), e );
			ignoreCounter.increment();
		}
	}

	private static void count( RadiusPacket request, RadiusPacket response )
	{
		// Challenges are not counted. Accounting replies are split by the request's attribute 40,
		// and other status types are not counted.
		switch( response.getCode() )
		{
			case RadiusPacket.ACCESS_ACCEPT:
				authenticationAcceptCounter.increment();
				break;
			case RadiusPacket.ACCESS_REJECT:
				authenticationRejectCounter.increment();
				break;
			case RadiusPacket.ACCOUNTING_RESPONSE:
				switch( request.getIntAttribute( -1, 40, 0 ) )
				{
					case 1:
						accountingStartCounter.increment();
						break;
					case 2:
						accountingStopCounter.increment();
						break;
					case 3:
						accountingUpdateCounter.increment();
						break;
				}
				break;
		}
	}
}
