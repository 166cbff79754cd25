/*
 * Keeps one live NAS session and turns its usage into money. Usage comes from four places: RADIUS
 * counters (updateRadiusTraffics), collector threads (addTrafficCollectorValuebySID), byte
 * counters and elapsed time. Each calculate call takes only the growth since the previous call,
 * splits it into hourly pieces (addDetail), prices each piece through the contract tariff tree
 * (getCost, fillRequest), and writes login, detail, session, contract and balance tables.
 * createSession must run first, because its generated log record id keys every later write. After
 * a restart, restoreTraffics and restoreIpNets reload the stored totals so the deltas continue
 * from them. setCalculatePeriod and resetAndInitTreeSet fill the period bounds, suspensions and
 * service ranges that every tariff request carries.
 */
package seltevo.billing.server.processor.dialup;

import seltevo.billing.common.IpNet;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractStatusManager;
import seltevo.billing.server.contract.bean.Payment;
import seltevo.billing.server.contract.bean.PaymentManager;
import seltevo.billing.server.dialup.DetailCompressRules;
import seltevo.billing.server.dialup.bean.DialUpLogin;
import seltevo.billing.server.dialup.bean.DialUpSession;
import seltevo.billing.server.dialup.bean.DialUpSessionUtils;
import seltevo.billing.server.dialup.tariff.TariffZoneTariffTreeNode;
import seltevo.billing.server.dialup.traffic.Traffic;
import seltevo.billing.server.processor.LC_LimitChecker;
import seltevo.billing.server.radius.RadiusSetup;
import seltevo.billing.server.tariff.TariffModuleTree;
import seltevo.billing.server.tariff.TariffRequest;
import seltevo.billing.server.tariff.TariffTreeSet;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNasConnection;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpRadiusProcessor;
import ru.seltevo.bgbilling.modules.dialup.radius.event.TariffZoneChangedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * Сессия на NAS в реальном времени: логин, договор и его тарифы, наработка по услугам
 * (время, трафик RADIUS и коллектора) по часам и ее стоимость через тарифные деревья договора.
 * Пишет log_session, session_detail, session_account, login_account и наработку договора.
 * Стоимость наработки - параметр ответа "cost" на запрос с action=calculate.
 */
public class DialUpSessionRealtime extends DialUpSession
{
    private static final Logger log = Logger.getLogger(DialUpSessionRealtime.class);

    /** статусы договора, периоды которых передаются тарифу как приостановка */
    private static final Set<Integer> SUSPENDED_STATUSES = new HashSet<Integer>(Arrays.asList(4, 3));

    /**
     * Selects timestamp or date handling of the period: the query binding in setCalculatePeriod,
     * the month end in setMonthAsCalculatePeriod and the end moment in getPeriodEndTime.
     */
    private final boolean secondCalculatePeriod;

    private volatile String acctSessionID;
    private volatile String nasPort;
    private volatile long ipAddress;
    /**
     * Copy of the stop moment used by the latest calculate call.
     */
    private volatile Calendar calculatedStopTime;
    private Calendar calculatePeriodStart;
    private Calendar calculatePeriodEnd;
    /**
     * When true, calculate returns false once the stop time reaches the period end.
     */
    private boolean closeCalculatePeriod;
    /**
     * -1 means no time service, so getServices and getAmounts skip elapsed time.
     */
    private int serviceTime = -1;
    private List<Traffic> trafficConfig = Collections.emptyList();
    private int dynDNSType;
    /**
     * Concurrent set; createSession writes it to the session net table and restoreIpNets refills
     * it.
     */
    private final Set<IpNet> ipNetSet = ConcurrentHashMap.newKeySet();
    /**
     * Null when the tariff reports no zones; checkZones compares the previous map with the new one
     * to find zone changes.
     */
    private volatile Map<String, TariffZoneTariffTreeNode> zoneMap;

    /** счетчики источника RAD(vendor,attr) за сессию, по услуге */
    private final Map<Integer, Long> radiusAmounts = new ConcurrentHashMap<Integer, Long>();
    /** трафик коллектора за сессию, по услуге */
    private final Map<Integer, AtomicLong> collectorAmounts = new ConcurrentHashMap<Integer, AtomicLong>();
    /** наработка, уже разнесенная по часам, по услуге */
    private final Map<Integer, Long> recordedAmounts = new HashMap<Integer, Long>();
    /** наработка по часам (начало часа, мс) и услугам */
    private final Map<Long, Map<Integer, Long>> detail = new TreeMap<Long, Map<Integer, Long>>();
    /** стоимость по услугам */
    private final Map<Integer, Double> account = new HashMap<Integer, Double>();

    /**
     * Both stay empty until resetAndInitTreeSet loads them; fillRequest reads them for the part_*
     * parameters.
     */
    private List<Period> suspendedPeriods = Collections.emptyList();
    private Map<Integer, List<DialUpSessionUtils.ServiceRange>> serviceRanges = Collections.emptyMap();

