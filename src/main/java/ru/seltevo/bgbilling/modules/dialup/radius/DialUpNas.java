/*
 * Represents one access server of the dial-up RADIUS module and keeps its live connections in the
 * inherited connections map, keyed by the NAS-Port value as a decimal string. The constructor
 * reads the per-NAS settings: port phones, local IP pools, service and traffic config,
 * reject_to_accept codes and inspector attribute sets. Accounting start, update and stop requests
 * find their DialUpNasConnection by NAS-Port and hand the session work to it. Around those calls,
 * the shared TrafficInspector and the global DialUpRadiusProcessor.usedAddressSet are kept in step
 * with the connections map. restoreConnections counts open sessions in the current month's table
 * and returns a task that rebuilds them after a restart. destroy shuts down the helper threads and
 * the delayed-stop pool created in the constructor.
 */
package ru.seltevo.bgbilling.modules.dialup.radius;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractStatusManager;
import seltevo.billing.server.dialup.bean.DialUpLogin;
import seltevo.billing.server.dialup.bean.DialUpLoginManager;
import seltevo.billing.server.dialup.traffic.NASServiceConfig;
import seltevo.billing.server.dialup.traffic.Traffic;
import seltevo.billing.server.processor.dialup.ConnectionBreaker;
import seltevo.billing.server.processor.dialup.DialUpSessionRealtime;
import seltevo.billing.server.processor.dialup.WaitRemover;
import seltevo.billing.server.processor.dialup.ZombiChecker;
import seltevo.billing.server.radius.RadiusSetup;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusUtils;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasList;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.StopableThread;
import ru.seltevo.common.Utils;
import ru.seltevo.common.util.RangedLongSet;
import ru.seltevo.common.worker.WorkerTask;

/**
 * Сущность базовой станции, предоставляющей услуги доступа.
 */
