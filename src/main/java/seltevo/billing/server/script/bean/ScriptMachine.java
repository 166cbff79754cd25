/*
 * Runs a BeanShell script instance for a billing event and captures its standard output and error
 * in memory buffers. It times the run and can store a report in a monthly log table, sending a
 * mail and an alarm when errors, exceptions or warnings appear. runScript borrows a master and a
 * slave connection, delegates to runScriptImpl, and closes both connections in its finally block.
 * On the first run runScriptImpl evaluates the whole script; if the interpreter then defines
 * onEvent(Event, DefaultServerSetup, Connection, Connection), this and later runs invoke that
 * method instead. ThreadedScriptMachine does the same work on a shared thread pool, under the
 * caller's Subject when there is one, and stops the worker once its timeout passes.
 */
package seltevo.billing.server.script.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.script.bean.event.AdditionalActionEvent;
import seltevo.billing.server.script.bean.event.Event;
import seltevo.billing.server.util.MailMsg;

import bsh.BshMethod;
import bsh.EvalError;
import bsh.Interpreter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class ScriptMachine
{

	/**
	 * Variant that runs each script on a pool thread and waits for it at most the given number of
	 * seconds.
	 */
	public static class ThreadedScriptMachine extends ScriptMachine
	{
		/**
		 * Shared by every threaded machine; a cached pool creates threads on demand and reuses
		 * idle ones.
		 */
		private static final ExecutorService executorService = Executors.newCachedThreadPool();
		private final long seconds;

		public ThreadedScriptMachine(ScriptInstance function, int timeoutSeconds)
		{
			super(function);
			this.seconds = timeoutSeconds;
		}
		
		@Override
		protected void runScriptImpl(final DefaultServerSetup setup, final Connection con, final Connection conSlave,
				final Event event, final PrintStream outPrintStream, final PrintStream errPrintStream) throws Exception
		{
			// Takes the Subject of the calling access context so the worker runs the script with
			// the same identity; when it is null the script runs directly with no doAs.
			final Subject subject = Subject.getSubject(AccessController.getContext());
			// The worker stores its own thread here so the timeout branch can read its stack and
			// stop it.
			final AtomicReference<Thread> thread = new AtomicReference<Thread>();
			Future<Void> future = executorService.submit(new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					thread.set(Thread.currentThread());
					if (subject != null)
					{
						return Subject.doAs(subject, new PrivilegedExceptionAction<Void>()
						{
							@Override
							public Void run() throws Exception
							{
								ThreadedScriptMachine.super.runScriptImpl(setup, con, conSlave, event, outPrintStream,
										errPrintStream);
								return null;
							}
						});
					}
					else
					{
						ThreadedScriptMachine.super.runScriptImpl(setup, con, conSlave, event, outPrintStream,
								errPrintStream);
						return null;
					}
				}
			});
			try
			{
				// An exception thrown by the script arrives here wrapped in an ExecutionException
				// and passes up to the Throwable catch in runScript.
				future.get(seconds, TimeUnit.SECONDS);
			}
			catch (TimeoutException e)
			{
				// Copies the worker's current stack into the timeout exception so the log shows
				// where the script was when time ran out. The code then cancels with interruption
				// and calls stop in case the script ignores the interrupt.
				e.setStackTrace(thread.get().getStackTrace());
				future.cancel(true);
				@SuppressWarnings( "deprecation" )
				final Thread t = thread.get();
				t.stop();
				throw new ExecutionException("The script execution took more than " + seconds + " seconds and was interrupted!", e);
			}
		}
	}

	private static final Logger					log	= Logger.getLogger( "script" );
	/**
	 * The script instance this machine runs; every call and every runner share it.
	 */
	private ScriptInstance function;

	/**
	 * Strategy for running the script; runScriptImpl picks which one to use after the first
	 * evaluation.
	 */
	private abstract class ScriptRunner
	{
		public abstract Object runScript( DefaultServerSetup setup, Connection con, Connection conSlave, Event event, PrintStream outPrintStream, PrintStream errPrintStream ) throws EvalError;
	}

	/**
	 * Evaluates the whole script with the setup, both connections and the event. The method is
	 * synchronized on the runner, so concurrent evaluations through one runner run one at a time.
	 */
	private class SimpleScriptRunner extends ScriptRunner
	{
		@Override
		public synchronized Object runScript( DefaultServerSetup setup, Connection con, Connection conSlave, Event event, PrintStream outPrintStream, PrintStream errPrintStream ) throws EvalError
		{
			return function.eval( outPrintStream, errPrintStream, setup, con, conSlave, event);			
		}
	}

	/**
	 * Calls the script's onEvent with arguments in the order event, setup, con, conSlave, which
	 * matches methodOnEventArgs.
	 */
	private class InvokeScriptRunner extends ScriptRunner
	{
		@Override
		public Object runScript( DefaultServerSetup setup, Connection con, Connection conSlave, Event event, PrintStream outPrintStream, PrintStream errPrintStream ) throws EvalError
		{
			return function.invoke( "onEvent", new Object[] { event, setup, con, conSlave }, outPrintStream, errPrintStream);
		}
	}
		
	/**
	 * Null until the first run finishes choosing a runner; volatile so the unlocked check in
	 * runScriptImpl sees the runner once it is published.
	 */
	private volatile ScriptRunner scriptRunner;
	
	/**
	 * Caps the deprecation check to the first 100 runs that complete without throwing.
	 */
	private int checkCount;
	
	public ScriptMachine(ScriptInstance function)
	{		
		this.checkCount = 0;
		this.function = function;
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug("Creating script machine for function: "+function.toString());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Parameter types used to look up onEvent in the interpreter's namespace.
	 */
	private static final Class<?> [] methodOnEventArgs = new Class<?> [] {Event.class, DefaultServerSetup.class, Connection.class, Connection.class};
	
	/**
	 * Never lets a script failure propagate: output, error text, exceptions and warnings are
	 * collected and logged. When logProcess is true they are also stored through
	 * logFunctionProcess.
	 */
	public void runScript(DefaultServerSetup setup, Event event, boolean logProcess )
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream outPrintStream = new PrintStream( out );
		PrintStream errPrintStream = new PrintStream( err );
		
		StringBuilder warnings = new StringBuilder();
		StringWriter exceptions = new StringWriter();
		
        // Taken before the connections are fetched, so the process time includes borrowing them.
        long time = System.currentTimeMillis();
		
		Connection con = setup.getDBConnectionFromPool();
		Connection conSlave = setup.getDBSlaveConnectionFromPool();
		try
		{
			try
			{
				runScriptImpl( setup, con, conSlave, event, outPrintStream, errPrintStream );
				if (checkCount < 100 )
				{
					checkCount++;
					ScriptInstance.DeprecatedCheker.checkOnDeprecated(function.getInterpreter(), function, warnings);					
				}
			}
			catch (Throwable ex)
			{
				// Catching Throwable means a timeout from ThreadedScriptMachine, or any other
				// failure, becomes text in exceptions instead of ending the call.
				log.error("Eval error: "+ex.getMessage(), ex);
				
				exceptions.append(ex.getMessage()).append("\n");
				ex.printStackTrace(new PrintWriter(exceptions));
			}
			
			// For example, a start time of 1000 and an end time of 2500 give a process time of
			// 1500 ms.
			long processTime = System.currentTimeMillis() - time;
			
			log.info( "Process time => " + processTime );
			
			// The streams are flushed before the buffer sizes are read so that any buffered output
			// is counted and logged.
			outPrintStream.flush();
			errPrintStream.flush();
			
			if ( out.size() > 0 )
				log.info( out.toString() );
			if ( err.size() > 0 )
				log.error( err.toString() );
			
			if( logProcess )
			{
				logFunctionProcess( setup, con, event, function.getScript().getTitle(), out.toString(), err.toString(), exceptions.toString(), warnings.toString(), processTime );
			}
		}
		catch (Exception ex)
		{
			log.error(ex.getMessage(), ex);
		}
		finally
		{
			ServerUtils.closeConnection(con);
			ServerUtils.closeConnection(conSlave);
		}		
	}
	
	/**
	 * Double-checked selection of the runner. Only the first thread to take the lock evaluates the
	 * script and decides between plain evaluation and onEvent; threads that were waiting on the
	 * lock then take the else branch with the stored runner.
	 */
	protected void runScriptImpl(DefaultServerSetup setup, Connection con, Connection conSlave, Event event, 
			PrintStream outPrintStream, PrintStream errPrintStream) throws Exception
	{
		if (scriptRunner == null)
		{
			synchronized(this)
			{
				if (scriptRunner == null)
				{
					// This local variable shadows the field, so other threads keep seeing null
					// until the first run has finished and the field is assigned below.
					ScriptRunner scriptRunner = new SimpleScriptRunner();					

					// The first evaluation defines the script's methods in the interpreter; for a
					// script without onEvent, this evaluation does the event work itself.
					scriptRunner.runScript( setup, con, conSlave, event, outPrintStream, errPrintStream );
					
					Interpreter it = function.getInterpreter();
					
					BshMethod method = it.getNameSpace().getMethod("onEvent", methodOnEventArgs);
						
					if( method != null )
					{
						// Removes the top-level names setup, con, conSlave and event so that
						// onEvent sees only its own parameters. The first event is then handled a
						// second time by onEvent.
						it.unset( "setup" );
						it.unset( "con" );
						it.unset( "conSlave" );
						it.unset( "event" );
										
						scriptRunner = new InvokeScriptRunner();
						scriptRunner.runScript( setup, con, conSlave, event, outPrintStream, errPrintStream );		
					}
					this.scriptRunner = scriptRunner;
				}
				else
				{
					// Another thread chose the runner while this one waited for the lock.
					scriptRunner.runScript(setup, con, conSlave, event, outPrintStream, errPrintStream);
				}
			}
		}
		else
		{
			scriptRunner.runScript(setup, con, conSlave, event, outPrintStream, errPrintStream);
		}
	}
	
	/**
	 * Builds a plain-text report with generate time, stop time, process time and output, adding
	 * the error, exceptions and warnings sections only when they are not blank.
	 */
	private void logFunctionProcess(DefaultServerSetup setup, Connection con, Event event, String functionName, String out, String error, String ex, String warnings, long processTime )
	{
		// The capacity leaves about 700 characters beyond the output and error text for headers,
		// exceptions and warnings.
		StringBuffer report = new StringBuffer(out.length()+error.length()+700);
		report.append("GENERATE_TIME: ").append(TimeUtils.format(event.getGenerateTime(), "dd.MM.yy HH:mm:ss"));		
		report.append("\nEXECUTION_STOP_TIME: ").append(TimeUtils.format(new GregorianCalendar(), "dd.MM.yy HH:mm:ss"));
		report.append("\nPROCESS_TIME: ").append(processTime);
		report.append("\n\nOUT:\n").append(out);
		if( Utils.notBlankString( error ) )
			report.append("\n\nERROR:\n").append(error);
		if( Utils.notBlankString( ex ) )
			report.append("\n\nEXCEPTIONS:\n").append(ex);
		if( Utils.notBlankString( warnings ) )
			report.append("\n\nWARNINGS:\n").append(warnings);
		// The table name is derived from the month of the event's generate time, so reports are
		// split into one table per month.
		String tableName = ServerUtils.getMonthTableName("log_function_process", event.getGenerateTime().getTime());
		Connection trashCon = setup.getDBTrashOrMasterConnectionFromPool(tableName);
		try
		{
			if (!ServerUtils.tableExists(trashCon, tableName))
			{
				String query = "CREATE TABLE "+tableName+"( cid INT NOT NULL, "+
							" time DATETIME NOT NULL, "+
							" title VARCHAR(250) NOT NULL, "+
							" data TEXT NOT NULL, "+
							" KEY cid (cid) )";
				setup.checkAndCreatePeriodicTableName(trashCon, tableName, query);
			}
			
			String query="INSERT INTO "+tableName+" (cid, time, title, data) VALUES (?, ?, ?, ?)";
			PreparedStatement ps = trashCon.prepareStatement(query);
			try
			{
				ps.setInt(1, event.getContractID());
				ps.setTimestamp(2, TimeUtils.convertCalendarToTimestamp(event.getGenerateTime()));
				ps.setString(3, functionName);
				ps.setString(4, report.toString());
				
				ps.executeUpdate();
			}
			finally
			{
				ps.close();
			}
			
			// Only error, exception or warning text raises an alert; normal output alone does not.
			if( Utils.notBlankString( ex ) || Utils.notBlankString( warnings ) || Utils.notBlankString( error ) )
			{
				// Puts the contract title at the front of the report, or only the contract id when
				// no contract is found.
				Contract contract = new ContractManager( con ).getContractByID( event.getContractID() );
				if( contract != null )
				{
					report.insert( 0, "Contract "+contract.getTitle()+"\n" );
				}
				else
				{
					report.insert( 0, "Contract id "+event.getContractID()+"\n" );
				}
				
				// The mail is sent only when script.error.mail is set to a non-blank address.
				String mail = setup.get( "script.error.mail", null );
				if( Utils.notBlankString( mail ) )
				{
					new MailMsg(setup).sendMessage( mail, "Ошибка работы BGBS скрипта", report.toString() );
				}

                final String key = "bgbs.contract.script.error";
                long time = System.currentTimeMillis();
                AlarmErrorMessage message = new AlarmErrorMessage(key, "Ошибка работы BGBS скрипта", report.toString());
                
                // AlarmSender decides, per key and time, whether this alarm is sent.
                if (AlarmSender.needAlarmSend(key, time, 0))
                {
                    AlarmSender.sendAlarm(message, time);
                }
			}
		}
		catch(Exception e)
		{
			// Any failure while writing the report or sending alerts is only logged; the trash
			// connection is closed in finally.
			log.error(e.getMessage(), e);
		}
		finally
		{
			ServerUtils.closeConnection(trashCon);
		}
	}
	
	/**
	 * Returns a plain machine without the thread and timeout.
	 */
	public static final ScriptMachine newInstance(ScriptInstance script)
	{
		return new ScriptMachine(script);
	}
	
	/**
	 * Runs function 56 from four pool tasks, ten times each, through the manager, so that all of
	 * them use the same cached machine at the same time.
	 */
	protected static class ZTest 
	{
		public void sss()
		{
			final Setup setup = new Setup("data.data");
			
			FunctionManager fm = new FunctionManager( setup.getDBConnectionFromPool() );
			final Function f = fm.getFunctionByID( 56 );
			
			setup.logConfigure( "data/log4j_server.properties" );
			
			Logger.getLogger( "server" ).info( "asdasd" );
			
			ExecutorService es = Executors.newCachedThreadPool();
			es.execute( new Thread()
			{
				@Override
				public void run()
				{
					for( int i = 0; i < 10; i++ )
					{
						ScriptMachine m = ScriptMachineManager.getManager().getScriptForFunction( f );
						AdditionalActionEvent e = new AdditionalActionEvent( 455, 3333, 0 );
						m.runScript( setup, e, false );
						System.out.println( e.getReport() );
					}
				}
			});
			es.execute( new Thread()
			{
				@Override
				public void run()
				{
					for( int i = 0; i < 10; i++ )
					{
						ScriptMachine m = ScriptMachineManager.getManager().getScriptForFunction( f );
						AdditionalActionEvent e = new AdditionalActionEvent( 455, 3333, 0 );
						m.runScript( setup, e, false );
						System.out.println( e.getReport() );
					}
				}
			});
			es.execute( new Thread()
			{
				@Override
				public void run()
				{
					for( int i = 0; i < 10; i++ )
					{
						ScriptMachine m = ScriptMachineManager.getManager().getScriptForFunction( f );
						AdditionalActionEvent e = new AdditionalActionEvent( 455, 3333, 0 );
						m.runScript( setup, e, false );
						System.out.println( e.getReport() );
					}
				}
			});
			es.execute( new Thread()
			{
				@Override
				public void run()
				{
					for( int i = 0; i < 10; i++ )
					{
						ScriptMachine m = ScriptMachineManager.getManager().getScriptForFunction( f );
						AdditionalActionEvent e = new AdditionalActionEvent( 455, 3333, 0 );
						m.runScript( setup, e, false );
						System.out.println( e.getReport() );
					}
				}
			});

			es.shutdown();
			
			try
			{
				// Waits at most an hour for the four tasks to finish.
				es.awaitTermination( 1, TimeUnit.HOURS );
			}
			catch( InterruptedException e )
			{
				e.printStackTrace();
			}
		}
	}
}
