/*
 * Implements the dial-up RADIUS processor: the constructor wires up limit checking, DNS updates,
 * alarms and IP pools, restores each NAS's connections on a small thread pool, then starts the
 * flow collectors and monitors. For an Access-Request, newRadiusSession splits the user name into
 * login and realm, authorization builds a DialUpSessionRealtime and runs the tariff, price,
 * filter, NAS, service, realm and limit checks, and a passing session gets its reply attributes
 * and an IP address and is registered on its NAS. authenticationImpl can turn a reject into an
 * accept through the same address-and-register step. Both paths take the lock on this processor
 * for that step, which collectorInit also holds. The console commands and the status report work
 * over the live connection lists and flow listeners.
 */
package ru.seltevo.bgbilling.modules.dialup.radius;

import seltevo.billing.common.BGException;
import seltevo.billing.common.IPUtils;
import seltevo.billing.common.IpNet;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.common.VersionInfo;
import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.call.bean.CardCallUtils;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.card.bean.Card;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractStatusManager;
import seltevo.billing.server.dialup.DetailCompressRules;
import seltevo.billing.server.dialup.bean.DialUpLogin;
import seltevo.billing.server.dialup.bean.DialUpLoginManager;
import seltevo.billing.server.dialup.bean.DialUpLoginParameter;
import seltevo.billing.server.dialup.bean.DialUpLoginParameterManager;
import seltevo.billing.server.dialup.traffic.Traffic;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.processor.LC_LimitChecker;
import seltevo.billing.server.processor.LoginError;
import seltevo.billing.server.processor.dialup.ConnectionCountChecker;
import seltevo.billing.server.processor.dialup.DNSUpdater;
import seltevo.billing.server.processor.dialup.DialUpSessionRealtime;
import seltevo.billing.server.processor.dialup.EventBusListener;
import seltevo.billing.server.processor.dialup.LevelManager;
import seltevo.billing.server.processor.dialup.RejectToAccept;
import seltevo.billing.server.processor.dialup.UpdateSuspendedSetter;
import seltevo.billing.server.processor.dialup.UsedConnectionsMonitor;
import seltevo.billing.server.radius.Antispam;
import seltevo.billing.server.radius.RadiusSetup;
import seltevo.billing.server.tariff.bean.TimeTypeCache;
import seltevo.billing.server.util.ConsoleTable;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.admin.server.errorlog.DatabaseCheckTask;
import ru.seltevo.bgbilling.kernel.network.radius.AbstractRadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListener;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.eap.EAPSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasList;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionManager;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.logging.NestedContext;
import ru.seltevo.common.util.RangedLongSet;

