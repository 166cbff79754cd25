package ru.seltevo.bgbilling.kernel.network.datalog;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.flow.Data;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;

/**
 * Чтение файла журнала потоков кусками. Файл - записи по 36 байт (big-endian) без заголовка:
 * время в мс (8), адрес источника (4), адрес назначения (4), порт источника (2), порт назначения (2),
 * октеты (8), пакеты (8).
 */
public class FlowReader
{
	private static final Logger logger = Logger.getLogger( FlowReader.class );

	private static final int CHUNK_SIZE = 1024;

	private final File file;
	private final boolean delete;
	private final FlowArray<Data> chunk;
	private DataInputStream in;

	/**
	 * @param chunk массив для кусков, null - свой
	 * @param delete удалить файл, когда он прочитан до конца
	 */
	public FlowReader( File file, FlowArray<Data> chunk, boolean delete )
		throws IOException
	{
		this.file = file;
		this.delete = delete;
		this.chunk = chunk != null ? chunk : new FlowArray<Data>( FlowArray.newArray( CHUNK_SIZE ) );
		this.in = new DataInputStream( new BufferedInputStream( new FileInputStream( file ), 64 * 1024 ) );
	}

	/**
	 * Следующий кусок потоков или null, когда файл кончился (неполная последняя запись отбрасывается).
	 */
	public FlowArray<? extends Data> readChunk()
		throws IOException
	{
		if( in == null )
		{
			return null;
		}

		chunk.size = 0;
		try
		{
			while( chunk.size < chunk.array.length )
			{
				long millis = in.readLong();
				long srcAddress = in.readInt() & 0xFFFFFFFFL;
				long dstAddress = in.readInt() & 0xFFFFFFFFL;
				int srcPort = in.readUnsignedShort();
				int dstPort = in.readUnsignedShort();
				long octets = in.readLong();
				long packets = in.readLong();
				chunk.array[chunk.size++].set( millis, srcAddress, dstAddress, srcPort, dstPort, octets, packets );
			}
		}
		catch( EOFException e )
		{
			close();
		}

		return chunk.size > 0 ? chunk : null;
	}

	private void close()
		throws IOException
	{
		in.close();
		in = null;
		if( delete && !file.delete() )
		{
			logger.error( "Can't delete " + file );
		}
	}
}
