/*
 * Builds and caches one ContractData per contract for a dial-up calculation over date1..date2
 * within a month. On the first request for a contract, getContractData loads its calculation
 * periods and picks the period holding the first session. It then loads tariff options, service
 * ranges, the realtime tariff tree set and status periods. Last, it replays earlier non-zero
 * session detail amounts into the tariff trees if a tree answers a reset request. Every query runs
 * on the single slave connection given to the constructor, and later calls for the same contract
 * return the cached object.
 */
package seltevo.billing.server.dialup.calc;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractStatusManager;
import seltevo.billing.server.dialup.bean.DialUpSessionUtils;
import seltevo.billing.server.tariff.TariffModuleTree;
import seltevo.billing.server.tariff.TariffRequest;
import seltevo.billing.server.tariff.TariffTreeSet;
import seltevo.billing.server.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionManager;

public class ContractDataStorage
{
    private static Logger log = Logger.getLogger("scheduler");

    private Connection conSlave;
    private int mid;
    /**
     * date1 and date2 bound the run. loadCalculatePeriods keeps only periods that overlap them,
     * and initTariffTree reads monthly tables up to date2.
     */
    private Calendar date1;
    private Calendar date2;
    /**
     * Month of the run. In this month's detail table, the replay reads only sessions with ids
     * below the first session's id.
     */
    private Calendar startMonth;
    /**
     * Month bounds as Date, used only to limit the status period lookup.
     */
    private Date startMonthDate;
    private Date endMonthDate;
    /**
     * Whole-month period handed to every ContractData as its fallback. It shares the startMonth
     * and endMonth calendar objects rather than copies.
     */
    private CalcPeriod defaultPeriod;
    /**
     * Cache keyed by contract id. Nothing here removes entries, so it holds each contract seen for
     * as long as this storage lives.
     */
    private Map<Integer, ContractData> contractDataMap = new HashMap<Integer, ContractData>();
    private ContractManager contractManager;
    private ContractStatusManager contractStatusManager;
    private ContractTariffOptionManager contractTariffOptionManager;
    private DialUpSessionUtils dsu;
    /**
     * Passed unchanged to DialUpSessionUtils.getServiceRangeMap.
     */
    private String sids;

    /**
     * Every manager and DialUpSessionUtils is built on the same slave connection, so that
     * connection must stay open while this storage is used.
     */
    public ContractDataStorage(Connection conSlave, int mid, String sids,
            Calendar date1, Calendar date2, Calendar startMonth,
            Calendar endMonth)
    {
        this.conSlave = conSlave;
        this.mid = mid;
        this.sids = sids;
        this.date1 = date1;
        this.date2 = date2;
        this.startMonth = startMonth;
        this.startMonthDate = TimeUtils.convertCalendarToDate(startMonth);
        this.endMonthDate = TimeUtils.convertCalendarToDate(endMonth);
        this.defaultPeriod = new CalcPeriod(startMonth, endMonth);
        this.contractManager = new ContractManager(conSlave);
        this.contractStatusManager = new ContractStatusManager(conSlave);
        this.contractTariffOptionManager = new ContractTariffOptionManager(
                conSlave);
        this.dsu = new DialUpSessionUtils(conSlave, mid);
    }

    /**
     * Status codes passed to getPeriodList. The periods found are stored as suspendedPeriods and
     * later passed to the tariff part calculation.
     */
    private static final Set<Integer> suspendedOrClosed = new HashSet<Integer>(
            Arrays.asList(4, 3));