    /**
     * У фиктивной сессии (reject-to-accept) нет логина и договора - ставятся пустые.
     */
    public DialUpSessionRealtime(boolean fakeSession, boolean secondCalculatePeriod)
    {
        // Fixed for the life of the session, since the period bounds depend on it.
        this.secondCalculatePeriod = secondCalculatePeriod;
        setFakeSession(fakeSession);
        // ожидающее соединение стареет от времени авторизации
        setStartTime(new GregorianCalendar());
        // Placeholder login and contract let shared code read them; calculate returns at once for
        // these sessions.
        if( fakeSession )
        {
            setLogin(new DialUpLogin());
            setContract(new Contract());
        }
    }

    public String getAcctSessionID()
    {
        return acctSessionID;
    }

    public void setAcctSessionID(String acctSessionID)
    {
        this.acctSessionID = acctSessionID;
    }

    public String getNasPort()
    {
        return nasPort;
    }

    public void setNasPort(String nasPort)
    {
        this.nasPort = nasPort;
    }

    public long getIpAddress()
    {
        return ipAddress;
    }

    public void setIpAddress(long ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public Calendar getCalculatedStopTime()
    {
        return calculatedStopTime;
    }

    public void setCalculatedStopTime(Calendar calculatedStopTime)
    {
        this.calculatedStopTime = calculatedStopTime;
    }

    public Calendar getCalculatePeriodStart()
    {
        return calculatePeriodStart;
    }

    public Calendar getCalculatePeriodEnd()
    {
        return calculatePeriodEnd;
    }

    public void setCalculatePeriod(Calendar start, Calendar end)
    {
        calculatePeriodStart = start;
        calculatePeriodEnd = end;
    }

    /**
     * Расчетный период договора из calculate_period_&lt;mid&gt;, включающий now; без него - месяц.
     * При ошибке границы остаются пустыми.
     */
    public void setCalculatePeriod(Connection con, Calendar now)
    {
        // Cleared first, so a failed query leaves both null; resetAndInitTreeSet then returns
        // early and fillRequest omits the period parameters.
        calculatePeriodStart = calculatePeriodEnd = null;
        // Looks for the period that contains now; try-with-resources closes the statement on every
        // path.
        try( PreparedStatement ps = con.prepareStatement("SELECT start, end FROM calculate_period_" + getMid() + " WHERE cid=? AND start<=? AND ?<=end") )
        {
            ps.setInt(1, getContract().getID());
            // Timestamp binding compares exact moments, while date binding compares calendar days
            // only.
            if( secondCalculatePeriod )
            {
                ps.setTimestamp(2, TimeUtils.convertCalendarToTimestamp(now));
                ps.setTimestamp(3, TimeUtils.convertCalendarToTimestamp(now));
            }
            else
            {
                ps.setDate(2, TimeUtils.convertCalendarToSqlDate(now));
                ps.setDate(3, TimeUtils.convertCalendarToSqlDate(now));
            }
            ResultSet rs = ps.executeQuery();
            if( rs.next() )
            {
                if( secondCalculatePeriod )
                    setCalculatePeriod(TimeUtils.convertTimestampToCalendar(rs.getTimestamp(1)), TimeUtils.convertTimestampToCalendar(rs.getTimestamp(2)));
                else
                    setCalculatePeriod(TimeUtils.convertDateToCalendar(rs.getDate(1)), TimeUtils.convertDateToCalendar(rs.getDate(2)));
            }
            else
            {
                // No stored period for the contract falls back to the calendar month of now.
                setMonthAsCalculatePeriod(now);
            }
        }
        catch (SQLException e)
        {
            log.error(e.getMessage(), e);
        }
    }

    public void setMonthAsCalculatePeriod(Calendar time)
    {
        Calendar start = (Calendar)time.clone();
        // For 15 March 10:30 the start becomes 1 March 00:00:00; the end becomes 31 March 23:59:59
        // in second mode, or 31 March otherwise.
        start.set(Calendar.DAY_OF_MONTH, 1);
        TimeUtils.clear_HOUR_MIN_MIL_SEC(start);
        Calendar end = (Calendar)start.clone();
        end.add(Calendar.MONTH, 1);
        if( secondCalculatePeriod )
            end.add(Calendar.SECOND, -1);
        else
            end.add(Calendar.DAY_OF_MONTH, -1);
        setCalculatePeriod(start, end);
    }

    public void setCloseCalculatePeriod(boolean closeCalculatePeriod)
    {
        this.closeCalculatePeriod = closeCalculatePeriod;
    }

    /**
     * Код услуги времени сессии (не больше 0 - время не учитывается).
     */
    public int getServiceTime()
    {
        return serviceTime;
    }

    public void setServiceTime(int serviceTime)
    {
        this.serviceTime = serviceTime;
    }

    public void setTrafficConfig(List<Traffic> trafficConfig)
    {
        this.trafficConfig = trafficConfig != null ? trafficConfig : Collections.<Traffic>emptyList();
    }

    public int getDynDNSType()
    {
        return dynDNSType;
    }

    public void setDynDNSType(int dynDNSType)
    {
        this.dynDNSType = dynDNSType;
    }

    public void addIpNet(IpNet net)
    {
        ipNetSet.add(net);
    }

    public Set<IpNet> getIpNetSet()
    {
        return ipNetSet;
    }

    public Map<String, TariffZoneTariffTreeNode> getZoneMap()
    {
        return zoneMap;
    }

    /**
     * Услуги сессии: услуга времени и услуги трафика.
     */
    @Override
    public Set<Integer> getServices()
    {
        Set<Integer> result = new LinkedHashSet<Integer>();
        // The time service comes first; the set drops a service repeated by several traffic
        // entries.
        if( serviceTime > 0 )
            result.add(serviceTime);
        for( Traffic traffic : trafficConfig )
            result.add(traffic.getServiceID());
        return result;
    }

    /**
     * Трафик коллектора по услуге (вызывается из потоков коллектора).
     */
    public void addTrafficCollectorValuebySID(int sid, long octets)
    {
        // computeIfAbsent on ConcurrentHashMap and the AtomicLong add together keep concurrent
        // increments for one service from being lost.
        collectorAmounts.computeIfAbsent(sid, k -> new AtomicLong()).addAndGet(octets);
    }

    /**
     * Счетчики источников RAD(vendor,attr[,prefix]) из пакета учета: сумма значений атрибутов
     * (у текстового - число после префикса).
     */
    public void updateRadiusTraffics(RadiusPacket request)
    {
        if( request == null )
            return;
        for( Traffic traffic : trafficConfig )
        {
            if( traffic.getTrafficSource() != Traffic.FROM_RADIUS )
                continue;
            // Only entries sourced from RADIUS attributes are handled; other sources are read in
            // getAmounts.
            List<RadiusAttribute> attributes = request.getAttributes(traffic.getRadiusVendorCode(), traffic.getRadiusAttrCode());
            if( attributes == null )
                continue;
            long total = 0;
            for( RadiusAttribute attribute : attributes )
            {
                if( attribute instanceof RadiusAttribute.RadiusAttributeInteger )
                {
                    // Integer attributes are passed through Utils.IuTol and added as is.
                    total += Utils.IuTol(((RadiusAttribute.RadiusAttributeInteger)attribute).getValue());
                    continue;
                }
                if( !(attribute instanceof RadiusAttribute.RadiusAttributeString) )
                    continue;
                String value = ((RadiusAttribute.RadiusAttributeString)attribute).getValue();
                String prefix = traffic.getRadiusAttrPrefix();
                if( Utils.notEmptyString(prefix) )
                {
                    // With a prefix set, string attributes that lack it are ignored, and the
                    // prefix is cut off the rest.
                    if( !value.startsWith(prefix) )
                        continue;
                    value = value.substring(prefix.length());
                }
                // Keeps the first digit run after any leading non-digits: "in:1234kb" gives
                // "1234", and "abc" gives "", which is skipped.
                value = value.replaceFirst("^\\D*(\\d*).*$", "$1");
                if( value.length() > 0 )
                    total += Long.parseLong(value);
            }
            // The total replaces the stored value rather than adding to it. A packet without the
            // attribute leaves the old value in place.
            radiusAmounts.put(traffic.getServiceID(), total);
        }
    }

    /**
     * Сброс тарифных деревьев договора и, если дерево просит, повтор в них наработки договора
     * с начала расчетного периода (session_detail), как при пересчете.
     */
    public void resetAndInitTreeSet(Calendar time, Connection con, ContractStatusManager csm) throws SQLException
    {
        Contract contract = getContract();
        TariffTreeSet tts = contract.getTts();
        // Without a tariff set or known period bounds there is nothing to reset or replay.
        if( tts == null || calculatePeriodStart == null || calculatePeriodEnd == null )
            return;
        int cid = contract.getID();

        // These periods reach every request as part_tariff_suspended.
        suspendedPeriods = csm.getPeriodList(cid, SUSPENDED_STATUSES, calculatePeriodStart.getTime(), calculatePeriodEnd.getTime());
        // Service ranges are queried only when the session has services, with the services joined
        // into one string.
        if( !getServices().isEmpty() )
            serviceRanges = new DialUpSessionUtils(con, getMid()).getServiceRangeMap(cid, Utils.listToString(getServices()));

        boolean needInit = false;
        for( TariffModuleTree tree : tts.getTreeList() )
        {
            TariffRequest req = new TariffRequest();
            req.setRequestParam("cid", cid);
            req.setRequestParam("action", "reset");
            tree.processRequest(req);
            // Every tree is reset, and a replay is needed if any tree answers with a "reset"
            // parameter.
            needInit |= req.getResponseParam("reset") != null;
        }
        if( !needInit )
            return;

        // One request is reused for all rows; setNoAccepted and clearHistory clear what the
        // previous row left in it.
        TariffRequest req = new TariffRequest();
        req.setRequestParam("cid", cid);
        req.setRequestParam("action", "init");
        Calendar month = (Calendar)calculatePeriodStart.clone();
        // One session_detail table per month: a period starting 20 Jan with time 5 Mar reads the
        // Jan, Feb and Mar tables.
        while( TimeUtils.monthsDelta(month, time) >= 0 )
        {
            String table = ServerUtils.getModuleMonthTableName("session_detail", month.getTime(), getMid());
            // The month advances before the existence check, so a missing table is skipped and the
            // loop does not stall.
            month.add(Calendar.MONTH, 1);
            if( !ServerUtils.tableExists(con, table) )
                continue;
            // dtime>=period start drops rows of the first month that fall before the period.
            PreparedStatement ps = con.prepareStatement("SELECT sid, dtime, amount FROM " + table + " WHERE cid=? AND dtime>=? AND amount!=0");
            ps.setInt(1, cid);
            ps.setTimestamp(2, TimeUtils.convertCalendarToTimestamp(calculatePeriodStart));
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                Calendar dtime = TimeUtils.convertTimestampToCalendar(rs.getTimestamp(2));
                // The tariff entry is chosen by each row's own time, since the tariff may change
                // within the period.
                TariffTreeSet.TariffSetEntry tse = tts.getTreeEntry(dtime);
                if( tse != null )
                {
                    req.setNoAccepted();
                    req.clearHistory();
                    fillRequest(req, tse, rs.getInt(1), dtime, rs.getLong(3));
                    tse.getTree().processRequest(req);
                }
            }
            ps.close();
        }
    }

