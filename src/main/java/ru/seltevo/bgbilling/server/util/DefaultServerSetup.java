package ru.seltevo.bgbilling.server.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.DefaultSetup;

/**
 * Настройки сервера и пул соединений с базой данных (ключи db.driver, db.url,
 * db.user, db.pswd, db.maxActive, db.maxIdle). Соединения - в режиме auto-commit.
 */
public class DefaultServerSetup
	extends ModuleSetup
{
	private static final Logger logger = Logger.getLogger( DefaultServerSetup.class );

	private BasicDataSource masterPool;

	private final Map<String, Object> objects = new ConcurrentHashMap<String, Object>();

	// помесячные таблицы, уже проверенные или созданные
	private final Set<String> periodicTables = ConcurrentHashMap.newKeySet();

	public DefaultServerSetup()
	{
		super( new ConcurrentHashMap<String, String>() );
	}

	/**
	 * Читает файл настроек: точки в имени становятся папками, добавляется ".properties"
	 * ("data.data" - data/data.properties, от рабочего каталога).
	 */
	protected void loadBundle( String name )
	{
		String path = name.replace( '.', '/' ) + ".properties";
		String text;
		try
		{
			text = new String( Files.readAllBytes( Paths.get( path ) ), StandardCharsets.UTF_8 );
		}
		catch( IOException e )
		{
			throw new IllegalStateException( "Ошибка чтения файла настроек " + path, e );
		}
		for( Map.Entry<String, String> e : new DefaultSetup( text, "\n" ).entrySet() )
		{
			values.put( e.getKey(), e.getValue() );
		}
	}

	public void set( String key, String value )
	{
		if( value == null )
		{
			values.remove( key );
		}
		else
		{
			values.put( key, value );
		}
	}

	public void initConnectionPool()
	{
		BasicDataSource pool = new BasicDataSource();
		pool.setDriverClassName( get( "db.driver", null ) );
		pool.setUrl( get( "db.url", null ) );
		pool.setUsername( get( "db.user", null ) );
		pool.setPassword( get( "db.pswd", null ) );
		pool.setMaxActive( getInt( "db.maxActive", 20 ) );
		pool.setMaxIdle( getInt( "db.maxIdle", 5 ) );
		pool.setDefaultAutoCommit( true );
		// сервер закрывает долго простаивающие соединения
		pool.setValidationQuery( "SELECT 1" );
		pool.setTestOnBorrow( true );
		masterPool = pool;
	}

	public Connection getDBConnectionFromPool()
	{
		if( masterPool == null )
		{
			throw new IllegalStateException( "Пул соединений не создан" );
		}
		try
		{
			return masterPool.getConnection();
		}
		catch( SQLException e )
		{
			logger.error( "Нет соединения с базой данных: " + e.getMessage(), e );
			throw new IllegalStateException( "Нет соединения с базой данных: " + e.getMessage(), e );
		}
	}

	/**
	 * Соединение для чтения; отдельной реплики нет, оно берётся из основного пула.
	 */
	public Connection getDBSlaveConnectionFromPool()
	{
		return getDBConnectionFromPool();
	}

	/**
	 * Соединение для чтения при уже взятом основном: без реплики это само основное соединение.
	 */
	public Connection getDBSlaveConnectionFromPool( Connection master )
	{
		return master != null ? master : getDBSlaveConnectionFromPool();
	}

	/**
	 * Соединение для журнальных таблиц; отдельной базы для них нет.
	 */
	public Connection getDBTrashOrSlaveConnectionFromPool( String table )
	{
		return getDBSlaveConnectionFromPool();
	}

	public Connection getDBTrashOrMasterConnectionFromPool( String table )
	{
		return getDBConnectionFromPool();
	}

	/**
	 * Соединение вне пула.
	 */
	public Connection getDBConnection()
		throws SQLException
	{
		String driver = get( "db.driver", null );
		if( driver != null )
		{
			try
			{
				Class.forName( driver );
			}
			catch( ClassNotFoundException e )
			{
				throw new SQLException( "Не найден драйвер " + driver, e );
			}
		}
		return DriverManager.getConnection( get( "db.url", null ), get( "db.user", null ), get( "db.pswd", null ) );
	}

	/**
	 * Доля занятых соединений основного пула (0 - 1).
	 */
	public double getMasterPoolLoad()
	{
		BasicDataSource pool = masterPool;
		if( pool == null || pool.getMaxActive() <= 0 )
		{
			return 0;
		}
		return (double)pool.getNumActive() / pool.getMaxActive();
	}

	/**
	 * Создаёт таблицу запросом createSql, если её нет. Проверенные имена запоминаются,
	 * повторный вызов ничего не делает. Ошибка создания пишется в журнал.
	 */
	public void checkAndCreatePeriodicTableName( Connection con, String table, String createSql )
	{
		if( periodicTables.contains( table ) )
		{
			return;
		}
		synchronized( periodicTables )
		{
			if( periodicTables.contains( table ) )
			{
				return;
			}
			try
			{
				if( !ServerUtils.tableExists( con, table ) )
				{
					Statement st = con.createStatement();
					try
					{
						st.executeUpdate( createSql );
					}
					finally
					{
						st.close();
					}
				}
				periodicTables.add( table );
			}
			catch( SQLException e )
			{
				logger.error( "Ошибка создания таблицы " + table + ": " + e.getMessage(), e );
			}
		}
	}

	public Object getObject( String key )
	{
		return objects.get( key );
	}

	public void putObject( String key, Object value )
	{
		objects.put( key, value );
	}
}
