package seltevo.billing.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Версия компонента из ресурса /version/&lt;name&gt;.properties (ключи version, build.number,
 * build.time). Без ресурса все значения - "unknown".
 */
public class VersionInfo
{
	private static final Logger logger = Logger.getLogger( VersionInfo.class );

	private final Properties properties = new Properties();

	private VersionInfo()
	{
	}

	public static VersionInfo getVersionInfo( String name )
	{
		VersionInfo result = new VersionInfo();
		try( InputStream is = VersionInfo.class.getResourceAsStream( "/version/" + name + ".properties" ) )
		{
			if( is != null )
			{
				result.properties.load( is );
			}
		}
		catch( IOException e )
		{
			logger.error( e.getMessage(), e );
		}
		return result;
	}

	public String getVersion()
	{
		return properties.getProperty( "version", "unknown" );
	}

	public String getBuildNumber()
	{
		return properties.getProperty( "build.number", "unknown" );
	}

	public String getBuildTime()
	{
		return properties.getProperty( "build.time", "unknown" );
	}
}