    /**
     * Returns the cached data for cid, or builds it. firstSessionId and firstSessionDtime only
     * matter on the first call for a contract, where they choose the tariff period and limit the
     * replay. The entry is put in the map before loading starts, so later calls return it however
     * far loading got.
     */
    public ContractData getContractData(int cid, int firstSessionId,
            Calendar firstSessionDtime) throws Exception
    {
        ContractData result = contractDataMap.get(cid);
        if (result == null)
        {
            result = new ContractData(cid, defaultPeriod);
            contractDataMap.put(cid, result);

            //calcPeriods
            loadCalculatePeriods(result);
            // Must run after loadCalculatePeriods. The period holding the first session, or the
            // month default, gives the date used for both the tariff options and the tariff tree
            // set.
            CalcPeriod period = result.getCalcPeriod(firstSessionDtime);

            result.tariffOptions = contractTariffOptionManager
                    .getContractRealtimeTariffOptionList(cid, TimeUtils
                            .convertCalendarToDate(period.start));
            // Service ranges are keyed by integer and later looked up per sid when computing the
            // service part of a period.
            result.serviceRanges = dsu.getServiceRangeMap(cid, sids);
            //tariff
            result.tts = contractManager.getRealtimeTariffTreeSet(cid,
                    period.start, "dialup", mid, true);
            //suspended
            result.suspendedPeriods = contractStatusManager.getPeriodList(cid,
                    suspendedOrClosed, startMonthDate, endMonthDate);


            // Runs last because the replay reads tts, serviceRanges, suspendedPeriods and
            // calcPeriods, all set above.
            initTariffTree(firstSessionDtime, firstSessionId, result);
        }
        return result;
    }

