/*
 * Parses one sFlow v5 datagram into this reusable flow array. parsePacket skips the agent address
 * and header fields, walks the samples and hands flow samples to parseFlowSample. parseFlowSample
 * takes the first usable record, either a raw packet header decoded by parseHeader or an IPv4
 * record. Any read past the buffer yields false and size 0.
 */
package ru.seltevo.bgbilling.kernel.network.flow;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * Разбор датаграммы sFlow v5 в массив потоков: по одному потоку IPv4 на каждый flow sample,
 * октеты - длина IP пакета, умноженная на частоту выборки (пакетов - частота выборки).
 * Время потока - время приёма датаграммы.
 */
public class SFlowArray
	extends FlowArray<Data>
{
	private static final Logger logger = Logger.getLogger( SFlowArray.class );

	private static final int FLOW_SAMPLE = 1;
	private static final int FLOW_SAMPLE_EXPANDED = 3;

	private static final int FLOW_HEADER = 1;
	private static final int FLOW_IPV4 = 3;

	private static final int HEADER_ETHERNET_ISO8023 = 1;
	private static final int HEADER_IPV4 = 11;

	public SFlowArray( int capacity )
	{
		super( newArray( capacity ) );
	}

	public boolean parsePacket( ByteBuffer data, long millis )
	{
		size = 0;
		try
		{
			if( data.getInt( 0 ) != 5 )
			{
				return false;
			}
			final int length = data.limit();
			int pos = 8;
			// Agent address type 1 is IPv4 (4 bytes) and type 2 is IPv6 (16 bytes).
			switch( data.getInt( 4 ) )
			{
				case 1:
					pos += 4;
					break;
				case 2:
					pos += 16;
					break;
				default:
					logger.debug( "Unknown sFlow agent address type " + data.getInt( 4 ) );
					return false;
			}
			// sub agent id, sequence number, uptime
			pos += 12;
			int samples = data.getInt( pos );
			pos += 4;

			// Stops at the declared count or when fewer than 8 bytes remain for a sample's format
			// and length.
			for( int i = 0; i < samples && pos + 8 <= length; i++ )
			{
				int format = data.getInt( pos );
				int sampleLength = data.getInt( pos + 4 );
				int start = pos + 8;
				int end = start + sampleLength;
				if( sampleLength < 0 || end > length )
				{
					logger.debug( "Corrupted sFlow sample at " + pos );
					break;
				}

				if( format == FLOW_SAMPLE )
				{
					// A compact flow sample has the rate at +8 and the record count at +28; the
					// expanded form has wider source id and interface fields, which move them to
					// +12 and +40.
					parseFlowSample( data, start + 8, start + 28, end, millis );
				}
				else if( format == FLOW_SAMPLE_EXPANDED )
				{
					parseFlowSample( data, start + 12, start + 40, end, millis );
				}

				pos = end;
			}
			return true;
		}
		catch( IndexOutOfBoundsException e )
		{
			logger.debug( "Corrupted sFlow packet", e );
			size = 0;
			return false;
		}
	}

	/**
	 * @param ratePos смещение sampling_rate
	 * @param countPos смещение числа записей, за ним записи
	 */
	private void parseFlowSample( ByteBuffer data, int ratePos, int countPos, int end, long millis )
	{
		// Rate is read unsigned, e.g. rate 1000 with a 1500-byte IP packet gives 1500000 octets
		// and 1000 packets.
		final long rate = data.getInt( ratePos ) & 0xFFFFFFFFL;
		final int records = data.getInt( countPos );

		int pos = countPos + 4;
		for( int i = 0; i < records && pos + 8 <= end; i++ )
		{
			int format = data.getInt( pos );
			int recordLength = data.getInt( pos + 4 );
			int start = pos + 8;
			if( recordLength < 0 || start + recordLength > end )
			{
				break;
			}

			if( format == FLOW_HEADER )
			{
				// Raw header record has the protocol at +0, the header length at +12 and the
				// header bytes from +16; the header end is clamped to the record.
				int headerLength = data.getInt( start + 12 );
				int headerEnd = Math.min( start + 16 + headerLength, start + recordLength );
				if( parseHeader( data, data.getInt( start ), start + 16, headerEnd, rate, millis ) )
				{
					// Only the first decodable record of a sample produces a flow.
					return;
				}
			}
			else if( format == FLOW_IPV4 )
			{
				// IPv4 record has the length at +0, addresses at +8 and +12, and ports at +16 and
				// +20.
				next( this ).set( millis, data.getInt( start + 8 ) & 0xFFFFFFFFL, data.getInt( start + 12 ) & 0xFFFFFFFFL,
					data.getInt( start + 16 ), data.getInt( start + 20 ),
					( data.getInt( start ) & 0xFFFFFFFFL ) * rate, rate );
				return;
			}

			pos = start + recordLength;
		}
	}

	private boolean parseHeader( ByteBuffer data, int protocol, int pos, int end, long rate, long millis )
	{
		if( protocol == HEADER_ETHERNET_ISO8023 )
		{
			if( pos + 14 > end )
			{
				return false;
			}
			int type = data.getShort( pos + 12 ) & 0xFFFF;
			pos += 14;
			// метки VLAN
			while( ( type == 0x8100 || type == 0x88A8 ) && pos + 4 <= end )
			{
				type = data.getShort( pos + 2 ) & 0xFFFF;
				pos += 4;
			}
			if( type != 0x0800 )
			{
				return false;
			}
		}
		else if( protocol != HEADER_IPV4 )
		{
			return false;
		}

		// Needs a full 20-byte IPv4 header with version 4 in the top nibble.
		if( pos + 20 > end || ( data.get( pos ) & 0xF0 ) != 0x40 )
		{
			return false;
		}
		int headerLength = ( data.get( pos ) & 0x0F ) * 4;
		int ipLength = data.getShort( pos + 2 ) & 0xFFFF;
		// Low 13 bits are the fragment offset; only first fragments carry the transport header, so
		// later ones get ports 0.
		int fragmentOffset = data.getShort( pos + 6 ) & 0x1FFF;
		int ipProtocol = data.get( pos + 9 ) & 0xFF;

		int srcPort = 0;
		int dstPort = 0;
		// TCP, UDP: порты из заголовка транспортного уровня
		if( ( ipProtocol == 6 || ipProtocol == 17 ) && fragmentOffset == 0 && pos + headerLength + 4 <= end )
		{
			srcPort = data.getShort( pos + headerLength ) & 0xFFFF;
			dstPort = data.getShort( pos + headerLength + 2 ) & 0xFFFF;
		}

		next( this ).set( millis, data.getInt( pos + 12 ) & 0xFFFFFFFFL, data.getInt( pos + 16 ) & 0xFFFFFFFFL,
			srcPort, dstPort, ipLength * rate, rate );
		return true;
	}
}