    /**
     * Проверка тарифа на время time: тариф действует и принимает каждую услугу сессии. Собирает
     * наборы атрибутов (attr_set), NAS тарифа (nas_set) и тарифные зоны сессии.
     */
    public boolean checkPrices(Calendar time, Set<Integer> attrSets, Set<Integer> nasSet, List<String> authAttrFilters)
    {
        Map<String, TariffZoneTariffTreeNode> zones = new HashMap<String, TariffZoneTariffTreeNode>();
        boolean result = checkTree(time, attrSets, nasSet, zones);
        zoneMap = zones.isEmpty() ? null : zones;
        if( !result )
            addLogInfo("Tariff has no price for services " + getServices());
        return result;
    }

    @SuppressWarnings("unchecked")
    private boolean checkTree(Calendar time, Set<Integer> attrSets, Set<Integer> nasSet, Map<String, TariffZoneTariffTreeNode> zones)
    {
        TariffTreeSet tts = getContract().getTts();
        TariffTreeSet.TariffSetEntry tse = tts != null ? tts.getTreeEntry(time) : null;
        if( tse == null )
            return false;
        // True only if every service is accepted; with no services the loop does not run and the
        // answer is true.
        boolean result = true;
        for( int sid : getServices() )
        {
            TariffRequest req = new TariffRequest();
            fillRequest(req, tse, sid, time, 0L);
            tse.getTree().processRequest(req);
            result &= req.wasAccepted();
            Set<Integer> sets = (Set<Integer>)req.getResponseParam("attr_set");
            if( sets != null )
                attrSets.addAll(sets);
            // nas_set is read from the request parameters, unlike attr_set and the zone map, which
            // come from the response.
            Set<Integer> nases = (Set<Integer>)req.getRequestParam("nas_set");
            if( nases != null )
                nasSet.addAll(nases);
            Map<String, TariffZoneTariffTreeNode> map = (Map<String, TariffZoneTariffTreeNode>)req.getResponseParam("dialupTariffZoneMap");
            if( map != null )
                zones.putAll(map);
        }
        return result;
    }

