package seltevo.billing.server.radius;

import seltevo.billing.server.script.bean.event.EventProcessor;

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
		int mid = Integer.parseInt( args[0] );
		String bundle = args.length > 1 ? args[1] : "data.data";

		Setup setup = new Setup( bundle );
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

		RadiusListener listener = new RadiusListener( setup, processor );
		listener.start();
		return listener;
	}
}