public class DialUpNas
	extends Nas<DialUpNasConnection, RadiusSetup, DialUpRadiusProcessor>
{
	/**
	 * Named logger "connections"; here it is used only by the session restore to report progress
	 * and skipped rows.
	 */
	private static final Logger loggerConnections = Logger.getLogger("connections");
	private static final Logger logger = Logger.getLogger(DialUpNas.class);

    /**
     * Gives a random starting offset inside a pool, so allocations made at the same moment start
     * searching at different addresses.
     */
    private final Random random;

    /**
     * Конфигурация сервисов данного NAS.
     */
    private final NASServiceConfig serviceConfig;

    /**
     * Привязка порт -> телефон
     */
    private ParameterMap port_phones;

    /**
     * Пулы IP адресов
     */
    private final Map<String, RangedLongSet> ipPools;

    /**
     * Закрывать расчетный период (close.calculate.period)
     */
    private final boolean closeCalculatePeriod;

    /**
     * Логировать ли строки обновлений
     */
    private final boolean logUpdate;

    /**
     * Обработчик/контейнер учета трафика
     */
    private final TrafficInspector trafficInspector;

    /**
     * Нужно ли восстанавливать соединения после запуска сервера
     */
    private final boolean restoreConnections;

    /**
     * Режим работы update
     */
    public static final int UPDATE_MODE = 1;

    /**
     * Режим работы checker
     */
    public static final int CHECKER_MODE = 2;

    /**
     * Режим работы
     */
    private final int workMode;

    /**
     * Используется режим поддержки обратных звонков оборудования (изменение NAS порта)
     */
    private final boolean supportCallback;

    /**
     * Пул для операций по таймеру.
     */
    static final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(2);
    /**
     * Created only in CHECKER_MODE and null in every other mode; when this NAS replaces an older
     * one, the older pool is reused, so a reload does not create a second pool.
     */
    final ExecutorService checkerUpdater;

    /**
     * Seconds to wait before a stop is processed; read from the module setup rather than the NAS
     * config, so it applies to every NAS of the module.
     */
    private final int delayStop;
    private final ScheduledExecutorService delayStopPool;

    /**
     * Helper threads bound to this NAS; destroy calls shutdown on each of them.
     */
    private List<StopableThread> threads = new ArrayList<>();

    /**
     * Коды ошибок из параметров reject_to_accept.* и соответствующие им значения.
     */
    private final Map<Integer, String> rejectToAcceptErrorAtributes = new ConcurrentHashMap<>();

    /**
     * Наборы атрибутов для инспектора соединений.
     */
    private final Map<Integer, RadiusAttributeSet> inspectorAttributeSetMap;

    /**
     * Passed to every restored session, and decides whether calculation-period bounds are read as
     * timestamps or as dates.
     */
    private final boolean secondCalculatePeriod;

    public DialUpNas(RadiusSetup setup, DialUpRadiusProcessor processor, int id, DialUpNas oldNas,
			InetAddress nasIPAddress, String nasIdentifier, int vendorCode, ParameterMap conf, byte[] secret,
		    ConcurrentMap<String, DialUpNasConnection> connections, String script, NasConnectionInspector inspector)
    {
        super(setup, processor, id, oldNas, nasIPAddress, nasIdentifier, vendorCode, conf, secret, connections, script, inspector);

        this.random = new Random();

		// Built only from this NAS's config; getTimeService and getTrafficConfig delegate to it
		// per realm and port.
		this.serviceConfig = new NASServiceConfig(conf, Logger.getLogger(NASServiceConfig.class));

		// Looked up by port, with "*" as the fallback entry in getPhoneOnPort.
		port_phones = conf.sub("nas.port_phone.");

        // Enabled by default; any non-zero value keeps it on and only 0 turns it off.
        this.restoreConnections = conf.getInt("connection.restore", 1) != 0;

		// Only CHECKER_MODE is tested in this class, so any other value behaves like UPDATE_MODE
		// here.
		this.workMode = conf.getInt("dialup.workmode", UPDATE_MODE);
        // The default of -1 disables it; only a positive value enables closing of the calculation
        // period on sessions.
        this.closeCalculatePeriod = conf.getInt("close.calculate.period", -1) > 0;
        // Only the exact value 1 enables callback port changes.
        this.supportCallback = conf.getInt("callback.support", 0) == 1;
        // Enabled by the mere presence of the key, whatever its value.
        this.logUpdate = conf.get("log.update", null) != null;

        // Four layers are merged, and each putAll overwrites sets with the same id: setup
        // attrset., NAS attrset., setup nas.inspector.attrset., then NAS nas.inspector.attrset.
        // The NAS inspector sets therefore win.
        inspectorAttributeSetMap = RadiusAttributeSet.newRadiusAttributeSetMap(setup, "attrset.", "attributes");
        inspectorAttributeSetMap.putAll(RadiusAttributeSet.newRadiusAttributeSetMap(conf, "attrset.", "attributes"));
        inspectorAttributeSetMap.putAll(RadiusAttributeSet.newRadiusAttributeSetMap(setup, "nas.inspector.attrset.", "attributes"));
        inspectorAttributeSetMap.putAll(RadiusAttributeSet.newRadiusAttributeSetMap(conf, "nas.inspector.attrset.", "attributes"));

        if (this.workMode == CHECKER_MODE)
        {
            if (oldNas != null && oldNas.checkerUpdater != null)
                this.checkerUpdater = oldNas.checkerUpdater;
            else
            {
                checkerUpdater = WorkerTask.newCachedThreadPool("checkerUpdater",
                                                                null,
                                                                null,
                                                                Integer.MAX_VALUE,
                                                                60L,
                                                                TimeUnit.MINUTES);
            }
        }
        else
        {
            checkerUpdater = null;
        }

        // The NAS value takes priority, then the module setup value, then false.
        this.secondCalculatePeriod = conf.getBoolean("second.calculate.period", setup.getBoolean("second.calculate.period", false));

        // читаем список пулов NAS'a
        Map<String, RangedLongSet> ipPools = new HashMap<>();

        // Считываем пуллы, указанные локально для NAS.
        ParameterMap pools = conf.sub("nas.pools.");
		// Only NAS-local pools from nas.pools.* go into this map; global pools are supplied by the
		// caller of getFreeIpFromPool.
		for (Map.Entry<String, String> pool : pools.entrySet())
			DialUpRadiusProcessor.loadPools(ipPools, pool.getKey(), pool.getValue());

        // Read-only after construction, because allocations read it from many request threads.
        this.ipPools = Collections.unmodifiableMap(ipPools);

        // Carried over from the replaced NAS, so traffic accounting of sessions already running
        // survives a configuration reload.
        this.trafficInspector = oldNas != null ? oldNas.trafficInspector : new TrafficInspector();

        // Задержка обработки остановки сессии, в секундах.
        this.delayStop = setup.getInt("delay.stop", 0);
		// The pool exists only when a delay is configured; stopConnection uses it only under the
		// same delayStop > 0 test, so a null pool is never touched.
		if (delayStop > 0)
		{
			delayStopPool = Executors.newScheduledThreadPool(4);
		}
		else
		{
			delayStopPool = null;
		}

		// Each helper gets this NAS; destroy later shuts them down in the same order.
		threads.add(new ZombiChecker(this));
		threads.add(new WaitRemover(setup, this));
		threads.add(new ConnectionBreaker(this));
        threads.add(new TariffOptionWatcher(this));

        /*
        Ключи reject_to_accept.* - коды ошибок через запятую, значение сохраняется для каждого кода.
        Ключи nas и db.write пропускаются.
         */
        ParameterMap records = conf.sub("reject_to_accept.");

        // Each key lists codes separated by commas, and the value is stored under every code. For
        // example, key "3,7" with value v yields 3->v and 7->v.
        for (Map.Entry<String, String> me : records.entrySet())
        {
            final String key = me.getKey();
            final String value = me.getValue();

            // These two keys are settings, not code lists, so they are skipped.
            if (key.equals("nas") || key.equals("db.write"))
                continue;

            StringTokenizer st = new StringTokenizer(key, ",");
            while (st.hasMoreTokens())
            {
                int code = Utils.parseInt(st.nextToken().trim());

                // Tokens that parse to zero or less are ignored.
                if (code > 0)
                    rejectToAcceptErrorAtributes.put(code, value);
            }
        }
	}

    /**
     * Получение конфигурации сервиса.
     */
    public int getTimeService(String realm, String port)
    {
        return serviceConfig.getTimeService(realm, port);
    }

	/**
	 * Получение конфигурации сервиса.
	 */
	public List<Traffic> getTrafficConfig(String realm, String port)
	{
		return serviceConfig.getTrafficConfig(realm, port);
	}

	public TrafficInspector getTrafficInspector()
	{
		return trafficInspector;
	}

	/**
	 * Получения телефона сервера доступа. По его порту.
	 *
	 */
	public String getPhoneOnPort(String port)
	{
		// Never returns null: the exact port comes first, then the "*" entry, then an empty
		// string.
		String result = port_phones.get(port, null);
		if (result == null) result = port_phones.get("*", null);
		if (result == null) result = "";
		return (result);
	}

    /**
     * Shared by all allocations on this NAS. incrementAndGet must exceed 50 before the check runs
     * and the counter resets, so the fullness check runs on the 51st call, the 102nd call, and so
     * on.
     */
    private final AtomicInteger getFreeIpFromPoolCount = new AtomicInteger();

    /**
     * Берет свободный адрес из пуллов NAS'a или переданных глобальных пуллов (пуллы NAS'a в приоритете)
     * и резервирует его за сессией.
     * Каждый 50-й вызов проверяет заполненность пулла и при необходимости отправляет предупреждение.
     *
     * @param globalPools Глобальные пуллы адресов для DialUp'a
     * @param usedAddressSet Занятые адреса
     * @param staticAddressSet Зарезервированные адреса, которые не будут получены из пуллов
     * @param session сессия
     * @param poolName Имя запрашиваемого пулла
     * @param alarmPercentMap Процент заполненности пулла для предупреждения, по имени пулла
     * @return адрес или 0, если адрес не выделен
     */
    public int getFreeIpFromPool(Map<String, RangedLongSet> globalPools,
                                 IpAddressSet usedAddressSet,
                                 Set<Long> staticAddressSet,
                                 DialUpSessionRealtime session,
                                 String poolName, Map<String, Float> alarmPercentMap)
    {
        // With no pool name, 0 is returned without raising any alarm.
        if (poolName == null)
        {
            return 0; // пулл не указан
        }

		int result = 0;
		// A NAS pool with the same name hides the global pool of that name.
		RangedLongSet addrSet = ipPools.get(poolName);

		if (addrSet == null)
		{
			addrSet = globalPools.get(poolName);
		}

		if (addrSet == null)
		{
			return 0; // Не найдено пуллов
		}

        if (getFreeIpFromPoolCount.incrementAndGet() > 50)
        {
            getFreeIpFromPoolCount.set(0);

            // Pools with no alarm percentage skip the fullness count entirely.
            Float alarmPercent = alarmPercentMap.get(poolName);
            if (alarmPercent != null)
            {
                // Counts leased and static addresses that fall inside this pool, across the whole
                // used set.
                int usedCount = 0;
                for (Long l : usedAddressSet.keySet())
                    if (addrSet.contains(l))
                        usedCount++;

                for (Long l : staticAddressSet)
                    if (addrSet.contains(l))
                        usedCount++;

                final int fullPoolSize = addrSet.size();
                // The float cast prevents integer division. For example, 45 used of 50 gives 90.0,
                // which triggers the alarm when the threshold is 90.
                final float proc = (float) usedCount / fullPoolSize * 100.0F;

                if (proc >= alarmPercent)
                {
                    // The key is the same for every NAS and pool, so AlarmSender handles all
                    // fullness alarms as one stream.
                    final String key = "radius.dialup.address.pool.fullness.alarm";
                    long time = System.currentTimeMillis();

                    // AlarmSender receives the key, the current time and a 30000 ms interval, and
                    // decides whether an alarm goes out now.
                    if (AlarmSender.needAlarmSend(key, time, 30000L))
                    {
                        String message = "В пуле IP адресов " + poolName +" на NAS " + getNasIdentifier() + " использовано "
                                + usedCount + " из " + fullPoolSize + " адресов.";

                        String subject = "Пул IP адресов исчерпан более чем на " + alarmPercent + " процентов";
                        AlarmErrorMessage alarmErrorMessage = new AlarmErrorMessage(key, subject, message);
                        AlarmSender.sendAlarm(alarmErrorMessage, time);
                    }
                }
            }
        }

		// Работа через слабую ссылку.
		final WeakReference<DialUpSessionRealtime> sessionRef = new WeakReference<>(session);

		Long address;

		do
		{
			// The offset is in 0..size-1 and is only the starting point of the search.
			int offset = random.nextInt(addrSet.size());

			// Проверяем, что данный адрес не занят в данный момент сессией и не является статическим
			address = addrSet.next(offset, usedAddressSet.keySet(), staticAddressSet);

			if (address != null)
			{
				// Пытаемся зарезервировать адрес за сессией
				if (usedAddressSet.tryOffer(address, sessionRef))
				{
					break;
				}
			}
			else
			{
				// Exhaustion ends the loop, and the empty-pool alarm below is raised.
				break;
			}
		}
		// Если адрес успели занять параллельно, ищем следующий свободный.
		while (address != null);

		if (address != null)
		{
			result = address.intValue();
		}
        else
        {
            final String key = "radius.dialup.address.pool.empty";
            long time = System.currentTimeMillis();

            // Uses its own key, so empty-pool alarms are decided apart from fullness alarms.
            if (AlarmSender.needAlarmSend(key, time, 30000L))
            {
                String subject = "Исчерпан пул IP адресов";
                String message = "Исчерпан пул IP адресов " + poolName + " на NAS " + getNasIdentifier() + "."
                        + "\nНеобходимо увеличить размер пула и пересохранить конфигурацию экземпляра модуля DialUp либо NASа.";

                AlarmErrorMessage alarmErrorMessage = new AlarmErrorMessage(key, subject, message);
                AlarmSender.sendAlarm(alarmErrorMessage, time);
            }
        }

		return result;
	}

	/**
	 * Отключает соединение.
	 */
	public void dropConnection(String nasPort)
	{
		// Removed from the map first, so no other request finds the connection while it is being
		// stopped.
		DialUpNasConnection nasCon = connections.remove(nasPort);
		if (nasCon != null)
		{
			DialUpSessionRealtime session = nasCon.getSession();

			session.addLogInfo("Dropping connection");

			// Pooled DB connections are borrowed only for this stop and returned in finally, even
			// if the stop throws.
			Connection con = setup.getDBConnectionFromPool();
			Connection conSlave = setup.getDBSlaveConnectionFromPool(con);
			try
			{
				nasCon.stopConnection(this, null, con, conSlave);
			}
			finally
			{
				ServerUtils.closeConnection(con, conSlave);
			}
			// Fake sessions are never started in the traffic inspector, so they are not stopped
			// there either.
			if (!session.isFakeSession())
			{
				trafficInspector.stopSession(session);
			}
			// The address is released at once, unlike the normal stop path, which uses
			// removeWithTimeout.
			DialUpRadiusProcessor.usedAddressSet.remove(session.getIpAddress(), session);
		}
	}

	/*************************************************************************
	 *  Работа с соединениями														*
	 *************************************************************************/
	@Override
	public boolean setConnection(DialUpNasConnection nasCon, RadiusPacket request, Connection con, Connection conSlave)
	{
		if (nasCon == null || request == null)
        {
            return false;
        }

        DialUpSessionRealtime session = nasCon.getSession();
		session.setCloseCalculatePeriod(closeCalculatePeriod);
		// Vendor -1 with type 5 is the standard NAS-Port attribute; the cast expects it to be an
		// integer attribute.
		RadiusAttribute.RadiusAttributeInteger nasPortAttribute =
			(RadiusAttribute.RadiusAttributeInteger) request.getAttribute(-1, 5); //NAS-Port
		if (nasPortAttribute != null)
        {
            // Produces the same port key that startConnection, updateConnection and stopConnection
            // build, so all of them find this entry.
            String nasPort = String.valueOf(Utils.IuTol(nasPortAttribute.getValue()));
            // если уже существует соединение на этом порту, то закрываем его

            DialUpNasConnection oldConnection = connections.remove(nasPort);
            // A leftover connection on the same port is fully closed: connection stop, traffic
            // stop and address release.
            if (oldConnection != null)
            {
                DialUpSessionRealtime oldSession = oldConnection.getSession();
                oldConnection.stopConnection(this, null, con, conSlave);
                if (!oldSession.isFakeSession())
                    trafficInspector.stopSession(oldSession);
                DialUpRadiusProcessor.usedAddressSet.remove(oldSession.getIpAddress(), oldSession);
            }
            // The session stores its NAS id and port, so later lookups and callback moves can
            // match it.
            session.setNasID(getId());
            session.setNasPort(nasPort);
            connections.put(nasPort, nasCon);
			return true;
		}

		// A request without NAS-Port is not registered, and false tells the caller so.
		return false;
	}

	/**
     * Для обратного звонка: ожидающее соединение с тем же логином на другом порту
     * переносится на новый порт.
     */
    private void tryChangePort(RadiusPacket request, String nasPort)
    {
        // Attribute 1 is User-Name, compared with the login names of waiting sessions.
        String userName = request.getStringAttribute(-1, 1, null);

        Iterator<Map.Entry<String, DialUpNasConnection>> iter = connections.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry<String, DialUpNasConnection> e = iter.next();
            DialUpNasConnection nasCon = e.getValue();
            // Only connections still waiting for their accounting start can move to another port.
            if (nasCon.getStatus() != NasConnection.Status.waiting)
                continue;

            DialUpSessionRealtime session = nasCon.getSession();
            if (session.getLoginName().equals(userName) && !session.getNasPort().equals(nasPort))
            {
                iter.remove();
                session.setNasPort(nasPort);
                // put replaces any connection already registered under the new port.
                connections.put(nasPort, nasCon);
                break;						// после перепривязывания нельзя продолжать
            }
        }
    }

	@Override
	public void startConnection(RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave)
	{
		if (request == null)
        {
            return;
        }

        RadiusAttribute.RadiusAttributeInteger nasPortAttribute = //NAS-Port
			(RadiusAttribute.RadiusAttributeInteger) request.getAttribute(-1, 5);

		if (nasPortAttribute != null)
		{
            String nasPort = String.valueOf(Utils.IuTol(nasPortAttribute.getValue()));

			// Runs before the lookup, so a waiting connection moved here by a callback is found on
			// the new port.
			if (supportCallback)
                tryChangePort(request, nasPort);

			DialUpNasConnection nasCon = connections.get(nasPort);
			if (nasCon != null)
			{
				// The argument true here contrasts with the false used for restored sessions.
				nasCon.startConnection(this, request, con, conSlave);
				final DialUpSessionRealtime session = nasCon.getSession();
				if (!session.isFakeSession())
				{
					trafficInspector.startSession(session, true);
				}
			}
		}
	}

    /**
     * Обновление сессии из запроса
     */
    @Override
    public void updateConnection(RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave)
    {
        if (request == null)
            return;

        RadiusAttribute.RadiusAttributeInteger nasPortAttribute = (RadiusAttribute.RadiusAttributeInteger) request.getAttribute(-1, 5); //NAS-Port

        if (nasPortAttribute != null)
        {
            String nasPort = String.valueOf(Utils.IuTol(nasPortAttribute.getValue()));
            DialUpNasConnection nasCon = connections.get(nasPort);

            if (nasCon != null)
            {
                // Shares the lock with doSessionStop, so an update and a delayed stop of the same
                // connection never run at the same time.
                synchronized (nasCon)
                {
                    DialUpSessionRealtime session = nasCon.getSession();
                    if (!session.isFakeSession())
                    {
                        // A connection still waiting here missed its start packet, so traffic
                        // accounting begins on this first update.
                        if (nasCon.getStatus() == NasConnection.Status.waiting)
                            trafficInspector.startSession(session, true);

                        // Counters are refreshed before nasCon.updateConnection runs, so the
                        // connection works with the byte totals from this packet.
                        updateBytes(session, request);
                        session.updateRadiusTraffics(request);
                    }

                    nasCon.updateConnection(this, request, response, con, conSlave);

                    // Update packets go to the request log only for real sessions, and only when
                    // log.update is set.
                    if (!session.isFakeSession() && logUpdate)
                        RadiusUtils.addToLog(setup, setup.getModuleId(), request, session.getStartTime().getTime(), session.getRequestLogRecordId());
                }
            }
            else
                logger.warn("Not found connection for update packet: \n" + request.toString());
        }
    }

	@Override
	public void stopConnection(final RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave)
	{
		if (request == null)
        {
            return;
        }

        RadiusAttribute.RadiusAttributeInteger nasPortAttribute =
			(RadiusAttribute.RadiusAttributeInteger) request.getAttribute(-1, 5); //NAS-Port

		if (nasPortAttribute == null)
        {
            return;
        }

        String nasPort = String.valueOf(Utils.IuTol(nasPortAttribute.getValue()));
		final DialUpNasConnection nasCon = connections.get(nasPort);

        if (nasCon == null)
			return;

		DialUpSessionRealtime session = nasCon.getSession();
		String acctSessionId = request.getStringAttribute(-1, 44, null); //Acct-Session-Id
		// A stop carrying a different, non-blank Acct-Session-Id is ignored and the connection
		// stays. A blank id is accepted as a match.
		if (Utils.notBlankString(acctSessionId) && !acctSessionId.equals(session.getAcctSessionID()))
		{
			session.addLogError("Stop with incorrect Acct-Session-Id!");
			return;
		}

        // Если соединение уже удалено другим потоком, повторно его не закрываем
        if (!connections.remove(nasPort, nasCon))
            return;

		// The login is unregistered from the limit checker right away, even when the rest of the
		// stop is delayed.
		if (!session.isFakeSession())
		{
			setup.getLimitChecker().unregisterLogin(nasCon.getSession().getLogin().getId());
		}

        // The delayed task borrows its own DB connections, because the caller's connections are
        // gone by the time it runs; its errors are only logged.
        if (delayStop > 0)
        {
			delayStopPool.schedule(new Runnable()
			{
				@Override
				public void run()
				{
					Connection con = setup.getDBConnectionFromPool();
					Connection conSlave = setup.getDBSlaveConnectionFromPool(con);

					try
					{
						doSessionStop(request, nasCon, con, conSlave);
					}
					catch (Exception e)
					{
						logger.error(e.getMessage(), e);
					}
					finally
					{
						ServerUtils.closeConnection(con, conSlave);
					}
				}
			}, delayStop, TimeUnit.SECONDS);
		}
		else
		{
			// Without a delay, the stop uses the caller's DB connections synchronously.
			doSessionStop(request, nasCon, con, conSlave);
		}
	}

	private void doSessionStop(RadiusPacket request, DialUpNasConnection nasCon, Connection con, Connection conSlave)
	{
		synchronized (nasCon)
		{
			DialUpSessionRealtime session = nasCon.getSession();
			if (!session.isFakeSession())
			{
				// Final counters from the stop packet are applied before traffic accounting is
				// closed.
				updateBytes(session, request);
				session.updateRadiusTraffics(request);

				trafficInspector.stopSession(session);
			}

			// Releases the address through removeWithTimeout, unlike the immediate remove used
			// when a connection is dropped or replaced.
			DialUpRadiusProcessor.usedAddressSet.removeWithTimeout(session.getIpAddress(), session);

			nasCon.stopConnection(this, request, con, conSlave);
		}
	}

    /**
     * Обновление трафика
     */
    private void updateBytes(DialUpSessionRealtime session, RadiusPacket request)
    {
        session.addLogDebug("updateBytes");
        session.addLogDebug("before update bytesIn=" + session.getBytesIn() +
									"; bytesOut=" + session.getBytesOut());

        // Each total is gigawords times 2^32 plus octets. For example, 1 and 100 give 4294967396;
        // the long cast matters, since an int shifted by 32 is unchanged.
        int h = request.getIntAttribute(-1, 53, 0); //Acct-Input-Gigawords
        long l = Utils.IuTol(request.getIntAttribute(-1, 43, 0)); //Acct-Input-Octets
        session.setBytesIn(((long) h << 32) + l);

        h = request.getIntAttribute(-1, 52, 0); //Acct-Output-Gigawords
        l = Utils.IuTol(request.getIntAttribute(-1, 42, 0)); //Acct-Output-Octets
        session.setBytesOut(((long) h << 32) + l);

        session.addLogDebug("DialUpNASConnection after update bytesIn=" + session.getBytesIn()
									+ "; bytesOut=" + session.getBytesOut());
    }

	/**
	 * Счетчик восстановленных сессий
	 */
	private static AtomicInteger restoredCount = new AtomicInteger();

	/**
	 * Синхронизация для проверки наличия колонки в таблице сессий модуля.
	 */
	private static Object fakeColumnCheckMutex = new Object();

	/**
	 * Подсчитывает незакрытые сессии NAS и возвращает задачу их восстановления.
	 */
	public Callable<Void> restoreConnections(final RadiusSetup setup,
			NasList<? extends NasConnection<?>, ? extends Nas<? extends NasConnection<?>, ?, ?>> nasList, final AtomicInteger counter)
	{
		int mid = setup.getModuleId();

		Connection con = null;
		PreparedStatement ps = null;
		int count = 0;

        // Подготовка обрабатываемых сессий
		try
		{
			con = setup.getDBConnectionFromPool();

			// Only the current month's table is read, so open sessions left in earlier month
			// tables are neither counted nor restored.
			String table_name = ServerUtils.getModuleMonthTableName("log_session", new Date(), mid);

			if (ServerUtils.tableExists(con, table_name))
			{
				synchronized (fakeColumnCheckMutex)
				{
					// Добавляем колонку fake, если её нет
					if (!ServerUtils.columnExist(con, table_name, "fake"))
					{
						try
						{
							// Adds the fake column that restoreConnectionsImpl reads for every
							// row; a failure is logged and counting goes on.
							try (PreparedStatement alter = con.prepareStatement("ALTER TABLE " + table_name + " ADD COLUMN fake TINYINT NOT NULL"))
							{
								alter.executeUpdate();
							}
						}
						catch (Exception e)
						{
							logger.error(e.getMessage(), e);
						}

					}
				}

				// Uses the same nas_id and status=0 filter as the restore query, so the count
				// matches the rows that will be processed.
				ps = con.prepareStatement("SELECT COUNT(*) FROM " + table_name + " WHERE nas_id=? AND status=0 ORDER BY session_start");
				ps.setInt(1, getId());
				ResultSet rs = ps.executeQuery();
				if (rs.next())
				{
					count = rs.getInt(1);
				}
			}
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}
		finally
		{
			ServerUtils.closeQuietly(ps);
			ServerUtils.closeConnection(con);
		}

        // Set even after a failure, in which case it is 0; restoreConnectionsImpl decrements it
        // once per row it handles.
        counter.set(count);

		// Counting happens now; the restore itself runs only when the caller invokes the returned
		// task.
		return new Callable<Void>()
		{
			@Override
			public Void call()
			{
				restoreConnectionsImpl(setup, nasList, counter);

				return null;
			}
		};
	}

	/**
	 * Восстанавливает незакрытые сессии NAS из таблицы сессий текущего месяца.
	 */
	private void restoreConnectionsImpl(RadiusSetup setup, NasList<? extends NasConnection<?>, ? extends Nas<? extends NasConnection<?>, ?, ?>> nasList, final AtomicInteger counter)
	{
		String nasId = getNasIdentifier();
        loggerConnections.info("Restore Connections NAS: " + nasId);

        if (!restoreConnections)
		{
			loggerConnections.info(nasId + " Skipping restore..");

			// When restore is disabled, the counter is zeroed so nothing waits on rows that will
			// not be processed.
			counter.set(0);
			return;
		}
		int mid = setup.getModuleId();

		PreparedStatement psSelectPeriod = null;

		String query = null;

		Connection con = null;
		Connection conSlave = null;
		PreparedStatement ps = null;

		try
		{
			con = setup.getDBConnectionFromPool();
			conSlave = setup.getDBSlaveConnectionFromPool(con);

			String table_name = ServerUtils.getModuleMonthTableName("log_session", new Date(), mid);

			ContractManager cm = new ContractManager(con);
			ContractTariffOptionManager ctom = new ContractTariffOptionManager(con);
			DialUpLoginManager lu = new DialUpLoginManager(con, mid);
			ContractStatusManager contractStatusManager = new ContractStatusManager(con);
			if (ServerUtils.tableExists(con, table_name))
			{
				// Finds the contract's calculation period that contains a given date; both date
				// parameters receive the same value.
				query = "SELECT start, end FROM calculate_period_" + mid + " WHERE cid=? AND start<=? AND ?<=end";
				psSelectPeriod = con.prepareStatement(query);

				query = "SELECT * FROM "
                                + table_name
                                + " WHERE nas_id=? AND status=0 ORDER BY session_start";

				ps = con.prepareStatement(query);
				ps.setInt(1, getId());
				ResultSet rs = ps.executeQuery();

				while (rs.next())
				{
					try
					{
						// Полный цикл восстановления одной сессии.
						int loginID = rs.getInt("lid");
						int logRecordID = rs.getInt("id");
						int requestLogRecordID = rs.getInt("lr");

						String nasPort = rs.getString("nas_port");
						String sessionId = rs.getString("session_id");

						Calendar sessionStart = TimeUtils.convertTimestampToCalendar(rs.getTimestamp("session_start"));
						Calendar calculatedStop = TimeUtils.convertTimestampToCalendar(rs.getTimestamp("session_stop"));

						String fromNumber = rs.getString("from_number");
						String toNumber = rs.getString("to_number");
						long bytesIn = rs.getLong("input_octets");
						long bytesOut = rs.getLong("output_octets");
						long ipAddr = rs.getLong("ipaddr");
						String loginName = rs.getString("login_name");

						String realm = "";
						// The realm is the text after "@", for example "corp" in "user@corp". A
						// name with no "@", or with "@" at index 0, gets "default".
						int pos = loginName.indexOf("@");
						if (pos>0)
						{
							realm = loginName.substring(pos+1);
						}
						else
						{
							realm = "default";
						}

						int serviceTime = rs.getInt("sid_time");
						boolean isFake = rs.getBoolean("fake");

						DialUpSessionRealtime session = new DialUpSessionRealtime(isFake, secondCalculatePeriod);

						session.setMid(mid);
						session.setNasID(getId());

						// Fake sessions get no login, log ids or service time; every step that
						// needs a contract is skipped for them.
						if (!isFake)
						{
							DialUpLogin login = (DialUpLogin) lu.getLoginByID(loginID);
							login.setAttributeSets(lu.loadAttrSet(login.getId(), realm));
							login.setAvpPairs(lu.loadAVPPairs(login));
							session.setLogin(login);
							session.setLogRecordId(logRecordID);
							session.setRequestLogRecordId(requestLogRecordID);
							session.setServiceTime(serviceTime);
						}

						session.setNasPort(nasPort);
						session.setAcctSessionID(sessionId);
						session.setStartTime(sessionStart);
						session.setCalculatedStopTime(calculatedStop);
						// The stop time starts out equal to the last stored session_stop.
						session.setStopTime(calculatedStop);
						session.setBytesIn(bytesIn);
						session.setBytesOut(bytesOut);
						session.checkAndCreateTables(con, setup);

						// восстанавливаем трафики сессии
						if (!isFake)
						{
							List<Traffic> trafficConfig = getTrafficConfig(realm, String.valueOf(nasPort));
							if (trafficConfig == null)
							{
								loggerConnections.error(nasId + " session restore not found traffic config: realm => " + realm + "; port => " + nasPort);
								// Decremented here because continue skips the decrement at the end
								// of the loop body, so each row is still counted exactly once.
								counter.decrementAndGet();
								continue;
							}
							session.setTrafficConfig(trafficConfig);
							session.restoreTraffics(con);
						}
						session.setFromNumber(fromNumber);
						session.setToNumber(toNumber);
						session.setIpAddress(ipAddr);
						session.setLoginName(loginName);

						if (!isFake)
						{
							int contractId = session.getLogin().getCid();

							// получаем период расчета
							psSelectPeriod.setInt(1, contractId);
							psSelectPeriod.setDate(2, TimeUtils.convertCalendarToSqlDate(session.getCalculatedStopTime()));
							psSelectPeriod.setDate(3, TimeUtils.convertCalendarToSqlDate(session.getCalculatedStopTime()));

							ResultSet rsPeriod = psSelectPeriod.executeQuery();

							// When no period row exists, the month of the calculated stop time
							// becomes the calculation period.
							if (rsPeriod.next())
							{
								// The period bounds are read as timestamps or as dates, following
								// secondCalculatePeriod.
								if (secondCalculatePeriod)
								{
									session.setCalculatePeriod(TimeUtils.convertTimestampToCalendar(rsPeriod.getTimestamp(1)), TimeUtils.convertTimestampToCalendar(rsPeriod.getTimestamp(2)));
								}
								else
								{
									session.setCalculatePeriod(TimeUtils.convertDateToCalendar(rsPeriod.getDate(1)), TimeUtils.convertDateToCalendar(rsPeriod.getDate(2)));
								}
							}
							else
							{
								session.setMonthAsCalculatePeriod(session.getCalculatedStopTime());
							}

							rsPeriod.close();

							Contract contract = cm.getContractById(contractId);

							// тарифные планы и опции договора
							contract.setTts(cm.getRealtimeTariffTreeSet(contractId,
								session.getCalculatePeriodStart(), "dialup", mid, true));
							contract.setTariffOptions(ctom.getContractRealtimeTariffOptionList(contractId, sessionStart.getTime()));
							session.setContract(contract);

							session.resetAndInitTreeSet(session.getStartTime(), con, contractStatusManager);

							session.checkPrices(session.getCalculatedStopTime(), new HashSet<>(), new HashSet<>(), new ArrayList<>(1));

							session.restoreIpNets(con);
						}

						DialUpNasConnection nasCon = new DialUpNasConnection(session, setup, nasList, getId());
						// A connection already on the port is shut down the same way setConnection
						// does it before the restored one replaces it.
						DialUpNasConnection oldCon = connections.get(nasPort);

						if (oldCon != null)
						{
                            DialUpSessionRealtime oldSession = oldCon.getSession();
                            oldCon.stopConnection(this, null, con, conSlave);
                            if (!oldSession.isFakeSession())
                                trafficInspector.stopSession(oldSession);
                            DialUpRadiusProcessor.usedAddressSet.remove(oldSession.getIpAddress(), oldSession);
						}

						// Started with a null request, since no RADIUS packet exists for a
						// restored session.
						nasCon.startConnection(this, null, con, conSlave);

						connections.put(nasPort, nasCon);
						if (!session.isFakeSession())
						{
							// The argument false here contrasts with the true used for live start
							// packets.
							trafficInspector.startSession(session, false);
						}

                        // Added to the address set directly, with no tryOffer check, which marks
                        // the restored address as taken.
                        DialUpRadiusProcessor.usedAddressSet.add(session.getIpAddress(), session);

						if (!isFake)
						{
							setup.getLimitChecker().registerLogin(nasCon.getSession().getLogin(), con);
						}

						loggerConnections.info(nasId + " Session restored for login: " + session.getLoginName() +"; contract:  " + session.getContract().getTitle() + "; ipaddr: " + IPUtils.convertLongIpToString(session.getIpAddress()) + "; count: " + restoredCount.incrementAndGet());
					}
					catch (Exception ex)
					{
						// A failure in one row is printed and the loop continues; the counter
						// below is still decremented for that row.
						ex.printStackTrace();
					}

                    counter.decrementAndGet();
				}

				rs.close();
				ps.close();
				psSelectPeriod.close();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			ServerUtils.closeQuietly(ps);
			ServerUtils.closeQuietly(psSelectPeriod);
			ServerUtils.closeConnection(con, conSlave);
		}
	}

    public int getWorkMode()
    {
        return workMode;
    }

    public Map<Integer, String> getRejectToAcceptErrorAtributes()
    {
        return rejectToAcceptErrorAtributes;
    }

    @Override
    public void destroy()
    {
        // The base class is torn down first, then the helper threads, then the delayed-stop pool
        // if one was created.
        super.destroy();

        for (StopableThread thread : threads)
            thread.shutdown();

        if (delayStopPool != null)
            delayStopPool.shutdown();
    }

    public Map<Integer, RadiusAttributeSet> getInspectorAttributeSetMap()
    {
        return inspectorAttributeSetMap;
    }

    public boolean isSecondCalculatePeriod()
    {
        return secondCalculatePeriod;
    }
}