    /**
     * Sends each tariff tree a reset request for the contract. If a tree returns a reset response
     * parameter, it replays session detail rows as init requests to the tree in effect at each
     * row's time. Any exception is logged and swallowed, so the trees keep whatever state they
     * reached and the caller still gets the data.
     */
    private void initTariffTree(Calendar firstSessionDtime, int firstSessionId,
            ContractData data)
    {
        try
        {
            //проверка на необходимость init-а
            boolean needInit = false;
            TariffTreeSet tts = data.tts;
            for (TariffModuleTree tree : tts.getTreeList())
            {
                TariffRequest req = new TariffRequest();
                req.setRequestParam("cid", data.cid);
                req.setRequestParam("action", "reset");
                tree.processRequest(req);
                // Checking stops at the first tree that answers. Trees after it never receive the
                // reset request.
                needInit = req.getResponseParam("reset") != null;
                if (needInit)
                {
                    break;
                }
            }
            if (needInit)
            {
                //определение периода, откуда надо начинать
                CalcPeriod period = data.getCalcPeriod(firstSessionDtime);
                // The replay starts from the start of the calculation period holding the first
                // session. That start can fall in a month before startMonth, since loaded periods
                // only need to overlap date1..date2.
                Calendar fromDate = period.start;
                if (TimeUtils.dateBefore(startMonth, fromDate))
                {
                    fromDate = period.start;
                }
                // Cloned so that stepping month by month does not move period.start, which the
                // ContractData period list still holds.
                Calendar date = (Calendar) fromDate.clone();
                // Walks one month at a time until monthsDelta from date to date2 turns negative.
                while (TimeUtils.monthsDelta(date, date2) >= 0)
                {
                    PreparedStatement ps = null;
                    // Each month has its own session detail table for this module, so every pass
                    // queries a different table.
                    String tableName = Utils.getModuleMonthTableName(
                            "session_detail", date.getTime(), mid);
                    // In startMonth, only rows of sessions with id below firstSessionId are
                    // replayed, so the first session and later ones are left to the running
                    // calculation. Other months take every row of the contract. Both queries
                    // compare whole days with TO_DAYS and skip zero amounts.
                    if (TimeUtils.monthsDelta(date, startMonth) == 0)
                    {
                        String query = new StringBuilder(
                                "SELECT sid, dtime, amount FROM ")
                                .append(tableName)
                                .append(" WHERE cid=? AND TO_DAYS(dtime)>=TO_DAYS(?) AND session_id<? AND amount!=0")
                                .toString();
                        ps = conSlave.prepareStatement(query);
                        ps.setInt(1, data.cid);
                        ps.setDate(2, TimeUtils.convertCalendarToSqlDate(fromDate));
                        ps.setInt(3, firstSessionId);
                    }
                    else
                    {
                        String query = new StringBuilder(
                                "SELECT sid, dtime, amount FROM ")
                                .append(tableName)
                                .append(" WHERE cid=? AND TO_DAYS(dtime)>=TO_DAYS(?) AND amount!=0")
                                .toString();
                        ps = conSlave.prepareStatement(query);
                        ps.setInt(1, data.cid);
                        ps.setDate(2, TimeUtils.convertCalendarToSqlDate(fromDate));
                    }

                    // One init request serves every row of the month. setNoAccepted and
                    // clearHistory reset it before each row is sent.
                    TariffRequest req = new TariffRequest();
                    req.setRequestParam("cid", data.cid);
                    req.setRequestParam("action", "init");

                    try
                    {
                    ResultSet rs = ps.executeQuery();
                    while (rs.next())
                    {
                        int sid = rs.getInt(1);
                        Calendar dtime = TimeUtils.convertTimestampToCalendar(rs
                                .getTimestamp(2));
                        long amount = rs.getLong(3);

                        // Each row uses the calculation period holding its own time, not the first
                        // session's, so its parts and period_end follow that row.
                        period = data.getCalcPeriod(dtime);

                        // Picks the tariff tree entry in effect at the row's time. Rows with no
                        // entry are only logged and not replayed.
                        TariffTreeSet.TariffSetEntry tse = tts.getTreeEntry(dtime);
                        if (tse != null)
                        {
                            req.setNoAccepted();
                            req.clearHistory();
                            // Three parts of the row's period are computed: one from the
                            // contract's service ranges for this sid, and two from the tariff
                            // entry, without and with the suspended periods. All three go to the
                            // tree alongside sid, time, amount and period end.
                            float servicePart = DialUpSessionUtils.getPart(
                                    period.start, period.end, sid,
                                    data.serviceRanges);
                            float tariffPart = tse.getPartOnPeriod(
                                    period.start, period.end);
                            float tariffPartSuspended = tse.getPartOnPeriod(
                                    period.start, period.end,
                                    data.suspendedPeriods);
                            req.setRequestParam("sid", sid);
                            req.setRequestParam("time", dtime);
                            req.setRequestParam("amount", amount);
                            req.setRequestParam("period_end", period.end);
                            req.setRequestParam("part_service", servicePart);
                            req.setRequestParam("part_tariff", tariffPart);
                            req.setRequestParam("part_tariff_suspended",
                                    tariffPartSuspended);
                            tse.getTree().processRequest(req);
                        }
                        else
                        {
                            log.error(new StringBuilder("Not found tariff on:")
                                    .append(TimeUtils.formatDate(dtime))
                                    .append("; cid: ").append(data.cid)
                                    .toString());
                        }
                    }
                    // The month advances only after all its rows are processed. A query failure
                    // skips it and ends the whole replay through the outer catch.
                    date.add(Calendar.MONTH, 1);
                    }
                    finally
                    {
                        // Closing the statement also closes its result set under JDBC rules.
                        ps.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Loads this module's calculation periods for the contract that overlap the run, meaning start
     * on or before date2 and end on or after date1. For date1 on the 10th and date2 on the 20th, a
     * 1–15 period is kept and a 21–30 period is not. Rows keep the database's order, which
     * getCalcPeriod follows for its first match. The list is created before the query, so on
     * failure it stays empty or partial, and lookups fall back to the default period.
     */
    private void loadCalculatePeriods(ContractData data)
    {
        try
        {
            data.calcPeriods = new ArrayList<CalcPeriod>(5);
            String query = new StringBuilder(
                    "SELECT start, end FROM calculate_period_").append(mid)
                    .append(" WHERE cid=? AND start<=? AND end>=?").toString();
            PreparedStatement ps = conSlave.prepareStatement(query);
            try
            {
            ps.setInt(1, data.cid);
            // Parameter 2 takes date2 and parameter 3 takes date1, matching the order start<=? AND
            // end>=? in the query.
            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(this.date2));
            ps.setDate(3, TimeUtils.convertCalendarToSqlDate(this.date1));
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                CalcPeriod period = new CalcPeriod(TimeUtils
                        .convertDateToCalendar(rs.getDate(1)), TimeUtils
                        .convertDateToCalendar(rs.getDate(2)));
                data.calcPeriods.add(period);
            }
            }
            finally
            {
                ps.close();
            }
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
    }

}
