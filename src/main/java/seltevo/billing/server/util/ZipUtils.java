package seltevo.billing.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Чтение записей zip-архива из потока.
 */
public class ZipUtils
{
	private Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

	/**
	 * Считывает все записи архива и закрывает поток.
	 */
	public ZipUtils( InputStream is )
		throws IOException
	{
		ZipInputStream zis = new ZipInputStream( is );
		try
		{
			ZipEntry entry;
			while( (entry = zis.getNextEntry()) != null )
			{
				if( !entry.isDirectory() )
				{
					entries.put( entry.getName(), zis.readAllBytes() );
				}
			}
		}
		finally
		{
			zis.close();
		}
	}

	/**
	 * @param name имя записи; null - первая запись архива
	 * @return содержимое записи или null, если её нет
	 */
	public byte[] getEntry( String name )
	{
		if( name == null )
		{
			return entries.isEmpty() ? null : entries.values().iterator().next();
		}
		return entries.get( name );
	}
}
