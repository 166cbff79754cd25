/*
 * Caches one ScriptMachine per function id and one evaluated ScriptInstance per library name in
 * concurrent maps, both held by a lazily created singleton. getManager builds threaded machines
 * with the script.timeout setting (default 600 seconds) when a global Setup exists. It falls back
 * to plain machines when there is no Setup or reading it throws. flushCache empties both maps and
 * the function cache, so later lookups rebuild everything from current data.
 */
package seltevo.billing.server.script.bean;

import seltevo.billing.common.BGException;

import bsh.EvalError;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptLibraryManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class ScriptMachineManager
{
	private static final Logger logger = Logger.getLogger(ScriptMachineManager.class);
	private static ScriptMachineManager	manager;

	public static ScriptMachineManager getManager()
	{
		if( manager == null )
		{
			try
			{
				Setup setup = null;
				if( ( setup = Setup.getSetup() ) != null )
				{
					final int timeout = setup.getInt( "script.timeout", 600 );
					manager = new ScriptMachineManager()
					{
						@Override
						protected ScriptMachine newScriptMachine( Function f )
						{
							return new ScriptMachine.ThreadedScriptMachine( new ScriptInstance( f ), timeout );
						}
					};
				}
				else
					manager = new ScriptMachineManager();
			}
			catch(Throwable e)
			{
				// Any failure while reading the configuration falls back to a manager that builds
				// plain machines.
				manager = new ScriptMachineManager();
			}
		}
		return manager;
	}
	
	private ConcurrentHashMap<Integer, ScriptMachine> scriptCache;
	private ConcurrentHashMap<String, ScriptInstance> scriptLibraryCache;
	
	private ScriptMachineManager()
	{
		scriptCache = new ConcurrentHashMap<Integer, ScriptMachine>(); 
		scriptLibraryCache = new ConcurrentHashMap<String, ScriptInstance>(); 
	}

	public void flushCache()
	{
		scriptCache.clear();
		scriptLibraryCache.clear();
		FunctionManager.resetFunctionCache();
	}

	public ScriptMachine getScriptForFunction( Function f )
	{
		// Uses putIfAbsent so every caller gets the same machine for a given function id; a
		// machine built by a thread that loses the race is discarded.
		ScriptMachine result = scriptCache.get(f.getId());
		if(result == null)
		{
			ScriptMachine newResult = newScriptMachine( f );
			result = scriptCache.putIfAbsent( f.getId(), newResult );
			
			if(result == null)
				result = newResult;
		} 
		return result;
	}
	
	/**
	 * Overridden by the anonymous subclass in getManager to build timed machines.
	 */
	protected ScriptMachine newScriptMachine( Function f )
	{
		return new ScriptMachine( new ScriptInstance( f ) );
	}
	
	public ScriptInstance getScriptForLibrary( String name )
	{
		// A library is evaluated only once before it is cached. If loading or evaluation fails,
		// the method returns null and caches nothing, so the next call tries again.
		ScriptInstance result = scriptLibraryCache.get( name );
		if( result == null )
		{
			final Connection con = Setup.getSetup().getDBConnectionFromPool();
			try
			{
				ScriptInstance newResult = new ScriptInstance( new ScriptLibraryManager( con ).getByName( name ) );

				// выполним скрипт для наполнения контекста библиотеки
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ByteArrayOutputStream err = new ByteArrayOutputStream();
				PrintStream outPrintStream = new PrintStream( out );
				PrintStream errPrintStream = new PrintStream( err );
				newResult.eval( outPrintStream, errPrintStream, null );

				result = scriptLibraryCache.putIfAbsent( name, newResult );

				if( result == null )
					result = newResult;
			}
			catch( BGException e )
			{
				logger.error( e.getMessage(), e );
			}
			catch( EvalError e )
			{
				logger.error( e.getMessage(), e );
			}
			finally
			{
				ServerUtils.closeConnection( con );
			}
		} //  if( result == null )
		
		return result;
	}
} // class //
