/*
 * Loads the server plugins list once and caches the manager in a static field. If the query fails,
 * that caller still gets the partly filled manager, but it is not cached, so the next getManager
 * call retries. Plugins are keyed by name and kept in row-id order. getInvokeablePoints filters
 * them by the enabled flag and by whether the plugin object implements the requested type.
 */
package ru.seltevo.bgbilling.kernel.plugin.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Плагины сервера: строки installed_modules с type='plugin', прочитанные при первом обращении.
 * Если плагинов нет, список пуст.
 */
public class BGPluginManagerServer
{
	private static final Logger logger = Logger.getLogger( BGPluginManagerServer.class );

	/**
	 * Assigned only after a load without SQLException.
	 */
	private static BGPluginManagerServer manager;

	/**
	 * Keyed by the name column (BGPluginServer.getId); a later row with the same name replaces the
	 * earlier one.
	 */
	private Map<String, BGPluginServer> plugins = new LinkedHashMap<String, BGPluginServer>();

	private boolean loadFailed;

	/**
	 * synchronized, so concurrent first calls run one query at a time.
	 */
	public static synchronized BGPluginManagerServer getManager()
	{
		if( manager == null )
		{
			BGPluginManagerServer loaded = new BGPluginManagerServer();
			if( !loaded.loadFailed )
			{
				manager = loaded;
			}
			// A failed load is returned as well and may hold the rows read before the error.
			return loaded;
		}
		return manager;
	}

	private BGPluginManagerServer()
	{
		Connection con = Setup.getSetup().getDBConnectionFromPool();
		try
		{
			try( PreparedStatement ps = con.prepareStatement( "SELECT id, enabled, name, title, pack_server FROM installed_modules WHERE type='plugin' ORDER BY id" );
				ResultSet rs = ps.executeQuery() )
			{
			while( rs.next() )
			{
				BGPluginServer plugin = new BGPluginServer( rs.getInt( "id" ), rs.getString( "name" ), rs.getString( "title" ),
					rs.getString( "pack_server" ), rs.getBoolean( "enabled" ) );
				plugins.put( plugin.getId(), plugin );
			}
			}
		}
		catch( SQLException e )
		{
			loadFailed = true;
			logger.error( "Ошибка загрузки списка плагинов: " + e.getMessage(), e );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}

	/**
	 * Плагины по имени.
	 */
	public Map<String, BGPluginServer> getPluginsMap()
	{
		// Returns the field itself, so changes made by the caller alter the manager's list.
		return plugins;
	}

	/**
	 * Точки подключения типа type всех включенных плагинов, а с withDisabled - и выключенных.
	 */
	public <T> Collection<T> getInvokeablePoints( Class<T> type, boolean withDisabled )
	{
		List<T> result = new ArrayList<T>();
		for( BGPluginServer plugin : plugins.values() )
		{
			if( withDisabled || plugin.isEnabled() )
			{
				// null for a plugin whose class failed to load or does not implement type, and
				// such a plugin is skipped.
				T point = plugin.getInvokeablePoint( type );
				if( point != null )
				{
					result.add( point );
				}
			}
		}
		return result;
	}
}
