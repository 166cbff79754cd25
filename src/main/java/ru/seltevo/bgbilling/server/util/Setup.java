package ru.seltevo.bgbilling.server.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import ru.seltevo.common.Utils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.util.Config;

/**
 * Глобальные настройки сервера: файл настроек, пул соединений,
 * настройки модулей и закрытый учётный период.
 */
public class Setup
	extends DefaultServerSetup
{
	private static final Logger logger = Logger.getLogger( Setup.class );

	private static volatile Setup instance;

	private final Map<Integer, ModuleSetup> moduleSetups = new ConcurrentHashMap<Integer, ModuleSetup>();

	private final Map<Integer, Map<Class<?>, Config>> configs = new ConcurrentHashMap<Integer, Map<Class<?>, Config>>();

	/**
	 * @param bundle имя файла настроек, "data.data" - data/data.properties
	 */
	public Setup( String bundle )
	{
		loadBundle( bundle );
		initConnectionPool();
		instance = this;
	}

	/**
	 * @return последние созданные настройки сервера или null
	 */
	public static Setup getSetup()
	{
		return instance;
	}

	/**
	 * Настройки модуля mid (текст из module_config по module.config_id), хранятся до reloadConfig.
	 */
	public ModuleSetup getModuleSetup( int mid )
	{
		ModuleSetup result = moduleSetups.get( mid );
		if( result == null )
		{
			Connection con = getDBConnectionFromPool();
			try
			{
				result = new ModuleSetup( con, mid );
				moduleSetups.put( mid, result );
			}
			catch( SQLException e )
			{
				logger.error( e.getMessage(), e );
				throw new IllegalStateException( "Ошибка загрузки настроек модуля " + mid + ": " + e.getMessage(), e );
			}
			finally
			{
				ServerUtils.closeConnection( con );
			}
		}
		return result;
	}

	/**
	 * Перечитывает настройки модуля mid и сбрасывает построенные по ним объекты Config.
	 */
	public void reloadConfig( Connection con, int mid )
		throws SQLException
	{
		moduleSetups.put( mid, new ModuleSetup( con, mid ) );
		configs.remove( mid );
		logger.info( "Перечитаны настройки модуля " + mid );
	}

	/**
	 * Объект настроек type для модуля mid, создаётся один раз конструктором
	 * (int mid, ModuleSetup moduleSetup, Setup serverSetup); для нестатического
	 * вложенного класса первым аргументом идёт outer. При mid = 0 moduleSetup равен null.
	 */
	public <T extends Config> T getConfig( int mid, Class<T> type, Object outer )
	{
		Map<Class<?>, Config> map = configs.computeIfAbsent( mid, k -> new ConcurrentHashMap<Class<?>, Config>() );
		Config result = map.get( type );
		if( result == null )
		{
			ModuleSetup moduleSetup = mid > 0 ? getModuleSetup( mid ) : null;
			try
			{
				Class<?> outerClass = type.getDeclaringClass();
				if( outerClass != null && !Modifier.isStatic( type.getModifiers() ) )
				{
					Constructor<T> constructor = type.getDeclaredConstructor( outerClass, int.class, ModuleSetup.class, Setup.class );
					constructor.setAccessible( true );
					result = constructor.newInstance( outer, mid, moduleSetup, this );
				}
				else
				{
					Constructor<T> constructor = type.getDeclaredConstructor( int.class, ModuleSetup.class, Setup.class );
					constructor.setAccessible( true );
					result = constructor.newInstance( mid, moduleSetup, this );
				}
			}
			catch( ReflectiveOperationException e )
			{
				throw new IllegalStateException( "Ошибка создания настроек " + type.getName(), e );
			}
			map.put( type, result );
		}
		return type.cast( result );
	}

	/**
	 * Последний день закрытого учётного периода (ключ close.period.date, дд.мм.гггг); null - периода нет.
	 */
	public Date getClosePeriodDate()
	{
		String value = get( "close.period.date", null );
		Date result = TimeUtils.parseDate( value, "dd.MM.yyyy" );
		if( result == null && Utils.notBlankString( value ) )
		{
			logger.error( "Неверная дата close.period.date: " + value );
		}
		return result;
	}

	/**
	 * Проверка дат по закрытому периоду действует для всех действий, пока период задан.
	 */
	public boolean isDateCheckingEnabled( String actionName, int mid )
	{
		return getClosePeriodDate() != null;
	}

	/**
	 * false, если одна из дат (не null) приходится на закрытый период (по его последний день включительно).
	 */
	public boolean checkDatesByClosedDate( Date oldDate, Date newDate )
	{
		Date closeDate = getClosePeriodDate();
		if( closeDate == null )
		{
			return true;
		}
		return ( oldDate == null || TimeUtils.dateBefore( closeDate, oldDate ) )
			&& ( newDate == null || TimeUtils.dateBefore( closeDate, newDate ) );
	}

	/**
	 * Значение-папка (или URL), всегда оканчивающееся на "/".
	 */
	public String getFolderPathParam( String key, String def )
	{
		String value = get( key, def );
		if( value != null && !value.endsWith( "/" ) )
		{
			value += "/";
		}
		return value;
	}

	/**
	 * Настраивает log4j из файла свойств.
	 */
	public void logConfigure( String file )
	{
		PropertyConfigurator.configure( file );
	}
}
