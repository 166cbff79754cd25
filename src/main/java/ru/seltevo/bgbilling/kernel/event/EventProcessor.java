/*
 * Runs the script functions bound to a local event synchronously. request builds the key from the
 * module id and the event's class name and loads event-processing functions through
 * FunctionManager. It evaluates each matching function via ScriptInstance with the event, the
 * setup, and a master and a slave pooled connection. Each run's output and error streams are
 * logged afterwards, and both connections are closed at the end.
 */
package ru.seltevo.bgbilling.kernel.event;

import seltevo.billing.common.BGException;
import seltevo.billing.server.script.bean.Function;
import seltevo.billing.server.script.bean.FunctionManager;

import bsh.EvalError;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Обработка локальных событий: сразу, в потоке вызывающего, выполняет функции скриптов,
 * привязанные к событию как "mid_ИмяКлассаСобытия" (например 1_WiFiGetLoginsOnEmailEvent).
 */
public class EventProcessor
{
	private static final Logger log = Logger.getLogger( "script" );

	/**
	 * Eagerly created singleton, holding no state apart from the logger.
	 */
	private static final EventProcessor instance = new EventProcessor();

	public static EventProcessor getInstance()
	{
		return instance;
	}

	/**
	 * Ошибка функции прерывает обработку и передаётся вызывающему.
	 */
	public void request( LocalEvent event )
		throws BGException
	{
		// getSimpleName drops the package, so same-named event classes in different packages share
		// a key.
		String key = event.getModuleId() + "_" + event.getClass().getSimpleName();
		log.info( "Process local event " + key + "; cid: " + event.getContractId() );

		Setup setup = Setup.getSetup();
		Connection con = setup.getDBConnectionFromPool();
		Connection conSlave = null;
		try
		{
			// Taken inside try so the master connection is still closed if getting the slave
			// fails.
			conSlave = setup.getDBSlaveConnectionFromPool();
			// Ids already run: done.add returns false for a repeated id, so a function listed
			// twice is evaluated only once.
			Set<Integer> done = new HashSet<Integer>();
			for( Function f : new FunctionManager( con ).getEventProcessFunctions() )
			{
				if( !f.getEventTypeIdList().contains( key ) || !done.add( f.getId() ) )
				{
					continue;
				}

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ByteArrayOutputStream err = new ByteArrayOutputStream();
				PrintStream outPrintStream = new PrintStream( out );
				PrintStream errPrintStream = new PrintStream( err );
				try
				{
					new ScriptInstance( f ).eval( outPrintStream, errPrintStream, setup, con, conSlave, event );
				}
				catch( EvalError e )
				{
					log.error( "Eval error: " + e.getMessage(), e );
					throw new BGException( "Ошибка выполнения функции \"" + f.getTitle() + "\": " + e.getMessage(), e );
				}
				finally
				{
					outPrintStream.flush();
					errPrintStream.flush();
					if( out.size() > 0 )
						log.info( out.toString() );
					if( err.size() > 0 )
						log.error( err.toString() );
				}
			}
		}
		finally
		{
			ServerUtils.closeConnection( con, conSlave );
		}
	}
}
