/*
 * Starts the RADIUS process of one Dial-Up module instance. main reads the module id and an
 * optional settings bundle, prepares global settings and logging, then hands a RadiusSetup to
 * start. start sets up the event processor, the antispam ban and the request processor, subscribes
 * to reload events, optionally opens the admin console, and starts the listener last. The event
 * bus and the console "reload" command share the same reload method.
 */
package seltevo.billing.server.radius;

import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;
import seltevo.billing.server.admin.eventbus.event.ConfigReloadEvent;
import seltevo.billing.server.ext.ExtAdminSocketListener;
import seltevo.billing.server.script.bean.event.EventProcessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusListener;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpRadiusProcessor;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Процесс RADIUS экземпляра модуля Dial-Up: RadiusDialup &lt;mid&gt; [файл настроек, data.data].
 * С сервером связан только через базу: события скриптов ставятся в очередь, их выполняет сервер.
 */
public class RadiusDialup
{
	private static final Logger logger = Logger.getLogger( RadiusDialup.class );

	public static void main( String[] args )
		throws Exception
	{
		// The module id is required: a missing or non-numeric first argument stops startup with an
		// exception.
		int mid = Integer.parseInt( args[0] );
		String bundle = args.length > 1 ? args[1] : "data.data";

		Setup setup = new Setup( bundle );
		// This is set before log4j is configured, so the log properties can refer to
		// ${radius.mid}.
		System.setProperty( "radius.mid", String.valueOf( mid ) );
		setup.logConfigure( "data/log4j_radius.properties" );

		// настройки модуля регистрируются до загрузки класса обработчика
		start( new RadiusSetup( bundle, mid ) );
	}

	/**
	 * Запуск обработчика и приема запросов; глобальные настройки (Setup) уже созданы.
	 */
	public static RadiusListener start( RadiusSetup setup )
		throws Exception
	{
		logger.info( "Starting RADIUS process of module " + setup.getModuleId() );

		EventProcessor.initProcessor( Setup.getSetup(), false );
		Antispam.initAntispam( setup );

		DialUpRadiusProcessor processor = new DialUpRadiusProcessor( setup, setup.getModuleId() );

		// событие шины ConfigReloadEvent модуля перечитывает настройки
		BillingEventBus.addBusEventListener( events -> {
			for( BillingBusEvent event : events )
			{
				// Only reload events for this module id count, and each matching event in a batch
				// triggers its own reload.
				if( event instanceof ConfigReloadEvent && ((ConfigReloadEvent)event).getModuleId() == setup.getModuleId() )
				{
					reload( setup );
				}
			}
		} );

		// With the default 0 or a negative port, no console is opened.
		int consolePort = setup.getInt( "radius.console.port", 0 );
		if( consolePort > 0 )
		{
			new ExtAdminSocketListener( logger, consolePort, setup, ( socket, log ) -> {
				try
				{
					new Console( socket, log, setup, processor ).start();
				}
				catch( IOException e )
				{
					log.error( e.getMessage(), e );
				}
			} ).start();
		}

		// The listener starts last, once the processor, the reload hook and the console are ready.
		RadiusListener listener = new RadiusListener( setup, processor );
		listener.start();
		return listener;
	}

	private static void reload( RadiusSetup setup )
	{
		// Errors are logged and not rethrown, so the bus listener and the console session keep
		// running.
		try
		{
			setup.reload();
			logger.info( "Config reloaded" );
		}
		catch( Exception e )
		{
			logger.error( e.getMessage(), e );
		}
	}

	/**
	 * Консоль процесса: строка - команда, параметры с первого "-" ("ps -login 123 -nas 10.0.0.1");
	 * ответ - текст и пустая строка. status - состояние, reload - перечитать настройки,
	 * остальное - команды обработчика (ps, kill, drop, banlist, set_levels).
	 */
	private static class Console
		extends ExtAdminSocketListener.ExtAdminSocketThread
	{
		private final RadiusSetup setup;
		private final DialUpRadiusProcessor processor;

		public Console( Socket socket, Logger log, RadiusSetup setup, DialUpRadiusProcessor processor )
			throws IOException
		{
			super( socket, log );
			this.setup = setup;
			this.processor = processor;
		}

		@Override
		public void run()
		{
			try( BufferedReader reader = new BufferedReader( new InputStreamReader( in, StandardCharsets.UTF_8 ) );
				 Writer writer = new OutputStreamWriter( out, StandardCharsets.UTF_8 ) )
			{
				for( String line; (line = reader.readLine()) != null; )
				{
					// For example, "ps -login 123" gives the command "ps" and the parameters
					// "-login 123". "set_levels 2" has no dash, so the whole line is the command
					// and the parameters are empty.
					int dash = line.indexOf( '-' );
					String command = (dash < 0 ? line : line.substring( 0, dash )).trim();
					String result;
					if( command.equals( "status" ) )
					{
						result = processor.getStatus();
					}
					else if( command.equals( "reload" ) )
					{
						reload( setup );
						result = "OK";
					}
					else
					{
						result = processor.executeCommand( command, dash < 0 ? "" : line.substring( dash ) );
					}
					// A null result means the processor does not know the command. Trailing
					// newlines are cut and a blank line ends each answer: "OK\n\n" is written back
					// as "OK\n\n", and an empty result becomes a single "\n".
					String text = result != null ? result.replaceAll( "\\n+$", "" ) : "Unknown command: " + command;
					writer.write( text.isEmpty() ? "\n" : text + "\n\n" );
					writer.flush();
				}
			}
			catch( Exception e )
			{
				// Any error ends the session, and the try block closes the reader and the writer.
				log.error( e.getMessage(), e );
			}
		}
	}
}