    private void fillRequest(TariffRequest req, TariffTreeSet.TariffSetEntry tse, int sid, Calendar time, long amount)
    {
        Contract contract = getContract();
        req.setRequestParam("cid", contract.getID());
        req.setRequestParam("sid", sid);
        req.setRequestParam("time", time);
        req.setRequestParam("amount", amount);
        req.setRequestParam("tariffOptions", contract.getTariffOptions());
        req.setRequestParam("level", LevelManager.getLevel());
        // Period parameters are sent only when both bounds are known, otherwise the tree gets none
        // of them.
        if( calculatePeriodStart != null && calculatePeriodEnd != null )
        {
            req.setRequestParam("period_end", calculatePeriodEnd);
            req.setRequestParam("part_service", DialUpSessionUtils.getPart(calculatePeriodStart, calculatePeriodEnd, sid, serviceRanges));
            req.setRequestParam("part_tariff", tse.getPartOnPeriod(calculatePeriodStart, calculatePeriodEnd));
            req.setRequestParam("part_tariff_suspended", tse.getPartOnPeriod(calculatePeriodStart, calculatePeriodEnd, suspendedPeriods));
        }
    }

    /**
     * Стоимость amount услуги sid в час time; без тарифа - 0.
     */
    private double getCost(int sid, Calendar time, long amount, String action)
    {
        TariffTreeSet tts = getContract().getTts();
        TariffTreeSet.TariffSetEntry tse = tts != null ? tts.getTreeEntry(time) : null;
        if( tse == null )
        {
            addLogError("Not found tariff on " + TimeUtils.formatDate(time));
            return 0;
        }
        TariffRequest req = new TariffRequest();
        fillRequest(req, tse, sid, time, amount);
        if( action != null )
            req.setRequestParam("action", action);
        tse.getTree().processRequest(req);
        Object cost = req.getResponseParam("cost");
        // A missing or non-numeric cost counts as 0.
        return cost instanceof Number ? ((Number)cost).doubleValue() : 0;
    }