public class DialUpRadiusProcessor
		extends AbstractRadiusProcessor< DialUpNasConnection, DialUpNas, DialUpRadiusSessionParams >
{
	/**
	 * Fixes the base iterator's type parameters to the dial-up connection and NAS types.
	 */
	public static interface ConnectionIterator
			extends RadiusProcessor.ConnectionIterator< DialUpNasConnection, DialUpNas >
	{}

	/**
	 * NAS list whose factory method produces DialUpNas objects, so every NAS the base list loads
	 * or reloads is of the dial-up type.
	 */
	static class DialupNasList
			extends NasList< DialUpNasConnection, DialUpNas >
	{
		@Override
		protected DialUpNas newNas( RadiusSetup setup, RadiusProcessor< DialUpNasConnection, DialUpNas, ? > processor, int id, DialUpNas oldNas, InetAddress nasIPAddress,
				String nasIdentifier, int vendorCode, ParameterMap conf, byte[] secret, ConcurrentMap< String, DialUpNasConnection > connections, String script,
				NasConnectionInspector inspector )
		{
			// The cast holds because this list is handed to the base class only by the
			// DialUpRadiusProcessor constructor.
			return new DialUpNas( setup, (DialUpRadiusProcessor)processor, id, oldNas, nasIPAddress, nasIdentifier, vendorCode, conf, secret, connections, script, inspector );
		}
	}

	private static final Logger logger = Logger.getLogger( DialUpRadiusProcessor.class );

	/**
	 * Copy-on-write list: getStatus iterates it without the processor lock, and those loops see a
	 * snapshot and do not fail while collectorInit clears and refills it.
	 */
	private List< DialUpFlowListener > flowListenerList = new CopyOnWriteArrayList< DialUpFlowListener >();

	/**
	 * Set from session_detail.insertReplace greater than 0, both in the constructor and in
	 * reloadConfig; volatile so other threads see a reload.
	 */
	public static volatile boolean SESSION_DETAIL_REPLACE = false;

	/**
	 * Request option a script may set; when it is positive, authorization uses it as the session's
	 * service time in place of the NAS setting.
	 */
	public final static RadiusPacket.RadiusPacketOption< Integer > SERVICE_TIME = new RadiusPacket.RadiusPacketOption<>( "service_time" );

	/**
	 * Pool name to address ranges, built by initPools and replaced as a whole unmodifiable map on
	 * each reload; setIpAddr passes it to the NAS when it looks for a free address.
	 */
	private Map< String, RangedLongSet > ipPools;
	
	/**
	 * Alarm fullness percent per pool name, read from pool.alarm.fullness.<pool>; values above
	 * 100, including unparsable ones, are never stored.
	 */
	private Map< String, Float> poolAlarmFullnessPercent;
	
	// используемые ip адреса - хранилище
	public static final IpAddressSet usedAddressSet = new IpAddressSet();

	// статические ip адреса
	public final StaticAddressMonitor staticAddressMonitor;

	/**
	 * Recreated on each reloadConfig after the old instance is shut down.
	 */
	private UpdateSuspendedSetter updateSuspendedSetter;

	/**
	 * 0 disables the duplicate check; checkDuplicateSession treats 2 and 3 specially and any other
	 * positive value as a plain kill. Read only in the constructor, so a reload does not change
	 * it.
	 */
	private int checkDuplicateSessionOnSessionLimit = 0;

	public DialUpRadiusProcessor( RadiusSetup setup, int mid )
			throws BGException
	{
		super( setup, "dialup", mid, new DialupNasList() );

		// The newer key check.duplicate.session wins; the older check_duplicate_session is used
		// only as its default.
		checkDuplicateSessionOnSessionLimit = setup.getInt( "check.duplicate.session", setup.getInt( "check_duplicate_session", 0 ) );

		DialUpRadiusProcessor.SESSION_DETAIL_REPLACE = setup.getInt( "session_detail.insertReplace", 0 ) > 0;

		DetailCompressRules.initCompressRule( setup );

		// инициализация проверки остатков
		LC_LimitChecker limitChecker = new LC_LimitChecker()
		{
			// Counts the login's connections in working status across all NASes; the limit checker
			// calls this when it needs the live session count.
			@Override
			protected int getLoginSessionsCount( int lid )
			{
				int result = 0;
				for( DialUpNasConnection connection : DialUpRadiusProcessor.this.connections() )
				{
					DialUpSessionRealtime session = connection.getSession();
					if( session.getLogin().getId() == lid && connection.getStatus() == NasConnection.Status.working )
						result++;
				}
				return result;
			}
		};
		// init must run before the checker is stored, because authorization takes it back from
		// setup through getLimitChecker.
		limitChecker.init( setup );
		setup.setLimitChecker( limitChecker );

		DNSUpdater.initUpdater( setup, this );

		setup.set( "app.name", System.getProperty( "app.name", "BGRadiusDialup" ) );

		// инициализация системы отправки алармов
		AlarmSender.initSender( setup );
		// A fresh DatabaseCheckTask is registered right after the sender is set up from the
		// current configuration.
		AlarmSender.registerAlarmTask( new DatabaseCheckTask() );

		// инициализация пулов
		initPools();

		// Four worker threads run the per-NAS restore tasks in parallel; the pool is shut down
		// once all tasks have been waited on.
		ExecutorService executorService = Executors.newFixedThreadPool( 4 );
		List< Callable< Void > > tasks = new ArrayList<>();
		List< AtomicInteger > counters = new ArrayList<>();

		// определение количества активных сессий или соединений
		int count = 0;
		// Each NAS gets its own counter; count adds up the counter values read right after
		// restoreConnections builds the task and before it runs, which is the baseline printCount
		// measures progress against.
		for( DialUpNas nas : nasList.nases() )
		{
			AtomicInteger counter = new AtomicInteger();
			counters.add( counter );

			tasks.add( nas.restoreConnections( setup, nasList, counter ) );

			count += counter.get();
		}

		List< Future< Void > > futures = new ArrayList<>();
		try
		{
			for( Callable< Void > t : tasks )
				futures.add( executorService.submit( t ) );

			// Waits on the futures one at a time, polling every 5 seconds and logging progress on
			// each pass. A failed task only has its cause logged, so the other NASes still
			// restore; an interrupt leaves the remaining futures unwaited.
			for( Future< Void > f : futures )
			{
				while( !f.isDone() )
				{
					try
					{
						f.get( 5, TimeUnit.SECONDS );
					}
					catch( CancellationException e )
					{}
					catch( ExecutionException e )
					{
						logger.error( e.getMessage(), e );
					}
					catch( TimeoutException e )
					{
						printCount( count, counters );
					}

					printCount( count, counters );
				}
			}

			printCount( count, counters );
		}
		catch( InterruptedException e )
		{
			logger.error( e.getMessage(), e );
		}

		// shutdown accepts no new tasks but lets any still running finish.
		executorService.shutdown();

		// Collectors start only after restoration so the flow listeners receive the NAS list in
		// its restored state.
		collectorInit();

		// Both monitors are created for their side effects; no reference to them is kept.
		new UsedConnectionsMonitor( this );
		new ConnectionCountChecker( this );

		updateSuspendedSetter = new UpdateSuspendedSetter( setup, this );

		BillingEventBus.initBus( setup, false, true );

		// инициализация обработчика событий шины
		BillingEventBus.addBusEventListener( new EventBusListener( this, setup ) );

		RejectToAccept.initRejectToAccept( setup );

		// Created last; setIpAddr relies on it for static addresses, so no request may need an
		// address before this point.
		staticAddressMonitor = new StaticAddressMonitor( this, setup, mid );
	}

	/**
	 * Repeats the constructor's configuration steps except connection restore, the monitors, the
	 * event bus and the static address monitor. The old UpdateSuspendedSetter is shut down before
	 * its replacement is built.
	 */
	@Override
	protected void reloadConfig()
	{
		super.reloadConfig();

		DialUpRadiusProcessor.SESSION_DETAIL_REPLACE = setup.getInt( "session_detail.insertReplace", 0 ) > 0;

		DetailCompressRules.initCompressRule( setup );

		DNSUpdater.initUpdater( setup, this );

		// инициализация системы отправки алармов
		AlarmSender.initSender( setup );
		AlarmSender.registerAlarmTask( new DatabaseCheckTask() );

		initPools();

		updateSuspendedSetter.shutdown();
		updateSuspendedSetter = new UpdateSuspendedSetter( setup, this );

		RejectToAccept.initRejectToAccept( setup );
	}

	/**
	 * Flow listeners are built with the NAS list current at their creation, so a NAS list reload
	 * restarts them.
	 */
	@Override
	protected void afterNasListReload()
	{
		collectorInit();
	}

	/**
	 * Synchronized on the processor so two rebuilds cannot overlap; every existing listener is
	 * shut down and forgotten before new ones start. The NestedContext push is popped in finally
	 * even if a listener fails to start.
	 */
	private synchronized void collectorInit()
	{
		NestedContext.push( "collector" );
		try
		{
			for( DialUpFlowListener listener : flowListenerList )
			{
				listener.shutdown();
			}
			flowListenerList.clear();

			logger.info( "Collector init" );

			// Default receive buffer capacity of 4 MiB.
			int recv_buf_size = 4 * 1024 * 1024;

			int portNetFlow = setup.getInt( "netflow.port", 0 );

			// For buffer capacity, socket buffer and thread count, the collector.capture.flow.*
			// key overrides the older netflow.* key, which is used only as its default. For
			// example netflow.thread.count=4 with no newer key gives 4 threads, and with neither
			// key gives 8.
			int recvBufferSize = setup.getInt( "netflow.receive.buffer.capacity", recv_buf_size );
			recvBufferSize = setup.getInt( "collector.capture.flow.buffer.capacity", recvBufferSize );

			int soRCVBUF = setup.getInt( "netflow.receive.socket.buffer.size", 512 * 1024 );
			soRCVBUF = setup.getInt( "collector.capture.flow.socket.buffer.capacity", soRCVBUF );

			int threadCount = setup.getInt( "netflow.thread.count", 8 );
			threadCount = setup.getInt( "collector.capture.flow.thread.count", threadCount );

			// The legacy single listener is started only for a port within 1..65535; it gets index
			// 0, setup itself as its parameter map, and no type check.
			if( portNetFlow > 0 && portNetFlow <= 65535 )
			{
				addFlowListener( 0, setup, portNetFlow, setup, threadCount, recvBufferSize, soRCVBUF, true );
			}

			// Each indexed collector.capture.flow.port.<n> group adds one more listener; an
			// exception from addFlowListener stops the loop, leaving the listeners already started
			// in place.
			Map< Integer, ParameterMap > values = setup.subIndexed( "collector.capture.flow.port." );
			for( Map.Entry< Integer, ParameterMap > e : values.entrySet() )
			{
				ParameterMap params = e.getValue();

				// The group's own value under the empty sub-key is the port; a missing or
				// non-positive value skips the entry without error.
				portNetFlow = params.getInt( "", -1 );
				if( portNetFlow > 0 )
				{
					addFlowListener( e.getKey(), setup, portNetFlow, params, threadCount, recvBufferSize, soRCVBUF, false );
				}
			}

		}
		finally
		{
			NestedContext.pop();
		}
	}

	/**
	 * Builds the pool map completely and then publishes it with a single assignment, so readers of
	 * ipPools see either the old or the new map, never a partly filled one. Each pools.<name>
	 * entry becomes one pool.
	 */
	private void initPools()
	{
		Map< String, RangedLongSet > ipPools = new HashMap< String, RangedLongSet >();

		Map< String, String > pools = setup.getHashValuesWithPrefix( "pools." );

		for( String poolName : pools.keySet() )
		{
			loadPools( ipPools, poolName, pools.get( poolName ) );
		}

		this.ipPools = Collections.unmodifiableMap( ipPools );
		
		this.poolAlarmFullnessPercent = new ConcurrentHashMap<String, Float>();
		
		float percent;
		
		Map<String, String> poolPercent = setup.getHashValuesWithPrefix("pool.alarm.fullness.");
		
		for( Map.Entry<String, String> e : poolPercent.entrySet() ){
			// The 101 default makes an unparsable value fail the check below, so it is logged and
			// skipped like an explicit value over 100.
			percent = Utils.parseFloat( e.getValue(), 101f );
			if( percent > 100f ) {
				logger.error( "Incorrect IP pool fullness alarm percent: "+e.getValue()+" for pool: "+e.getKey() );
				continue;
			}
			
			this.poolAlarmFullnessPercent.put(e.getKey(), percent);
		}
	}

	/**
	 * Per-listener keys buffer.capacity, socket.buffer.capacity and thread.count override the
	 * shared values passed in. The listener is added to flowListenerList only after init and
	 * startListener return, so one that fails to start is never tracked.
	 */
	private DialUpFlowListener addFlowListener( int index, RadiusSetup setup, int port, ParameterMap params, int threadCount, int recvBufferSize, int soRCVBUF,
			boolean old )
	{
		DialUpFlowListener l;

		logger.info( "Starting FlowListener on port " + port + " [recv_buf_size=" + recvBufferSize + "]" );

		String nases = params.get( "nases", "" );
		recvBufferSize = params.getInt( "buffer.capacity", recvBufferSize );
		soRCVBUF = params.getInt( "socket.buffer.capacity", soRCVBUF );
		threadCount = params.getInt( "thread.count", threadCount );

		Source.Type sourceType = null;
		if( !old )
		{
			// valueOf throws for an empty or unknown name, leaving sourceType null; the switch
			// also clears it for any known type other than netflow and sflow, so both cases reach
			// the error below.
			try
			{
				sourceType = Source.Type.valueOf( params.get( "type", "" ) );
				switch( sourceType )
				{
					case netflow:
					case sflow:
						break;
					default:
						sourceType = null;
				}
			}
			catch( Exception e )
			{}
			if( sourceType == null )
			{
				logger.error( "collector.capture.flow.port." + index + ".type=" + params.get( "type", null ) + " (must be 'netflow' or 'sflow')" );
				throw new IllegalArgumentException( "type=" + params.get( "type", null ) );
			}
		}

		// The legacy listener gets a null type id; indexed ones get the id of netflow or sflow.
		l = DialUpFlowListener.newInstance( setup, port, threadCount, recvBufferSize, soRCVBUF, nasList.nases(), sourceType == null ? null : sourceType.typeId, nases );

		l.init();

		l.startListener();

		flowListenerList.add( l );

		return l;
	}

	/**
	 * Treats count minus the current counter sum as the number restored. For example, counters
	 * read as 30 and 20 give count 50; if they later read 10 and 0, the log shows "Restored 40/50
	 * connections (80.00%)". A count of 0 reports 100%.
	 */
	private void printCount( int count, List< AtomicInteger > counters )
	{
		int c = 0;
		for( AtomicInteger i : counters )
			c += i.get();

		c = count - c;

		double percent;

		if( count != 0 )
			percent = c * 100.0 / count;
		else
			percent = 100;

		// The decimal separator is forced to '.' so the log does not depend on the locale.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator( '.' );
		DecimalFormat df = new DecimalFormat( "##0.00", dfs );

		logger.info( "Restored " + c + "/" + count + " connections (" + df.format( percent ) + "%)" );
	}

	public static void loadPools( Map< String, RangedLongSet > ipPools, String poolName, String addrs )
	{
		List< long[] > ranges = new ArrayList< long[] >();

		for( String range : addrs.split( ";" ) )
		{
			String[] bounds = range.split( "-" );
			long start, end;

			switch( bounds.length )
			{
				// Only an item made of dashes alone splits into no parts and is skipped; in a
				// pair, anything after the second part is ignored.
				case 0:
					continue;
				case 1:
					start = end = IPUtils.convertStringIPtoLong( bounds[0] );
					break;
				default:
				{
					start = IPUtils.convertStringIPtoLong( bounds[0] );
					end = IPUtils.convertStringIPtoLong( bounds[1] );
				}
			}

			ranges.add( new long[] { start, end } );
		}
		ipPools.put( poolName, new RangedLongSet( ranges ) );
	}

	/**
	 * Only delegates to the base class.
	 */
	@Override
	protected void preprocessAccessRequest( DialUpNas nas, RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave )
	{
		super.preprocessAccessRequest( nas, request, response, con, conSlave );
	}

	@Override
	protected void preprocessAccountingRequest( DialUpNas nas, RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave )
	{
		super.preprocessAccountingRequest( nas, request, response, con, conSlave );
	}

	/**
	 * Derives the login and realm from User-Name and picks the session type. A missing User-Name
	 * is replaced by an empty one that is also set on the request, so later code that reads the
	 * attribute finds it.
	 */
	@Override
	protected RadiusSession< DialUpNas, DialUpRadiusSessionParams > newRadiusSession( Connection con, RadiusPacket request, RadiusSession.State state )
	{
		RadiusAttribute.RadiusAttributeString userNameAttribute = (RadiusAttribute.RadiusAttributeString)request.getAttribute( -1, 1 ); //User-Name
		String realm = null;
		if( userNameAttribute == null )
		{
			userNameAttribute = new RadiusAttribute.RadiusAttributeString( -1, 1, "" );
			request.setAttribute( userNameAttribute );
			logger.warn( "Attribute User-Name not found!" );
		}

		// проверяем и загружаем (если требуется) lpkg лимиты
		try
		{
			// Refreshes the cached limit data on every new session; a failure is only logged and
			// the request goes on.
			TimeTypeCache.updateLimitMap( con );
		}
		catch( Exception e )
		{
			logger.error( e.getMessage(), e );
		}

		String userName = userNameAttribute.getValue();

		if( setup.getBoolean( "trim.user.name", true ) )
		{
			userName = userName.trim();
		}

		// The realm is what follows the first '@' only when '@' is not the first character. For
		// example "alice@corp" gives realm "corp", while "@corp" and "alice" both give "default".
		int pos = userName.indexOf( "@" );
		if( pos > 0 )
		{
			realm = userName.substring( pos + 1 );
		}
		else
		{
			realm = "default";
		}

		userName = Utils.deleteAfterDog( userName );

		// With the default setting 1, everything up to and including the first backslash is
		// removed, so "DOMAIN\alice" becomes "alice".
		if( setup.getInt( "remove.user.name.before.backslash", 1 ) == 1 )
		{
			pos = userName.indexOf( '\\' );
			if( pos >= 0 )
			{
				userName = userName.substring( pos + 1 );
			}
		}

		// The session keeps its own clone, separate from the attribute object held by the request.
		userNameAttribute = userNameAttribute.clone();

		RadiusSession< DialUpNas, DialUpRadiusSessionParams > session;

		// Attribute 79 is EAP-Message; its presence selects an EAP session, otherwise a plain
		// session carries the State value when one was given.
		if( request.getAttribute( -1, 79 ) != null ) //EAP-MEssage
		{
			session = new EAPSession<>( userName, userNameAttribute, new DialUpRadiusSessionParams( realm ) );
		}
		else
		{
			session = new RadiusSession<>( (state != null) ? state.state : null, userName, userNameAttribute, new DialUpRadiusSessionParams( realm ) );
		}
		return session;
	}

	/**
	 * Creates a login for a card through CardCallUtils, with card.login.session.count (default 0)
	 * passed as the session count. Returns null when no positive login id comes back or any
	 * exception is thrown.
	 */
	@Override
	protected Login getLogin( Connection con, int cid, Card card )
	{
		Login result = null;
		try
		{
			int sessionCol = setup.getInt( "card.login.session.count", 0 );

			CardCallUtils cu = new CardCallUtils( con, mid );
			int lid = cu.createLogin( cid, card, sessionCol );

			if( lid > 0 )
			{
				result = ( new DialUpLoginManager( con, mid ) ).getLoginByID( lid );
			}
		}
		catch( Exception ex )
		{
			logger.error( ex.getMessage(), ex );
		}

		return result;
	}

	/**
	 * Looks the login up by name as of the current time; a null name or any exception gives null.
	 */
	@Override
	protected Login getLogin( DialUpNas nas, RadiusPacket req, RadiusPacket resp, Connection con, String userName )
	{
		DialUpLogin result = null;

		if( userName != null )
		{
			try
			{
				result = new DialUpLoginManager( con, mid ).findLogin( userName, new Date() );
			}
			catch( Exception ex )
			{
				logger.error( ex.getMessage(), ex );
			}
		}

		return result;
	}

	/**
	 * When the base result is non-zero and RejectToAccept changes the response, the request is
	 * accepted with a session that has no login or contract: it gets an address and is registered
	 * on the NAS. Only if registration succeeds is 0 returned, and the original error code is then
	 * recorded.
	 */
	@Override
	protected int authenticationImpl( DialUpNas nas, RadiusSession< DialUpNas, DialUpRadiusSessionParams > radiusSession, RadiusPacket request, RadiusPacket response,
			Connection con, Connection conSlave, int logRecordId, boolean realtimeTariff )
	{
		int result = super.authenticationImpl( nas, radiusSession, request, response, con, conSlave, logRecordId, realtimeTariff );
		int changedResult = result;

		if( result != 0
				&& RejectToAccept.getRejectToAccept().modifyResponse( result, response, nas ) )
		{
			String realm = radiusSession.sessionParams.realm;
			String userName = radiusSession.userName;
			final DialUpSessionRealtime ses = new DialUpSessionRealtime( true, nas.isSecondCalculatePeriod() );
			ses.setMid( mid );
			ses.setRealm( realm );

			String loginName = getLoginName( userName, realm );

			ses.setLoginName( loginName );

			// Attribute 5 is NAS-Port, 30 Called-Station-Id and 31 Calling-Station-Id; the NAS's
			// phone mapping for the port is preferred, with Called-Station-Id as the fallback.
			String phone = nas.getPhoneOnPort( String.valueOf( request.getIntAttribute( -1, 5, null ) ) );
			if( Utils.isBlankString( phone ) ) phone = Utils.maskNull( request.getStringAttribute( -1, 30, "" ) );

			ses.setFromNumber( request.getStringAttribute( -1, 31, "" ) );
			ses.setToNumber( phone );

			final DialUpNasConnection nasCon = new DialUpNasConnection( ses, setup, nasList, nas.getId() );

			// The same processor lock as in authorization, so address choice and connection
			// registration run one request at a time.
			synchronized( this )
			{
				long time1 = System.currentTimeMillis();
				setIpAddr( nas, ses, request, response, realm );
				long time2 = System.currentTimeMillis();
				if( logger.isDebugEnabled() )
				{
					logger.debug( "Set address time: " + ( time2 - time1 ) );
				}

				if( nas.setConnection( nasCon, request, con, conSlave ) )
				{
					changedResult = 0;
					Contract contract = radiusSession.contract;

					RejectToAccept.getRejectToAccept().insertErrorInBase( contract == null ? 0 : contract.getID(), result, response );
					logger.info( "Reject-To-Accept processed" );
				}
				else
				{
					logger.error( "Reject-To-Accept set connection error" );
				}
			}

		}
		return changedResult;
	}

	/**
	 * Returns 0 to accept or an error code: 7 means no service time or traffic config, 31 no
	 * calculation period, 3 no tariff tree, 11 price check failed, 36 attribute filter mismatch,
	 * 34 NAS not allowed, 19 service check failed, 18 realm not allowed, 12 registration failed;
	 * any other code comes from the limit checker. The checks run only when both contract and
	 * login are present; otherwise result stays 0 and nothing is added to the response.
	 */
	@Override
	protected int authorization( DialUpNas nas, RadiusSession< DialUpNas, DialUpRadiusSessionParams > radiusSession, RadiusPacket request, RadiusPacket response,
			Connection con, Connection conSlave, int log_record_id, ContractManager contrM, Contract contract, Login loginArg, String userName )
	{
		int result = 0;

		DialUpLogin login = (DialUpLogin)loginArg;
		String realm = radiusSession.sessionParams.realm;

		DialUpLoginManager dlu = new DialUpLoginManager( con, mid );
		DialUpSessionRealtime session = null;

		// attrSets starts with the login's attribute sets; all three collections are handed to
		// checkPrices, and nothing else here fills nasSet or authAttrFilters.
		Set< Integer > attrSets = new HashSet< Integer >( 8 );
		Set< Integer > nasSet = new HashSet< Integer >( 3 );
		List< String > authAttrFilters = new ArrayList< String >( 3 );

		if( contract != null && loginArg != null )
		{
			login.setAttributeSets( dlu.loadAttrSet( login.getId(), realm ) );
			login.setAvpPairs( dlu.loadAVPPairs( login ) );

			attrSets.addAll( login.getAttributeSets() );

			session = new DialUpSessionRealtime( false, nas.isSecondCalculatePeriod() );
			session.setMid( mid );
			session.setLogin( login );
			session.setContract( contract );
			session.setRealm( realm );

			String loginName = getLoginName( userName, realm );

			session.setLoginName( loginName );
			session.setRequestLogRecordId( log_record_id );

			DialUpLoginParameterManager paramUtils = new DialUpLoginParameterManager( con, mid, setup );
			try
			{
				// A dialup.dns login parameter sets the dynamic DNS type; a database error is only
				// logged.
				DialUpLoginParameter param = paramUtils.getLoginParameter( session.getLogin().getId() ).get( "dialup.dns" );
				if( param != null )
				{
					session.setDynDNSType( Utils.parseInt( param.getValue() ) );
				}
			}
			catch( SQLException e )
			{
				logger.error( e.getMessage(), e );
			}

			int port = request.getIntAttribute( -1, 5, 0 );

			String port_str = String.valueOf( port );

			// получаем время услуги от скрипта, если оно было задано
			Integer requestServiceTime = request.getOption( SERVICE_TIME );

			// если оно не задано, отрицательное или равно 0 - берется время услуги из настроек NAS
			if( requestServiceTime != null && requestServiceTime.intValue() > 0 )
			{
				if( logger.isDebugEnabled() )
				{
					logger.debug( "Taking timeService from script setting=" + requestServiceTime );
				}

				session.setServiceTime( requestServiceTime );
			}
			else
			{
				session.setServiceTime( nas.getTimeService( realm, port_str ) );
			}
			List< Traffic > trafficConfig = nas.getTrafficConfig( realm, port_str );

			session.setTrafficConfig( trafficConfig );

			GregorianCalendar now = new GregorianCalendar();

			// A session needs both a positive service time and a traffic config for this NAS realm
			// and port; otherwise the result is 7.
			if( session.getServiceTime() > 0 && trafficConfig != null )
			{
				session.setCalculatePeriod( con, new GregorianCalendar() );

				if( session.getCalculatePeriodEnd() != null && session.getCalculatePeriodStart() != null )
				{
					ContractTariffOptionManager contractTariffOptionM = new ContractTariffOptionManager( con );
					// The tariff tree set is loaded from the period start, while tariff options
					// are taken as of now.
					contract.setTts( contrM.getRealtimeTariffTreeSet( contract.getID(), session.getCalculatePeriodStart(), module, mid, true ) );
					try
					{
						contract.setTariffOptions( contractTariffOptionM.getContractRealtimeTariffOptionList( contract.getID(), new Date() ) );
					}
					catch( SQLException e )
					{
						logger.error( e.getMessage(), e );
					}
					logger.debug( "Checking tariff..." );
					if( contract.getTts().getTree( new GregorianCalendar() ) == null )
					{
						logger.debug( "Tariff plan not found." );
						result = 3;

						session = null;
					}
					else
					{
						try
						{
							session.resetAndInitTreeSet( new GregorianCalendar(), con, new ContractStatusManager( con ) );
						}
						catch( SQLException e )
						{
							logger.error( e.getMessage(), e );
						}

						if( !session.checkPrices( now, attrSets, nasSet, authAttrFilters ) )
						{
							result = 11;
							session = null;
						}
					}
				}
				else
				// расчетный период не определен
				{
					result = 31;
					session = null;
				}
				// проверяем фильтр атрибута для доступа к набору услуг
				if( session != null )
				{
					// Each filter has the form "Attribute-Name=regex", split at the first '=' so
					// the pattern may itself contain '='. The request attribute's toString text
					// must match the whole pattern; a missing or unknown attribute also fails with
					// 36. Any exception, such as a bad pattern, skips that filter.
					for( String filter : authAttrFilters )
					{
						int pos = filter.indexOf( '=' );
						if( pos > 0 )
						{
							String attrName = filter.substring( 0, pos );
							String regexp = filter.substring( pos + 1 );

							try
							{
								String value;
								RadiusDictionary.RadiusAttributeInfo info = RadiusDictionary.findAttributeInfo( attrName );
								if( info != null )
								{
									RadiusAttribute ra = request.getAttribute( info.vendor, info.type );
									value = ( ra != null ) ? ra.toString() : null;
								}
								else
								{
									value = null;
								}
								Pattern pattern = Pattern.compile( regexp );
								if( value == null || !pattern.matcher( value ).matches() )
								{
									result = 36;
									session = null;
									break;
								}
							}
							catch( Exception e )
							{}
						}
					}
				}

				// An empty nasSet allows any NAS.
				if( session != null && nasSet.size() > 0 && !nasSet.contains( nas.getId() ) )
				{
					result = 34;
					session = null;
				}

				if( session != null )
				{
					Set< Integer > sidSet = session.getServices();

					if( !checkService( con, contract.getID(), sidSet ) )
					{
						result = 19;
						session = null;
					}
				}

			}
			else
			{
				result = 7;
				session = null;
			}

			// проверить привязку логина к рилму
			if( !canLoginUseRealm( login, realm ) )
			{
				result = 18;
				session = null;
			}
		}

		if( session != null )
		{
			LC_LimitChecker limitChecker = setup.getLimitChecker();
			// The phone is worked out again here because the Reject-To-Accept path did not run for
			// this request.
			String phone = nas.getPhoneOnPort( String.valueOf( request.getIntAttribute( -1, 5, 0 ) ) );

			if( Utils.isBlankString( phone ) ) phone = request.getStringAttribute( -1, 30, "" );

			Hashtable< String, Object > params = new Hashtable< String, Object >();
			params.put( "time", new GregorianCalendar() );
			params.put( "phone", phone );

			String from_phone = request.getStringAttribute( -1, 31, null );
			if( from_phone != null ) params.put( "from_phone", from_phone );

			// проверка лимитов
			LoginError error = limitChecker.canComeIn( con, params, login );

			// Code 21 with the duplicate check enabled also closes this login's earlier sessions
			// from the same Calling-Station-Id, but the current request is still refused with 21.
			if( error != null )
			{
				result = error.getErrorCode();
				if( checkDuplicateSessionOnSessionLimit > 0 && result == 21 )
					checkDuplicateSession( request, login.getId() );
			}
			else
			{
				// добавлем дополнительные аттрибуты
				String limitAttribute = null;
				String limitValue = null;

				// атрибут и код услуги для ограничения услуг из настроек NAS
				String attrAndSid = nas.getConf().get( "service.limit.attribute", null );

				if( attrAndSid != null )
				{
					String[] tokens = attrAndSid.split( ":" );

					if( tokens.length == 2 )
					{
						limitAttribute = tokens[0];
						long limVal = session.getMaxServiceAmount( con, Utils.parseInt( tokens[1], 0 ), new GregorianCalendar() );
						if( limVal <= 0l )
						{
							limitAttribute = null;
						}
						else
						{
							limitValue = String.valueOf( limVal );
						}
					}
				}
				session.setRequestLogRecordId( log_record_id );
				session.setFromNumber( request.getStringAttribute( -1, 31, null ) );
				session.setToNumber( phone );

				final DialUpNasConnection nasCon = new DialUpNasConnection( session, setup, nasList, nas.getId() );
				nasCon.addRadiusAttributes( response, attrSets, limitAttribute, limitValue );

				//обработка routeAttribute с /mask и параметрами
				processRouteAttributes( response, session );

				boolean monthBreak = setup.getInt( "month.break", 0 ) == 1;
				if( monthBreak )
				{
					long msNow = System.currentTimeMillis();

					int monthBreakPeriod = nas.getConf().getInt( "month.break.period", 3600 );

					Calendar nextMonth = new GregorianCalendar();
					nextMonth.add( Calendar.MONTH, 1 );
					nextMonth.set( Calendar.DATE, 1 );
					TimeUtils.clear_HOUR_MIN_MIL_SEC( nextMonth );

					// Session-Timeout (27) is set to the seconds until the first of next month
					// (after TimeUtils.clear_HOUR_MIN_MIL_SEC), plus 300, plus a random
					// 0..period-1. For example, 36000 seconds away with the default period 3600
					// gives a value from 36300 to 39899. An existing smaller timeout is kept.
					int secondToNextMonth = (int)( ( nextMonth.getTimeInMillis() - msNow ) / 1000 );

					secondToNextMonth += 300; //5 минут на переподнятие сессии

					secondToNextMonth += new Random().nextInt( monthBreakPeriod ); //случайный диапазон отвала сессий

					Integer timeout = response.getIntAttribute( -1, 27, null );
					if( timeout == null || timeout > secondToNextMonth )
					{
						response.setIntAttribute( -1, 27, secondToNextMonth );
					}
				}

				boolean addServiceTypeAndFramedProtocol = setup.getInt( "add.service.type.and.framed.protocol", 1 ) == 1;
				if( addServiceTypeAndFramedProtocol )
				{
					response.setAttribute( new RadiusAttribute.RadiusAttributeInteger( -1, 6, 2 ) );//service-type = Framed
					response.setAttribute( new RadiusAttribute.RadiusAttributeInteger( -1, 7, 1 ) );//framed-protocol=ppp(1)
				}
				// The address is chosen before registration so the registered connection already
				// carries it; the lock keeps this step from interleaving with other requests.
				synchronized( this )
				{
					long time1 = System.currentTimeMillis();
					setIpAddr( nas, session, request, response, realm );
					long time2 = System.currentTimeMillis();
					if( logger.isDebugEnabled() )
					{
						logger.debug( "Set address time: " + ( time2 - time1 ) );
					}

					if( !nas.setConnection( nasCon, request, con, conSlave ) )
					{
						result = 12;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Finds working connections of the login from the same Calling-Station-Id, excluding fake
	 * sessions. Mode 2 kills the connection on the NAS and drops it locally, mode 3 only drops it,
	 * and any other mode only kills it. A request without Calling-Station-Id does nothing.
	 */
	private void checkDuplicateSession( RadiusPacket request, int loginId )
	{
		String callingStationId = request.getStringAttribute( -1, 31, null );
		if( callingStationId != null )		
			for( DialUpNasConnection con : connections() )
			{
				DialUpSessionRealtime session = con.getSession();
				if( session.getLogin().getId() == loginId && con.getStatus() == NasConnection.Status.working &&
						!session.isFakeSession() && callingStationId.equals( session.getFromNumber() ) )
				{
					switch( checkDuplicateSessionOnSessionLimit )
					{
						case 2:
							con.getSession().addLogInfo( "Close connection by session limit and eq callingStationId.." );
							con.kill( con.getNas() );
							DialUpNas nas = con.getNas();
							// Dropping happens under the NAS's own lock.
							synchronized( nas )
							{
								nas.dropConnection( con.getSession().getNasPort() );
							}
							break;
						case 3:
							con.getSession().addLogInfo( "Close connection by session limit and eq callingStationId.." );
							nas = con.getNas();
							synchronized( nas )
							{
								nas.dropConnection( con.getSession().getNasPort() );
							}
							break;
						default:
							con.getSession().addLogInfo( "Breaking connection by session limit and eq callingStationId.." );
							con.kill( con.getNas() );
					}
				}
			}
	}

	private String getLoginName( String userName, String realm )
	{
		String loginName = userName;
		if( Utils.notBlankString( realm ) && !realm.equals( "default" ) )
		{
			loginName += "@" + realm;
		}
		return loginName;
	}

	private static final Pattern patternRouteNet1 = Pattern.compile( "^(\\d+\\.\\d+\\.\\d+\\.\\d+)\\s+(\\d+\\.\\d+\\.\\d+\\.\\d+)\\s+" );
	private static final Pattern patternRouteNet2 = Pattern.compile( "^(\\d+\\.\\d+\\.\\d+\\.\\d+)\\s*/\\s*(\\d+)" );

	private void processRouteAttributes( RadiusPacket response, DialUpSessionRealtime session )
	{
		List< RadiusAttribute > routeAddrList = response.getAttributes( -1, 22 );
		if( routeAddrList != null )
		{
			for( RadiusAttribute ra : routeAddrList )
			{
				String value = ( (RadiusAttribute.RadiusAttributeString)ra ).getValue();
				IpNet net = new IpNet();

				Matcher m = patternRouteNet1.matcher( value );
				if( m.find() )
				{
					// net address
					net.net = IPUtils.convertStringIPtoLong( m.group( 1 ), 0L );
					net.mask = IPUtils.convertStringIPtoLong( m.group( 2 ), 0L );
				}
				else
				{
					m = patternRouteNet2.matcher( value );
					if( m.find() )
					{
						net.net = IPUtils.convertStringIPtoLong( m.group( 1 ), 0L );
						net.mask = IPUtils.getMask( Utils.parseInt( m.group( 2 ) ) );
					}
				}
				if( net.net > 0 && net.mask > 0 )
				{
					session.addIpNet( net );
				}
			}
		}
	}

	/**
	 * Установка Ip адреса для сессии
	 */
	protected void setIpAddr( DialUpNas nas, DialUpSessionRealtime session, RadiusPacket request,
			RadiusPacket response, String realm )
	{
		// Callers hold the processor lock. Sources are tried in order: a Framed-IP-Address (8)
		// already in the response, the login's static addresses, the Framed-Pool (88) named in the
		// response, the "global" pool, the "global-extra" pool, and finally the address sent in
		// the request; each later step runs only while the session address is still 0.
		Long freeIp;

		int frIp = response.getIntAttribute( -1, 8, 0 );
		// An address already in the response is only recorded on the session; it is not added to
		// usedAddressSet here and the static lookup is skipped.
		if( frIp != 0 )
		{
			session.setIpAddress( Utils.IuTol( frIp ) );
		}
		else
		{
			// 1. попытка получить ip адрес согласно настройкам привязки логина к статическому ip адресу
			List< Long > ips = staticAddressMonitor.getActiveAddressList( session.getLogin().getId(), new Date(), realm );
			freeIp = usedAddressSet.tryOffer( ips, session );
			if( freeIp != null )
			{
				response.setAttribute( new RadiusAttribute.RadiusAttributeIpAddr( -1, 8, freeIp.intValue() ) );
				session.setIpAddress( freeIp );
			}
			else if( ips.size() > 0 ) // 2. свободного нет - берется первый адрес из привязки
			{
				freeIp = ips.get( 0 );
				usedAddressSet.add( freeIp, session );
				response.setAttribute( new RadiusAttribute.RadiusAttributeIpAddr( -1, 8, freeIp.intValue() ) );
				session.setIpAddress( freeIp );
			}
		}

		if( session.getIpAddress() == 0 ) // 3. попытка получить ip адрес из пула, заданного атрибутом Framed-Pool ответа
		{
			String poolName = response.getStringAttribute( -1, 88, null );
			if( poolName != null )
			{
				int freeIp_ = nas.getFreeIpFromPool( ipPools, usedAddressSet, staticAddressMonitor.currentStaticAddressSet, session, poolName, this.poolAlarmFullnessPercent );
				if( freeIp_ != 0 )
				{
					response.setAttribute( new RadiusAttribute.RadiusAttributeIpAddr( -1, 8, freeIp_ ) );
					session.setIpAddress( Utils.IuTol( freeIp_ ) );
				}
			}
		}

		if( session.getIpAddress() == 0 ) //пробуем глобальный пул
		{
			int freeIp_ = nas.getFreeIpFromPool( ipPools, usedAddressSet, staticAddressMonitor.currentStaticAddressSet, session, "global", this.poolAlarmFullnessPercent );
			if( freeIp_ != 0 )
			{
				response.setAttribute( new RadiusAttribute.RadiusAttributeIpAddr( -1, 8, freeIp_ ) );
				session.setIpAddress( Utils.IuTol( freeIp_ ) );
			}
		}

		if( session.getIpAddress() == 0 ) //пробуем глобальный пул-extra
		{
			int freeIp_ = nas.getFreeIpFromPool( ipPools, usedAddressSet, staticAddressMonitor.currentStaticAddressSet, session, "global-extra", this.poolAlarmFullnessPercent );
			if( freeIp_ != 0 )
			{
				response.setAttribute( new RadiusAttribute.RadiusAttributeIpAddr( -1, 8, freeIp_ ) );
				session.setIpAddress( Utils.IuTol( freeIp_ ) );
			}
		}

		if( session.getIpAddress() == 0 ) // 4. берем ip адрес из запроса
		{
			long ipAddr = Utils.IuTol( request.getIntAttribute( -1, 8, 0 ) );

			if( ipAddr != 0 )
			{
				usedAddressSet.add( ipAddr, session );
				session.setIpAddress( ipAddr );
			}
		}

		// With drop.framed.pool.attr=1 on the NAS, Framed-Pool is removed from the reply only once
		// an address has been found.
		if( session.getIpAddress() != 0 )
		{
			if( nas.getConf().getInt( "drop.framed.pool.attr", 0 ) == 1 )
				response.removeAttributes( -1, 88 );
		}
	}

	// Проверка привзяки логина к рилму
	private boolean canLoginUseRealm( DialUpLogin login, String realm )
	{
		boolean result = false;
		if( realm != null )
		{
			String realms = setup.get( "realmgr." + login.getRealmGroup(), "" );
			StringTokenizer st = new StringTokenizer( realms, ";" );
			while( st.hasMoreTokens() )
			{
				if( st.nextToken().equals( realm ) )
				{
					result = true;
					break;
				}
			}
		}
		else
			logger.error( "Realm is NULL!!!" );
		return result;
	}

	@Override
	protected void accounting( DialUpNas nas, RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave )
	{
		try
		{
			// Limit data is refreshed before every accounting request; a failure goes only to
			// standard error and accounting still runs.
			TimeTypeCache.updateLimitMap( con );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		super.accounting( nas, request, response, con, conSlave );
	}

	/**
	 * Handles ps, kill and drop, which take a filter mask; banlist returns banned keys one per
	 * line, or an empty string without Antispam. Any command starting with set_levels is passed
	 * whole to LevelManager. Any other command returns null.
	 */
	@Override
	public String executeCommand( String command, String params )
	{
		String result = null;

		if( command.equals( "ps" ) )
		{
			result = getConnectionList( params );
		}
		else if( command.equals( "kill" ) )
		{
			result = killConnections( params );
		}
		else if( command.equals( "drop" ) )
		{
			result = dropConnections( params );
		}
		else if( command.equals( "banlist" ) )
		{
			StringBuilder sb = new StringBuilder();
			Antispam antispam = Antispam.getAntispam();
			if( antispam != null )
			{
				for( String key : antispam.getBanList() )
				{
					if( sb.length() != 0 )
					{
						sb.append( "\n" );
					}
					sb.append( key );
				}
			}
			result = sb.toString();
		}
		else if( command.startsWith( "set_levels" ) )
		{
			LevelManager.updateLevels( command, true );
			result = "Levels updated";
		}

		return result;
	}

	@Override
	public String getStatus()
	{
		List< DialUpNasConnection > conList = getConnectionList();

		int countActive = 0;
		int countSuspend = 0;
		int countWait = 0;

		// Connections in any other status count only toward the total.
		for( DialUpNasConnection con : conList )
		{
			switch( con.getStatus() )
			{
				case waiting:
					countWait++;
					break;
				case working:
					countActive++;
					break;
				case suspended:
					countSuspend++;
					break;
			}
		}

		VersionInfo vi = VersionInfo.getVersionInfo( "dialup.radius" );

		StringBuilder report = new StringBuilder();
		report.append( "version " );
		report.append( vi.getVersion() );
		report.append( " build " );
		report.append( vi.getBuildNumber() );
		report.append( " from " );
		report.append( vi.getBuildTime() );
		report.append( "\n" );

		// Tab-separated fields: time, total, working, suspended, waiting.
		report.append( TimeUtils.format( new Date(), "dd.MM.yyyy HH:mm:ss" ) );
		report.append( "\t" + conList.size() );
		report.append( "\t" + countActive );
		report.append( "\t" + countSuspend );
		report.append( "\t" + countWait );

		report.append( "\nRequest accounts per minute start: " );
		report.append( RadiusListener.accountingStartCounter.getCount() );
		report.append( "; stop: " );
		report.append( RadiusListener.accountingStopCounter.getCount() );
		report.append( "; update: " );
		report.append( RadiusListener.accountingUpdateCounter.getCount() );

		report.append( "\nRequest auths per minute accept: " );
		report.append( RadiusListener.authenticationAcceptCounter.getCount() );
		report.append( "; reject: " );
		report.append( RadiusListener.authenticationRejectCounter.getCount() );

		report.append( "\nNetfow packets per minute: " );
		int packets = 0;
		for( DialUpFlowListener l : flowListenerList )
		{
			packets += l.getPacketCountMinute();
		}
		report.append( packets );

		report.append( "\nIgnore per minute auth: " );
		report.append( RadiusListener.authenticationIgnoreCount.getCount() );
		report.append( "; update: " );
		report.append( RadiusListener.accountingUpdateIgnoreCount.getCount() );

		report.append( "\nAntispam ban count: " );
		report.append( Antispam.getAntispam().getBanCount() );
		report.append( "; used per minute: " );
		report.append( RadiusListener.antispamIgnoreCount.getCount() );

		report.append( '\n' );

		for( DialUpFlowListener l : flowListenerList )
		{
			report.append( "FlowListener: " );
			report.append( l.toString() );
			report.append( "\n" );
		}

		addCommonStatusData( report );

		return report.toString();
	}

	/**
	 * Kills every connection matching the mask on its NAS and reports how many were selected.
	 */
	private String killConnections( String params )
	{
		List< ConnectionInfo > conList;

		conList = getConnectionsByMask( params );

		for( int i = 0; i < conList.size(); i++ )
		{
			ConnectionInfo ci = conList.get( i );
			ci.nasCon.kill( ci.nasInfo );
		}

		return "OK Killed " + conList.size() + " connections.";
	}

	/**
	 * Only drops the matching connections by NAS port from the NAS's list; unlike kill, nothing is
	 * sent to the NAS.
	 */
	private String dropConnections( String params )
	{
		List< ConnectionInfo > conList;

		conList = getConnectionsByMask( params );

		for( ConnectionInfo ci : conList )
		{
			ci.nasInfo.dropConnection( ci.nasCon.getSession().getNasPort() );
		}

		return "OK Droped " + conList.size() + " connections.";
	}

	private String getConnectionList( String params )
	{
		String[] columns = { "NAS_ID", "NAS_IP", "Session", "Start", "Login", "IP", "FromNum", "Contract", "Status" };
		int[] widths = { 15, 15, 30, 20, 10, 15, 20, 15, 10 };

		ConsoleTable table = new ConsoleTable( columns, widths );
		List< ConnectionInfo > data;
		data = getConnectionsByMask( params );

		for( int i = 0; i < data.size(); i++ )
		{
			String[] row = new String[9];
			ConnectionInfo ci = data.get( i );
			row[0] = ci.nasIdentifier;
			row[1] = ci.nasIPAddr;
			row[2] = ci.session;
			row[3] = ci.start;
			row[4] = ci.login;
			row[5] = IPUtils.convertLongIpToString( ci.ipAddr );
			row[6] = ci.fromNum;
			row[7] = ci.contract;
			row[8] = ci.status;
			table.addRow( row );
		}
		return table.toString();
	}

	private List< ConnectionInfo > getConnectionsByMask( String mask )
	{
		List< ConnectionInfo > conList = getConnectionsInfoList();

		StringTokenizer st1 = new StringTokenizer( mask, "-" );
		while( st1.hasMoreTokens() )
		{
			StringTokenizer st2 = new StringTokenizer( st1.nextToken(), " " );
			if( st2.countTokens() == 2 )
			{
				String param = st2.nextToken();
				String values = st2.nextToken();
				truncConnectionsList( conList, param, values );
			}
		}
		return conList;
	}

	/**
	 * Builds a fresh snapshot from each NAS's connection list; the id field is the session's log
	 * record id, which the "id" filter matches.
	 */
	private List< ConnectionInfo > getConnectionsInfoList()
	{
		List< ConnectionInfo > result = new ArrayList< ConnectionInfo >();

		for( DialUpNas nas : nasList.nases() )
		{
			for( DialUpNasConnection con : nas.connections() )
			{
				DialUpSessionRealtime session = con.getSession();
				ConnectionInfo ci = new ConnectionInfo();
				ci.id = String.valueOf( session.getLogRecordId() );
				ci.nasInfo = nas;
				ci.nasCon = con;
				ci.nasIdentifier = nas.getNasIdentifier();
				ci.nasIPAddr = nas.getNasIPAddress().getHostAddress();
				ci.start = TimeUtils.format( session.getStartTime(), "dd.MM.yyyy HH:mm:ss" );
				ci.fromNum = session.getFromNumber();
				ci.login = session.getLoginName();
				ci.contract = session.getContract().getTitle();
				ci.status = con.getStatus().name();
				ci.session = session.getAcctSessionID();
				ci.ipAddr = session.getIpAddress();
				result.add( ci );
			}
		}
		return result;
	}

	/**
	 * Supported params are nas (identifier or IP), login and id; any other param removes nothing.
	 * Matches are gathered first and removed afterwards, so the list is not changed while it is
	 * being iterated.
	 */
	private void truncConnectionsList( List< ConnectionInfo > list, String param, String values )
	{
		if( param == null || values == null ) return;

		param = param.trim();
		Set< String > valueSet = new HashSet< String >( Utils.stringToList( values ) );

		Set< ConnectionInfo > forRemove = new HashSet< ConnectionInfo >();
		for( ConnectionInfo ci : list )
		{
			if( ( param.equals( "nas" ) && !valueSet.contains( ci.nasIdentifier ) && !valueSet.contains( ci.nasIPAddr ) )
					|| ( param.equals( "login" ) && !valueSet.contains( ci.login ) ) || ( param.equals( "id" ) && !valueSet.contains( ci.id ) ) )
			{
				forRemove.add( ci );
			}
		}
		list.removeAll( forRemove );
	}
}
