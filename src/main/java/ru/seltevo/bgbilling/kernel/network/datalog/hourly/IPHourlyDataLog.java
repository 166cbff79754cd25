package ru.seltevo.bgbilling.kernel.network.datalog.hourly;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.network.datalog.FlowReader;
import ru.seltevo.bgbilling.kernel.network.flow.Data;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;

/**
 * Журнал потоков за час: файлы каталога с именем yyyyMMddHH или yyyyMMddHH.&lt;что угодно&gt;
 * (например, от нескольких коллекторов), читаются по порядку имён.
 */
public class IPHourlyDataLog
{
	private final File[] files;
	private int next = 0;

	public IPHourlyDataLog( File dir, Calendar hour )
	{
		SimpleDateFormat format = new SimpleDateFormat( "yyyyMMddHH" );
		format.setTimeZone( hour.getTimeZone() );
		final String name = format.format( hour.getTime() );

		File[] list = dir.listFiles( f -> f.isFile() && ( f.getName().equals( name ) || f.getName().startsWith( name + "." ) ) );
		if( list == null )
		{
			list = new File[0];
		}
		Arrays.sort( list );
		this.files = list;
	}

	/**
	 * Читатель следующего файла часа или null, когда файлов больше нет.
	 * @see FlowReader#FlowReader(File, FlowArray, boolean)
	 */
	public FlowReader nextReader( FlowArray<Data> chunk, boolean delete )
		throws IOException
	{
		if( next >= files.length )
		{
			return null;
		}
		return new FlowReader( files[next++], chunk, delete );
	}
}
