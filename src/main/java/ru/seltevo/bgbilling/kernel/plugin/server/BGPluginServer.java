package ru.seltevo.bgbilling.kernel.plugin.server;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;

/**
 * Установленный плагин (строка installed_modules с type='plugin'). Серверный класс плагина -
 * pack_server + ".Plugin"; его точки подключения - интерфейсы, которые этот класс реализует.
 */
public class BGPluginServer
{
	private static final Logger logger = Logger.getLogger( BGPluginServer.class );

	private int pluginUID;
	private String id;
	private String name;
	private boolean enabled;
	private Object plugin;

	BGPluginServer( int pluginUID, String id, String name, String packageServer, boolean enabled )
	{
		this.pluginUID = pluginUID;
		this.id = id;
		this.name = name;
		this.enabled = enabled;
		if( Utils.notBlankString( packageServer ) )
		{
			try
			{
				plugin = Class.forName( packageServer + ".Plugin" ).getDeclaredConstructor().newInstance();
			}
			catch( Exception e )
			{
				logger.error( "Ошибка загрузки плагина " + id + ": " + e.getMessage(), e );
			}
		}
	}

	/**
	 * Код плагина (installed_modules.id).
	 */
	public int getPluginUID()
	{
		return pluginUID;
	}

	/**
	 * Имя плагина (installed_modules.name).
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * Название плагина (installed_modules.title).
	 */
	public String getName()
	{
		return name;
	}

	boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Точка подключения типа type или null, если плагин ее не предоставляет.
	 */
	public <T> T getInvokeablePoint( Class<T> type )
	{
		return type.isInstance( plugin ) ? type.cast( plugin ) : null;
	}
}
