/*
 * Holds the settings of one module instance's RADIUS process: values from the process settings
 * file, overlaid by module settings loaded from the database into the same inherited map. File
 * values hidden by module keys are remembered, so a key later dropped from the module settings
 * returns to its file value or disappears. reload loads again and then notifies the registered
 * listeners.
 */
package seltevo.billing.server.radius;

import seltevo.billing.server.ext.ExtSetup;
import seltevo.billing.server.processor.LC_LimitChecker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Настройки процесса RADIUS одного экземпляра модуля: файл настроек процесса (база данных, порты)
 * и поверх него настройки экземпляра модуля из базы.
 */
public class RadiusSetup
	extends ExtSetup
{
	private static final Logger logger = Logger.getLogger( RadiusSetup.class );

	private static volatile RadiusSetup instance;

	private final int mid;

	// ключи, взятые из настроек модуля
	private Set<String> moduleKeys = new HashSet<String>();

	// значения из файла настроек процесса для ключей, заданных в настройках модуля
	private final Map<String, String> fileValues = new HashMap<String, String>();

	private volatile LC_LimitChecker limitChecker;

	/**
	 * The list is copy-on-write, so listeners can be added while reload iterates over it.
	 */
	private final List<ActionListener> actionListeners = new CopyOnWriteArrayList<ActionListener>();

	/**
	 * @param bundle файл настроек процесса ("data.data" - data/data.properties)
	 * @param mid код экземпляра модуля
	 */
	public RadiusSetup( String bundle, int mid )
		throws SQLException
	{
		super( bundle );
		this.mid = mid;
		// The pool must exist before loadModuleConfig takes a connection from it.
		initConnectionPool();
		loadModuleConfig();
		// The instance is published only after a successful load, so a constructor that throws
		// leaves getSetup unchanged.
		instance = this;
	}

	public static RadiusSetup getSetup()
	{
		return instance;
	}

	public int getModuleId()
	{
		return mid;
	}

	public LC_LimitChecker getLimitChecker()
	{
		return limitChecker;
	}

	public void setLimitChecker( LC_LimitChecker limitChecker )
	{
		this.limitChecker = limitChecker;
	}

	/**
	 * Слушатели перечитывания настроек (команда "reload").
	 */
	public void addActionListener( ActionListener listener )
	{
		actionListeners.add( listener );
	}

	/**
	 * Перечитывает настройки модуля и извещает слушателей командой "reload".
	 */
	public void reload()
		throws SQLException
	{
		loadModuleConfig();
		ActionEvent event = new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "reload" );
		for( ActionListener listener : actionListeners )
		{
			try
			{
				// A failing listener is logged and the remaining listeners are still notified.
				listener.actionPerformed( event );
			}
			catch( Exception e )
			{
				logger.error( e.getMessage(), e );
			}
		}
	}

	/**
	 * Synchronized because reloads can come from the bus and console threads at the same time.
	 * Example: the file has a=1, and the module gives a=2 and b=3; a=1 is saved, values become a=2
	 * and b=3, and moduleKeys is {a,b}. A later load with only b=4 leaves {a} after removeAll, so
	 * a goes back to 1 and moduleKeys becomes {b}.
	 */
	private synchronized void loadModuleConfig()
		throws SQLException
	{
		Connection con = getDBConnectionFromPool();
		try
		{
			Set<String> keys = new HashSet<String>();
			for( Map.Entry<String, String> e : new ModuleSetup( con, mid ).entrySet() )
			{
				// Only a key newly taken over by the module saves its file value; otherwise the
				// current value is already a module value.
				if( !moduleKeys.contains( e.getKey() ) )
				{
					String fileValue = values.get( e.getKey() );
					if( fileValue != null )
					{
						fileValues.put( e.getKey(), fileValue );
					}
				}
				values.put( e.getKey(), e.getValue() );
				keys.add( e.getKey() );
			}
			moduleKeys.removeAll( keys );
			for( String key : moduleKeys )
			{
				String fileValue = fileValues.remove( key );
				if( fileValue != null )
				{
					values.put( key, fileValue );
				}
				else
				{
					values.remove( key );
				}
			}
			moduleKeys = keys;
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}
}
