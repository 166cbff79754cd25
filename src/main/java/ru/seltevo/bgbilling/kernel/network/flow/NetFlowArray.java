/*
 * Parses one NetFlow datagram into this reusable flow array. parsePacket resets size and
 * dispatches on the version, and a read past the buffer gives false with size 0. Version 5 records
 * are fixed slots. Version 9 walks flowsets, saving template flowsets into the shared map and
 * decoding data flowsets with a template saved earlier, so data that arrives before its template
 * is dropped.
 */
package ru.seltevo.bgbilling.kernel.network.flow;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Разбор датаграммы NetFlow v5 или v9 в массив потоков. Шаблоны v9 общие для всех потоков
 * обработки и хранятся по экспортёру, source id и номеру шаблона.
 */
public class NetFlowArray
	extends FlowArray<Data>
{
	private static final Logger logger = Logger.getLogger( NetFlowArray.class );

	private static final int V5_HEADER = 24;
	private static final int V5_RECORD = 48;
	private static final int V9_HEADER = 20;

	/**
	 * v9 field types read here; any other type only advances the record offset.
	 */
	private static final int IN_BYTES = 1;
	private static final int IN_PKTS = 2;
	private static final int L4_SRC_PORT = 7;
	private static final int IPV4_SRC_ADDR = 8;
	private static final int L4_DST_PORT = 11;
	private static final int IPV4_DST_ADDR = 12;
	private static final int OUT_BYTES = 23;
	private static final int OUT_PKTS = 24;

	/**
	 * Static and concurrent since all parsing threads share it; a template with an existing key
	 * replaces the old one.
	 */
	private static final Map<TemplateKey, Template> templates = new ConcurrentHashMap<TemplateKey, Template>();

	public NetFlowArray( int capacity )
	{
		super( newArray( capacity ) );
	}

	public boolean parsePacket( ByteBuffer data, long millis )
	{
		size = 0;
		try
		{
			switch( data.getShort( 0 ) & 0xFFFF )
			{
				case 5:
					return parseV5( data, millis );
				case 9:
					return parseV9( data, millis );
				default:
					logger.debug( "Unsupported NetFlow version " + ( data.getShort( 0 ) & 0xFFFF ) );
					return false;
			}
		}
		catch( IndexOutOfBoundsException e )
		{
			logger.debug( "Corrupted NetFlow packet", e );
			// Flows added before the failing read are discarded as well.
			size = 0;
			return false;
		}
	}

	private boolean parseV5( ByteBuffer data, long millis )
	{
		int count = data.getShort( 2 ) & 0xFFFF;
		// Length is checked before any flow is added, e.g. count 30 needs 24 + 30 * 48 = 1464
		// bytes.
		if( data.limit() < V5_HEADER + count * V5_RECORD )
		{
			logger.debug( "Corrupted NetFlow v5 packet, length=" + data.limit() + "; count=" + count );
			return false;
		}
		for( int i = 0, pos = V5_HEADER; i < count; i++, pos += V5_RECORD )
		{
			// Record offsets are source address 0, destination 4, packets 16, octets 20, ports 32
			// and 34; counters are unsigned 32-bit.
			next( this ).set( millis, data.getInt( pos ) & 0xFFFFFFFFL, data.getInt( pos + 4 ) & 0xFFFFFFFFL,
				data.getShort( pos + 32 ) & 0xFFFF, data.getShort( pos + 34 ) & 0xFFFF,
				data.getInt( pos + 20 ) & 0xFFFFFFFFL, data.getInt( pos + 16 ) & 0xFFFFFFFFL );
		}
		return true;
	}

	private boolean parseV9( ByteBuffer data, long millis )
	{
		final int length = data.limit();
		if( length < V9_HEADER )
		{
			return false;
		}
		// Two exporters using the same source and template ids keep separate templates, since the
		// address is part of the key.
		final byte[] exporter = exporter( data );
		final int sourceId = data.getInt( 16 );

		int pos = V9_HEADER;
		while( pos + 4 <= length )
		{
			int flowSetId = data.getShort( pos ) & 0xFFFF;
			int flowSetLength = data.getShort( pos + 2 ) & 0xFFFF;
			int end = pos + flowSetLength;
			// A length under 4 would never advance pos; a flowset past the end stops parsing of
			// the rest of the datagram.
			if( flowSetLength < 4 || end > length )
			{
				logger.debug( "Corrupted NetFlow v9 flowset at " + pos );
				break;
			}

			if( flowSetId == 0 )
			{
				parseTemplates( data, pos + 4, end, exporter, sourceId );
			}
			else if( flowSetId >= 256 )
			{
				Template template = templates.get( new TemplateKey( exporter, sourceId, flowSetId ) );
				if( template == null )
				{
					logger.debug( "No NetFlow v9 template " + flowSetId + " for source id " + sourceId );
				}
				else if( template.length > 0 )
				{
					// Zero-length templates are skipped to avoid looping forever, and a tail
					// shorter than a record is ignored, e.g. flowset length 100 with 40-byte
					// records reads records at +4 and +44 and leaves the last 16 bytes unread.
					for( int r = pos + 4; r + template.length <= end; r += template.length )
					{
						template.read( this, data, r, millis );
					}
				}
			}
			// 1 - шаблоны опций, их записи не нужны

			pos = end;
		}
		return true;
	}

	private static void parseTemplates( ByteBuffer data, int pos, int end, byte[] exporter, int sourceId )
	{
		while( pos + 4 <= end )
		{
			int templateId = data.getShort( pos ) & 0xFFFF;
			int fieldCount = data.getShort( pos + 2 ) & 0xFFFF;
			pos += 4;
			// A template id below 256, or fields running past the flowset end, abandons the rest
			// of the flowset.
			if( templateId < 256 || pos + fieldCount * 4 > end )
			{
				break;
			}

			Template template = new Template();
			for( int i = 0; i < fieldCount; i++, pos += 4 )
			{
				template.add( data.getShort( pos ) & 0xFFFF, data.getShort( pos + 2 ) & 0xFFFF );
			}
			// Stored only once complete, so concurrent parsers never see a half-built template.
			templates.put( new TemplateKey( exporter, sourceId, templateId ), template );
		}
	}

	/**
	 * Адрес экспортёра, который FlowListener кладёт в буфер перед датаграммой.
	 */
	private static byte[] exporter( ByteBuffer data )
	{
		byte[] result = new byte[FlowListener.ADDRESS_LENGTH];
		// The address is found only in a heap buffer sliced at least 16 bytes into its array;
		// otherwise the result stays zero-filled.
		if( data.hasArray() && data.arrayOffset() >= FlowListener.ADDRESS_LENGTH )
		{
			System.arraycopy( data.array(), data.arrayOffset() - FlowListener.ADDRESS_LENGTH, result, 0, result.length );
		}
		return result;
	}

	/**
	 * Unsigned big-endian value of length bytes, e.g. bytes 01 02 give 258.
	 */
	private static long read( ByteBuffer data, int pos, int length )
	{
		long result = 0;
		for( int i = 0; i < length; i++ )
		{
			result = ( result << 8 ) | ( data.get( pos + i ) & 0xFF );
		}
		return result;
	}

	/**
	 * Смещения и длины нужных полей в записи шаблона; -1 - поля нет.
	 */
	private static class Template
	{
		int length;
		int srcAddress = -1, dstAddress = -1, srcPort = -1, dstPort = -1;
		int octets = -1, octetsLength, packets = -1, packetsLength;
		int outOctets = -1, outOctetsLength, outPackets = -1, outPacketsLength;

		/**
		 * Each known field's offset is the record length before it. Addresses and ports count only
		 * at sizes 4 and 2, counters keep at most their first 8 bytes, and every field advances
		 * the length.
		 */
		void add( int type, int fieldLength )
		{
			switch( type )
			{
				case IPV4_SRC_ADDR:
					if( fieldLength == 4 ) srcAddress = length;
					break;
				case IPV4_DST_ADDR:
					if( fieldLength == 4 ) dstAddress = length;
					break;
				case L4_SRC_PORT:
					if( fieldLength == 2 ) srcPort = length;
					break;
				case L4_DST_PORT:
					if( fieldLength == 2 ) dstPort = length;
					break;
				case IN_BYTES:
					octets = length;
					octetsLength = Math.min( fieldLength, 8 );
					break;
				case IN_PKTS:
					packets = length;
					packetsLength = Math.min( fieldLength, 8 );
					break;
				case OUT_BYTES:
					outOctets = length;
					outOctetsLength = Math.min( fieldLength, 8 );
					break;
				case OUT_PKTS:
					outPackets = length;
					outPacketsLength = Math.min( fieldLength, 8 );
					break;
			}
			length += fieldLength;
		}

		void read( NetFlowArray flows, ByteBuffer data, int pos, long millis )
		{
			// записи без адресов IPv4 (IPv6 и т.п.) пропускаются
			if( srcAddress < 0 || dstAddress < 0 )
			{
				return;
			}
			// Input counters win; output counters are used only when the template lacks the input
			// one, and 0 otherwise.
			long octetsValue = octets >= 0 ? NetFlowArray.read( data, pos + octets, octetsLength )
				: outOctets >= 0 ? NetFlowArray.read( data, pos + outOctets, outOctetsLength ) : 0;
			long packetsValue = packets >= 0 ? NetFlowArray.read( data, pos + packets, packetsLength )
				: outPackets >= 0 ? NetFlowArray.read( data, pos + outPackets, outPacketsLength ) : 0;
			next( flows ).set( millis, data.getInt( pos + srcAddress ) & 0xFFFFFFFFL, data.getInt( pos + dstAddress ) & 0xFFFFFFFFL,
				srcPort >= 0 ? data.getShort( pos + srcPort ) & 0xFFFF : 0, dstPort >= 0 ? data.getShort( pos + dstPort ) & 0xFFFF : 0,
				octetsValue, packetsValue );
		}
	}

	private static class TemplateKey
	{
		private final byte[] exporter;
		private final int sourceId;
		private final int templateId;

		/**
		 * The exporter array is kept by reference.
		 */
		TemplateKey( byte[] exporter, int sourceId, int templateId )
		{
			this.exporter = exporter;
			this.sourceId = sourceId;
			this.templateId = templateId;
		}

		@Override
		public int hashCode()
		{
			// Hashes the address contents, so equal bytes from different arrays match.
			return ( Arrays.hashCode( exporter ) * 31 + sourceId ) * 31 + templateId;
		}

		@Override
		public boolean equals( Object obj )
		{
			if( !( obj instanceof TemplateKey ) )
			{
				return false;
			}
			TemplateKey other = (TemplateKey)obj;
			return sourceId == other.sourceId && templateId == other.templateId && Arrays.equals( exporter, other.exporter );
		}
	}
}