    /**
     * Сколько услуги sid можно получить на остаток средств договора (баланс сверх лимита);
     * 0 - без ограничения.
     */
    public long getMaxServiceAmount(Connection con, int sid, Calendar time)
    {
        Contract contract = getContract();
        BigDecimal limit = contract.getBalanceLimit();
        // Money is the balance minus the limit, with a null limit taken as zero; a balance of 100
        // and a limit of -50 give 150.
        double money = new BalanceUtils(con).getBalance(time.getTime(), contract.getID()).subtract(limit != null ? limit : BigDecimal.ZERO).doubleValue();
        if( money <= 0 )
            return 0;
        long max = 1L << 40;
        // If even 2^40 units fit in the money, the amount is reported as unlimited.
        if( getCost(sid, time, max, null) <= money )
            return 0;
        // Binary search keeps cost(low) <= money < cost(max) until the two are adjacent, in about
        // 40 tariff calls. At a price of 1 per 1000 units and money 5 it ends at low = 5000.
        long low = 0;
        while( low < max - 1 )
        {
            // Unsigned shift halves the sum; the values stay at or below 2^40, so the sum cannot
            // overflow.
            long middle = (low + max) >>> 1;
            if( getCost(sid, time, middle, null) <= money )
                low = middle;
            else
                max = middle;
        }
        return low;
    }

    /**
     * Наработка сессии по услугам на время stop.
     */
    private Map<Integer, Long> getAmounts(Calendar stop)
    {
        Map<Integer, Long> result = new HashMap<Integer, Long>();
        for( Traffic traffic : trafficConfig )
        {
            long amount;
            switch( traffic.getTrafficSource() )
            {
                case Traffic.FROM_RADIUS_IN:
                    amount = getBytesIn();
                    break;
                case Traffic.FROM_RADIUS_OUT:
                    amount = getBytesOut();
                    break;
                case Traffic.FROM_COLLECTOR:
                    AtomicLong collector = collectorAmounts.get(traffic.getServiceID());
                    amount = collector != null ? collector.get() : 0;
                    break;
                case Traffic.FROM_RADIUS:
                    amount = Utils.maskNull(radiusAmounts.get(traffic.getServiceID()));
                    break;
                default:
                    continue;
            }
            // Entries for the same service are summed.
            result.merge(traffic.getServiceID(), amount, Long::sum);
        }
        // Function services run after the source pass and read the map as filled so far, so
        // missing services count as 0. SUM(100, 200, none, none) = 300 and MAX(100, 200) = 200.
        for( Traffic traffic : trafficConfig )
        {
            long amount;
            if( traffic.getTrafficSource() == Traffic.FROM_MAX_FUNCTION )
                amount = Math.max(Utils.maskNull(result.get(traffic.getParamSID_1())), Utils.maskNull(result.get(traffic.getParamSID_2())));
            else if( traffic.getTrafficSource() == Traffic.FROM_SUM_FUNCTION )
                amount = Utils.maskNull(result.get(traffic.getParamSID_1())) + Utils.maskNull(result.get(traffic.getParamSID_2()))
                    + Utils.maskNull(result.get(traffic.getParamSID_3())) + Utils.maskNull(result.get(traffic.getParamSID_4()));
            else
                continue;
            result.merge(traffic.getServiceID(), amount, Long::sum);
        }
        if( serviceTime > 0 )
            result.put(serviceTime, getSessionTime(stop));
        return result;
    }

    /**
     * Длительность сессии до stop, секунды.
     */
    private long getSessionTime(Calendar stop)
    {
        // Whole seconds only, and a stop before the start gives 0.
        return Math.max(0, (stop.getTimeInMillis() - getStartTime().getTimeInMillis()) / 1000);
    }

    /**
     * Час записи наработки по правилам сжатия детализации; null - не записывать.
     */
    private Calendar getRecordHour(Calendar time, int sid)
    {
        Calendar hour = (Calendar)time.clone();
        // 14:37:12 becomes 14:00:00; the compress rules may move this to another hour of the same
        // day, and a negative answer drops the amount.
        TimeUtils.clear_MIN_MIL_SEC(hour);
        DetailCompressRules rules = DetailCompressRules.getCompressRules();
        if( rules != null )
        {
            int hh = rules.getRecordHour(hour.get(Calendar.HOUR_OF_DAY), sid);
            if( hh < 0 )
                return null;
            hour.set(Calendar.HOUR_OF_DAY, hh);
        }
        return hour;
    }

    /**
     * Разнесение новой наработки по часам: время - по часам от прошлого расчета до stop,
     * трафик - в час stop. Возвращает добавленное: час, услуга, количество.
     */
    private List<Object[]> addDetail(Calendar stop)
    {
        List<Object[]> result = new ArrayList<Object[]>();
        for( Map.Entry<Integer, Long> e : getAmounts(stop).entrySet() )
        {
            int sid = e.getKey();
            long recorded = Utils.maskNull(recordedAmounts.get(sid));
            long delta = e.getValue() - recorded;
            // Only growth is recorded; a counter that drops is ignored until it passes the
            // recorded total again.
            if( delta <= 0 )
                continue;
            // The new total is stored before the amount is split, so each unit is counted once
            // even when getRecordHour drops it.
            recordedAmounts.put(sid, e.getValue());
            if( sid != serviceTime )
            {
                // Traffic has no time spread, so the whole delta goes to the hour of stop.
                addDetail(result, getRecordHour(stop, sid), sid, delta);
                continue;
            }
            // Time continues from start + recorded seconds. A start at 10:50 and a stop at 12:10
            // give 600 s to 10:00, 3600 s to 11:00 and 600 s to 12:00.
            Calendar time = (Calendar)getStartTime().clone();
            time.add(Calendar.SECOND, (int)recorded);
            while( delta > 0 )
            {
                Calendar next = (Calendar)time.clone();
                TimeUtils.clear_MIN_MIL_SEC(next);
                next.add(Calendar.HOUR_OF_DAY, 1);
                // Adding 999 ms rounds a part second up, and the floor of 1 makes each pass
                // progress so the loop ends.
                long seconds = Math.min(delta, Math.max(1, (next.getTimeInMillis() - time.getTimeInMillis() + 999) / 1000));
                addDetail(result, getRecordHour(time, sid), sid, seconds);
                time.add(Calendar.SECOND, (int)seconds);
                delta -= seconds;
            }
        }
        return result;
    }

