/*
 * Static hub of the billing server: start reads the setup, loads modules, starts the event bus,
 * event processor, HTTP server, alarms and scheduler, in that order. loadModules fills three
 * static maps, module entries by mid, their started instances by mid, and kernel modules by name,
 * which Executer and ModuleEventProcessor read through the package-private getters. startHttp
 * mounts three Executer servlets that differ only by sub, plus stylesheets served from the class
 * path.
 */
package seltevo.billing.server;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.EventBusListener;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.service.bean.BGInstalledModule;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;
import seltevo.billing.server.task.Scheduler;

import java.net.URL;
import java.sql.Connection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import ru.seltevo.bgbilling.kernel.admin.server.errorlog.DatabaseCheckTask;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Запуск сервера биллинга: настройки, модули, HTTP (/bgbilling/: executer - операторы,
 * webexecuter - личный кабинет абонента, pubexecuter - открытые страницы).
 */
public class Server
{
	private static final Logger log = Logger.getLogger(Server.class);

	/**
	 * Set by start or loadModules; null until one of them runs.
	 */
	private static Setup setup;

	/** Экземпляры модулей (таблица module) по mid. */
	private static final Map<Integer, BGModule> moduleMap = new TreeMap<Integer, BGModule>();
	/**
	 * Holds only mids whose module started, so it can have fewer entries than moduleMap.
	 */
	private static final Map<Integer, ApplicationModule> moduleInstances = new HashMap<Integer, ApplicationModule>();
	/** Модули ядра (installed_modules, тип 'kernel') по имени. */
	private static final Map<String, ApplicationModule> kernelModules = new HashMap<String, ApplicationModule>();

	private static org.eclipse.jetty.server.Server httpServer;

	public static void main(String[] args) throws Exception
	{
		// start returns once HTTP listens; join keeps main blocked until the HTTP server stops.
		start();
		httpServer.join();
	}

	public static Setup getSetupData()
	{
		return setup;
	}

	/**
	 * Запускает сервер и возвращает управление, когда HTTP уже принимает запросы.
	 */
	public static void start() throws Exception
	{
		setup = new Setup("data.data");
		setup.logConfigure("data/log4j_server.properties");
		log.info("Starting server...");

		// Modules load before the event processor and HTTP start, so the first event or request
		// already finds them.
		loadModules(setup);
		BillingEventBus.initBus(setup, true, true);
		BillingEventBus.addBusEventListener(new EventBusListener());
		EventProcessor.initProcessor(setup, true, new ModuleEventProcessor());
		startHttp();
		AlarmSender.initSender(setup);
		AlarmSender.registerAlarmTask(new DatabaseCheckTask());
		new Scheduler(setup).start();

		log.info("Server started");
	}

	/**
	 * Создает и инициализирует модули таблицы module и модули ядра (при запуске сервера и в
	 * программах, запускаемых вручную).
	 */
	public static void loadModules(Setup setupData) throws Exception
	{
		// Sets the static setup, so code that calls only loadModules still gets getSetupData.
		setup = setupData;
		// The same JNDI context is handed to every module's start.
		Context context = new InitialContext();
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			ModuleAndServiceManager manager = new ModuleAndServiceManager(con);
			for(BGModule module : manager.getModules())
			{
				BGInstalledModule installed = module.getBaseModule();
				// Disabled entries and those whose type is not module are skipped.
				if(!installed.isEnabled() || !"module".equals(installed.getType()))
				{
					continue;
				}
				// Put in the map before starting, so a module that fails to start still has an
				// entry but no instance.
				moduleMap.put(module.getId(), module);
				ApplicationModule instance = startModule(installed, con, context);
				if(instance != null)
				{
					moduleInstances.put(module.getId(), instance);
					log.info("Module " + module.getName() + " mid=" + module.getId() + " started");
				}
			}
			for(BGInstalledModule installed : manager.getInstalledModules(new String[] { "kernel" }))
			{
				if(!installed.isEnabled())
				{
					continue;
				}
				ApplicationModule instance = startModule(installed, con, context);
				if(instance != null)
				{
					// Keyed by name, so a later kernel module with the same name replaces the
					// earlier one.
					kernelModules.put(installed.getName(), instance);
					log.info("Kernel module " + installed.getName() + " started");
				}
			}
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
	}

	private static ApplicationModule startModule(BGInstalledModule installed, Connection con, Context context)
	{
		// A null module class is skipped without logging.
		ApplicationModule instance = installed.getModuleClass();
		if(instance == null)
		{
			return null;
		}
		try
		{
			// init runs before start; any exception from either is logged and the module is left
			// out instead of stopping the server.
			instance.init(con);
			instance.start(context);
			return instance;
		}
		catch(Exception e)
		{
			log.error("Module " + installed.getName() + " not started", e);
			return null;
		}
	}

	private static void startHttp() throws Exception
	{
		// Port from the http.port setting, with 8080 as the fallback passed to it.
		int port = setup.getInt("http.port", 8080);
		httpServer = new org.eclipse.jetty.server.Server(port);

		// SESSIONS turns on HTTP sessions, which webLogin needs to keep the contract between
		// requests.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/bgbilling");
		context.addServlet(new ServletHolder(new Executer()), "/executer");
		context.addServlet(new ServletHolder(new Executer("web.")), "/webexecuter");
		context.addServlet(new ServletHolder(new Executer("pub.")), "/pubexecuter");

		// Таблицы стилей из xsl/ на пути классов.
		URL xsl = Server.class.getClassLoader().getResource("xsl/");
		if(xsl != null)
		{
			ServletHolder holder = new ServletHolder(new DefaultServlet());
			holder.setInitParameter("resourceBase", xsl.toExternalForm());
			// pathInfoOnly maps /xsl/main.xsl to main.xsl inside the folder, and dirAllowed false
			// turns off directory listings.
			holder.setInitParameter("pathInfoOnly", "true");
			holder.setInitParameter("dirAllowed", "false");
			context.addServlet(holder, "/xsl/*");
		}
		else
		{
			log.warn("xsl/ not found on the class path");
		}

		httpServer.setHandler(context);
		httpServer.start();
		log.info("HTTP port " + port);
	}

	/**
	 * Модуль по mid (таблица module) или null.
	 */
	static BGModule getModule(int mid)
	{
		return moduleMap.get(mid);
	}

	static Collection<BGModule> getModules()
	{
		// A view of the map, not a copy, in ascending mid order.
		return moduleMap.values();
	}

	/**
	 * Первый экземпляр модуля с данным именем или null.
	 */
	static BGModule getModule(String name)
	{
		// Scans in ascending mid order because moduleMap is a TreeMap, so the lowest mid with that
		// name wins.
		for(BGModule module : moduleMap.values())
		{
			if(module.getName().equals(name))
			{
				return module;
			}
		}
		return null;
	}

	static ApplicationModule getModuleInstance(int mid)
	{
		return moduleInstances.get(mid);
	}

	static ApplicationModule getKernelModule(String name)
	{
		return kernelModules.get(name);
	}

	static Collection<ApplicationModule> getKernelModules()
	{
		return kernelModules.values();
	}
}
