/*
 * Receives flow datagrams on a UDP port in its own thread and passes them to the subclass in
 * batches. init binds the channel and must come before startListener. shutdown stops the loop,
 * closes the channel and waits for the thread. listen packs each datagram after its sender address
 * into a shared byte array, and calls flush when the oldest pending datagram is FLUSH_INTERVAL ms
 * old or when the loop ends.
 */
package ru.seltevo.bgbilling.kernel.network.flow;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Приём датаграмм NetFlow/sFlow на UDP порт. Принятые за FLUSH_INTERVAL датаграммы
 * отдаются пачкой в flush(); список и данные пачки listener больше не трогает.
 */
public abstract class FlowListener
{
	private static final Logger logger = Logger.getLogger( FlowListener.class );

	/**
	 * Перед каждой датаграммой в буфере приёма лежит адрес отправителя (16 байт, IPv4 как ::ffff:a.b.c.d):
	 * по нему NetFlowArray хранит шаблоны v9 отдельно для каждого экспортёра.
	 */
	static final int ADDRESS_LENGTH = 16;
	private static final int MAX_DATAGRAM = 65535;
	private static final long FLUSH_INTERVAL = 100;

	protected DatagramChannel channel;

	private final int port;
	private final int byteBufferCapacity;
	private final int socketRCVBUF;
	private final String name;

	private Thread thread;
	/**
	 * volatile so shutdown's write from another thread reaches the receive loop.
	 */
	private volatile boolean working;

	public FlowListener( int port, int byteBufferCapacity, int socketRCVBUF, String name )
	{
		this.port = port;
		// Raised so one address plus a maximal datagram always fit, e.g. a requested 1000 becomes
		// 16 + 65535 = 65551.
		this.byteBufferCapacity = Math.max( byteBufferCapacity, ADDRESS_LENGTH + MAX_DATAGRAM );
		this.socketRCVBUF = socketRCVBUF;
		this.name = name;
	}

	public abstract void flush( long millis, List<FlowPacket> packetList );

	public void init()
	{
		try
		{
			channel = DatagramChannel.open();
			channel.setOption( StandardSocketOptions.SO_RCVBUF, socketRCVBUF );
			channel.bind( new InetSocketAddress( port ) );
		}
		catch( IOException e )
		{
			logger.error( "Can't listen port " + port, e );
			throw new UncheckedIOException( e );
		}
	}

	public void startListener()
	{
		working = true;
		thread = new Thread( this::listen, name + "-" + port );
		thread.start();
	}

	public void shutdown()
	{
		// Closing the channel breaks a blocked receive with an IOException, which ends the loop
		// because working is already false.
		working = false;
		try
		{
			channel.close();
		}
		catch( IOException e )
		{
			logger.error( e.getMessage(), e );
		}
		if( thread != null )
		{
			try
			{
				thread.join();
			}
			catch( InterruptedException e )
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	private void listen()
	{
		DatagramSocket socket = channel.socket();
		DatagramPacket datagram = new DatagramPacket( new byte[0], 0 );
		byte[] buffer = new byte[byteBufferCapacity];
		int offset = 0;
		List<FlowPacket> packetList = new ArrayList<FlowPacket>();
		long batchStart = 0;

		while( working )
		{
			try
			{
				// A fresh array replaces a nearly full one instead of rewinding, since flushed
				// packets still point into the old one.
				if( buffer.length - offset < ADDRESS_LENGTH + MAX_DATAGRAM )
				{
					buffer = new byte[byteBufferCapacity];
					offset = 0;
				}

				// With nothing pending, wait without limit; otherwise wait until the batch ages
				// out, at least 1 ms because 0 means no timeout, e.g. batchStart 1000 and now 1070
				// give 30 ms.
				socket.setSoTimeout( packetList.isEmpty() ? 0 : (int)Math.max( 1, batchStart + FLUSH_INTERVAL - System.currentTimeMillis() ) );
				datagram.setData( buffer, offset + ADDRESS_LENGTH, MAX_DATAGRAM );
				try
				{
					socket.receive( datagram );

					InetSocketAddress sender = (InetSocketAddress)datagram.getSocketAddress();
					byte[] address = sender.getAddress().getAddress();
					// IPv4 is written as ten zero bytes, two 0xFF bytes and the four address
					// bytes, so every prefix is 16 bytes long.
					if( address.length == 4 )
					{
						for( int i = 0; i < 10; i++ )
						{
							buffer[offset + i] = 0;
						}
						buffer[offset + 10] = (byte)0xFF;
						buffer[offset + 11] = (byte)0xFF;
						System.arraycopy( address, 0, buffer, offset + 12, 4 );
					}
					else
					{
						System.arraycopy( address, 0, buffer, offset, ADDRESS_LENGTH );
					}

					int length = datagram.getLength();
					if( packetList.isEmpty() )
					{
						batchStart = System.currentTimeMillis();
					}
					// slice starts at the datagram, leaving the address just before it in the
					// backing array.
					packetList.add( new FlowPacket( sender, ByteBuffer.wrap( buffer, offset + ADDRESS_LENGTH, length ).slice() ) );
					offset += ADDRESS_LENGTH + length;
				}
				catch( SocketTimeoutException e )
				{
				}

				long now = System.currentTimeMillis();
				if( !packetList.isEmpty() && now - batchStart >= FLUSH_INTERVAL )
				{
					// Swapped rather than cleared, so the handed-over list is never touched again.
					List<FlowPacket> batch = packetList;
					packetList = new ArrayList<FlowPacket>();
					flush( now, batch );
				}
			}
			catch( IOException e )
			{
				// Any other IOException is logged and receiving continues.
				if( !working || !channel.isOpen() )
				{
					break;
				}
				logger.error( e.getMessage(), e );
			}
			catch( RuntimeException e )
			{
				logger.error( e.getMessage(), e );
			}
		}

		if( !packetList.isEmpty() )
		{
			flush( System.currentTimeMillis(), packetList );
		}
	}

	@Override
	public String toString()
	{
		return "port: " + port;
	}
}