    private void addDetail(List<Object[]> added, Calendar hour, int sid, long amount)
    {
        if( hour == null )
            return;
        // detail holds running totals per hour start, while added holds only this call's pieces
        // for pricing.
        detail.computeIfAbsent(hour.getTimeInMillis(), k -> new HashMap<Integer, Long>()).merge(sid, amount, Long::sum);
        added.add(new Object[] { hour, sid, amount });
    }

    /**
     * Расчет сессии до времени остановки: новая наработка по часам, ее стоимость через тариф,
     * запись сессии, ее детализации и начислений, наработка и баланс договора, смена тарифной
     * зоны (кроме окончательного расчета, interim=false). false - сессию надо разорвать (баланс
     * ниже лимита, конец расчетного периода, зона с разрывом).
     */
    public synchronized boolean calculate(RadiusSetup setup, DialUpNasConnection nasCon, Connection con, LC_LimitChecker lc, boolean interim)
    {
        // Placeholder sessions are never billed.
        if( isFakeSession() )
            return true;

        Calendar stop = getStopTime() != null ? getStopTime() : new GregorianCalendar();
        calculatedStopTime = (Calendar)stop.clone();
        Contract contract = getContract();
        int cid = contract.getID();
        boolean result = true;
        try
        {
            // Only growth since the previous call is priced, so no piece is charged twice.
            List<Object[]> added = addDetail(stop);

            Set<Long> changedHours = new HashSet<Long>();
            try( PreparedStatement psLoginUpdate = con.prepareStatement("UPDATE " + loginAccountTableName + " SET amount=amount+?, sum=sum+? WHERE lid=? AND sid=? AND dm=? AND hh=?");
                 PreparedStatement psLoginInsert = con.prepareStatement("INSERT INTO " + loginAccountTableName + " (amount, sum, lid, sid, dm, hh) VALUES (?, ?, ?, ?, ?, ?)") )
            {
                for( Object[] row : added )
                {
                    Calendar hour = (Calendar)row[0];
                    int sid = (Integer)row[1];
                    long amount = (Long)row[2];
                    // Each piece is priced at its own hour with action=calculate; account
                    // accumulates cost per service across calls.
                    double cost = getCost(sid, hour, amount, "calculate");
                    account.merge(sid, cost, Double::sum);
                    changedHours.add(hour.getTimeInMillis());

                    // The UPDATE runs first, and the INSERT only when it matched no row for lid,
                    // sid, day of month and hour.
                    for( PreparedStatement ps : new PreparedStatement[] { psLoginUpdate, psLoginInsert } )
                    {
                        ps.setLong(1, amount);
                        ps.setDouble(2, cost);
                        ps.setInt(3, getLogin().getId());
                        ps.setInt(4, sid);
                        ps.setInt(5, hour.get(Calendar.DAY_OF_MONTH));
                        ps.setInt(6, hour.get(Calendar.HOUR_OF_DAY));
                        if( ps.executeUpdate() > 0 )
                            break;
                    }
                }
            }

            // Only hours touched now are rewritten, with their full totals from detail rather than
            // the new deltas.
            writeDetail(con, changedHours);

            DialUpSessionUtils sessionUtils = new DialUpSessionUtils(con, getMid());
            double sessionCost = 0;
            // Cumulative cost per service is written each time, and their sum is the session cost.
            for( Map.Entry<Integer, Double> e : account.entrySet() )
            {
                sessionUtils.setSessionAccount(getStartTime(), getLogRecordId(), e.getKey(), e.getValue().floatValue(), cid);
                sessionCost += e.getValue();
            }

            PreparedStatement ps = con.prepareStatement("UPDATE " + logSessionTableName
                + " SET session_stop=?, session_time=?, session_cost=?, input_octets=?, output_octets=?, ipaddr=? WHERE id=?");
            try
            {
            ps.setTimestamp(1, TimeUtils.convertCalendarToTimestamp(stop));
            ps.setInt(2, (int)getSessionTime(stop));
            ps.setDouble(3, sessionCost);
            ps.setLong(4, getBytesIn());
            ps.setLong(5, getBytesOut());
            ps.setLong(6, ipAddress);
            ps.setInt(7, getLogRecordId());
            ps.executeUpdate();
            }
            finally
            {
                ps.close();
            }

            // The contract account is rebuilt from the session accounts, then the balance from the
            // account.
            sessionUtils.setContractAccountFromSessionAccount(getStartTime(), cid);
            BalanceUtils balanceUtils = new BalanceUtils(con);
            balanceUtils.setBalanceFromAccount(contract, getStartTime());

            // Zone changes are checked only on interim calls, not on the final one.
            if( interim && !checkZones(nasCon, con, stop) )
                result = false;

            BigDecimal limit = contract.getBalanceLimit();
            // A null limit skips the check; the balance is taken at the current moment, not at
            // stop.
            if( limit != null && balanceUtils.getBalance(new Date(), cid).compareTo(limit) < 0 )
            {
                addLogInfo("Balance is under limit " + limit);
                result = false;
            }
            // The session ends once stop is at or past the period end moment.
            if( closeCalculatePeriod && calculatePeriodEnd != null && !stop.before(getPeriodEndTime()) )
            {
                addLogInfo("Calculate period is over");
                result = false;
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and the result reached so far is returned; it stays true
            // unless a check before the failure set it false.
            log.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Момент окончания расчетного периода (у периода по датам - конец последнего дня).
     */
    private Calendar getPeriodEndTime()
    {
        Calendar end = (Calendar)calculatePeriodEnd.clone();
        if( !secondCalculatePeriod )
        {
            // In date mode an end of 31 March becomes 1 April 00:00, so the whole last day is
            // included.
            TimeUtils.clear_HOUR_MIN_MIL_SEC(end);
            end.add(Calendar.DAY_OF_MONTH, 1);
        }
        return end;
    }

    private void writeDetail(Connection con, Set<Long> hours) throws SQLException
    {
        String table = sessionDetailTableName;
        PreparedStatement psReplace = con.prepareStatement("REPLACE INTO " + table + " (amount, session_id, sid, dtime, cid) VALUES (?, ?, ?, ?, ?)");
        PreparedStatement psUpdate = con.prepareStatement("UPDATE " + table + " SET amount=? WHERE session_id=? AND sid=? AND dtime=? AND cid=?");
        PreparedStatement psInsert = con.prepareStatement("INSERT INTO " + table + " (amount, session_id, sid, dtime, cid) VALUES (?, ?, ?, ?, ?)");
        // REPLACE mode uses one statement; otherwise UPDATE runs first and INSERT only when no row
        // matched.
        PreparedStatement[] statements = DialUpRadiusProcessor.SESSION_DETAIL_REPLACE ? new PreparedStatement[] { psReplace } : new PreparedStatement[] { psUpdate, psInsert };
        for( long hour : hours )
        {
            // Every hour here came through addDetail, so detail has an entry for it.
            for( Map.Entry<Integer, Long> e : detail.get(hour).entrySet() )
            {
                for( PreparedStatement ps : statements )
                {
                    ps.setLong(1, e.getValue());
                    ps.setInt(2, getLogRecordId());
                    ps.setInt(3, e.getKey());
                    ps.setTimestamp(4, new java.sql.Timestamp(hour));
                    ps.setInt(5, getContract().getID());
                    if( ps.executeUpdate() > 0 )
                        break;
                }
            }
        }
        psReplace.close();
        psUpdate.close();
        psInsert.close();
    }

    /**
     * Смена тарифной зоны: событие TariffZoneChangedEvent, платеж зоны, изменение сессии на NAS
     * (CoA наборами атрибутов тарифа) или разрыв (false).
     */
    private boolean checkZones(DialUpNasConnection nasCon, Connection con, Calendar time)
    {
        Set<Integer> attrSets = new HashSet<Integer>();
        Map<String, TariffZoneTariffTreeNode> zones = new HashMap<String, TariffZoneTariffTreeNode>();
        // The NAS set is not needed here, so a throwaway set takes it.
        checkTree(time, attrSets, new HashSet<Integer>(), zones);
        Map<String, TariffZoneTariffTreeNode> old = zoneMap != null ? zoneMap : Collections.<String, TariffZoneTariffTreeNode>emptyMap();
        zoneMap = zones.isEmpty() ? null : zones;

        boolean result = true;
        for( TariffZoneTariffTreeNode zone : zones.values() )
        {
            TariffZoneTariffTreeNode oldZone = old.get(zone.getZoneSet());
            // Zones are keyed by zone set; the same zone is skipped, while a zone set that had no
            // zone before counts as a change.
            if( oldZone != null && oldZone.getZone().equals(zone.getZone()) )
                continue;
            addLogInfo("Tariff zone changed to " + zone.getZone());
            if( zone.getEventName() != null && nasCon != null )
            {
                try
                {
                    EventProcessor.getInstance().request(new TariffZoneChangedEvent(getMid(), nasCon, zone.getEventName()));
                }
                catch (Exception e)
                {
                    log.error(e.getMessage(), e);
                }
            }
            if( zone.isAddPayment() )
            {
                Payment payment = new Payment();
                payment.setContractID(getContract().getID());
                payment.setDate(time);
                payment.setPaymentTypeID(zone.getPaymentType());
                payment.setSumma(zone.getPaymentSum());
                payment.setComment("Tariff zone " + zone.getZone());
                new PaymentManager(con).updatePayment(payment);
                // The balance is recomputed from the payment date right after the payment is
                // stored.
                new BalanceUtils(con).updateBalance(time, getContract().getID());
            }
            // Disconnect takes precedence over CoA for the same zone.
            if( zone.needDisconnect() )
            {
                result = false;
            }
            else if( zone.needCoA() && nasCon != null )
            {
                try
                {
                    nasCon.modify(attrSets);
                }
                catch (IOException e)
                {
                    // A CoA failure goes to the session log and does not end the session.
                    addLogError("CoA error: " + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Строка сессии в log_session месяца начала и ее сети в log_session_net.
     */
    public void createSession(Connection con) throws SQLException
    {
        // The row starts with stop equal to start, zero time and cost, and status 0; calculate and
        // closeSession fill it later.
        PreparedStatement ps = con.prepareStatement("INSERT INTO " + logSessionTableName
            + " (lid, nas_id, nas_port, session_id, session_start, session_stop, session_time, session_cost, from_number, to_number,"
            + " input_octets, output_octets, status, lr, ipaddr, login_name, sid_time, fake) VALUES (?, ?, ?, ?, ?, ?, 0, 0, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?)",
            Statement.RETURN_GENERATED_KEYS);
        ps.setInt(1, getLogin().getId());
        ps.setInt(2, getNasID());
        ps.setString(3, Utils.maskNull(nasPort));
        ps.setString(4, Utils.maskNull(acctSessionID));
        ps.setTimestamp(5, TimeUtils.convertCalendarToTimestamp(getStartTime()));
        ps.setTimestamp(6, TimeUtils.convertCalendarToTimestamp(getStartTime()));
        ps.setString(7, Utils.maskNull(getFromNumber()));
        ps.setString(8, Utils.maskNull(getToNumber()));
        ps.setLong(9, getBytesIn());
        ps.setLong(10, getBytesOut());
        ps.setInt(11, getRequestLogRecordId());
        ps.setLong(12, ipAddress);
        ps.setString(13, Utils.maskNull(getLoginName()));
        ps.setInt(14, serviceTime);
        ps.setBoolean(15, isFakeSession());
        ps.executeUpdate();
        // The generated id keys the net rows below and every later write, so it must be set before
        // them.
        setLogRecordId(ServerUtils.lastInsertId(ps));
        ps.close();

        ps = con.prepareStatement("INSERT INTO " + sessionNetTableName + " (session_id, net, mask) VALUES (?, ?, ?)");
        // One row per net, all under the session id just created.
        for( IpNet net : ipNetSet )
        {
            ps.setInt(1, getLogRecordId());
            ps.setLong(2, net.net);
            ps.setLong(3, net.mask);
            ps.executeUpdate();
        }
        ps.close();
        addLogInfo("Session created, id=" + getLogRecordId());
    }

    /**
     * Закрытие строки сессии: статус code (1 - по пакету Stop, 2 - сброс), время окончания.
     */
    public void closeSession(Connection con, int code) throws SQLException
    {
        // Without a stop time the current moment is used, matching calculate.
        Calendar stop = getStopTime() != null ? getStopTime() : new GregorianCalendar();
        PreparedStatement ps = con.prepareStatement("UPDATE " + logSessionTableName + " SET status=?, session_stop=?, session_time=? WHERE id=?");
        ps.setInt(1, code);
        ps.setTimestamp(2, TimeUtils.convertCalendarToTimestamp(stop));
        ps.setInt(3, (int)getSessionTime(stop));
        ps.setInt(4, getLogRecordId());
        ps.executeUpdate();
        ps.close();
        addLogInfo("Session closed, code=" + code);
    }

    /**
     * Восстановление наработки и начислений сессии из session_detail и session_account.
     */
    public synchronized void restoreTraffics(Connection con) throws SQLException
    {
        PreparedStatement ps = con.prepareStatement("SELECT sid, dtime, amount FROM " + sessionDetailTableName + " WHERE session_id=?");
        ps.setInt(1, getLogRecordId());
        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            int sid = rs.getInt(1);
            long amount = rs.getLong(3);
            // detail and the recorded totals are rebuilt from stored rows, so the next addDetail
            // counts only growth past them.
            detail.computeIfAbsent(rs.getTimestamp(2).getTime(), k -> new HashMap<Integer, Long>()).merge(sid, amount, Long::sum);
            recordedAmounts.merge(sid, amount, Long::sum);
        }
        ps.close();

        for( Traffic traffic : trafficConfig )
        {
            // Collector input only arrives as increments, so its counter is seeded with the stored
            // total; otherwise new traffic would stay below the recorded value and go unrecorded.
            if( traffic.getTrafficSource() == Traffic.FROM_COLLECTOR )
                collectorAmounts.put(traffic.getServiceID(), new AtomicLong(Utils.maskNull(recordedAmounts.get(traffic.getServiceID()))));
        }

        ps = con.prepareStatement("SELECT sid, summa FROM " + sessionAccountTableName + " WHERE session_id=?");
        ps.setInt(1, getLogRecordId());
        rs = ps.executeQuery();
        while( rs.next() )
            account.put(rs.getInt(1), rs.getDouble(2));
        ps.close();
    }

    public void restoreIpNets(Connection con) throws SQLException
    {
        PreparedStatement ps = con.prepareStatement("SELECT net, mask FROM " + sessionNetTableName + " WHERE session_id=?");
        ps.setInt(1, getLogRecordId());
        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            IpNet net = new IpNet();
            net.net = rs.getLong(1);
            net.mask = rs.getLong(2);
            // The set ignores nets that are already present.
            ipNetSet.add(net);
        }
        ps.close();
    }
}
