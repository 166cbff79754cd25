/*
 * Tracks one dial-up session on a NAS through RADIUS start, interim-update and stop accounting
 * packets. Each public entry point takes the shared mutex and delegates to a private Impl method,
 * so packet handling never overlaps the periodic recalculation done by run(). A start in checker
 * mode schedules a fixed-rate tick on the NAS scheduler that hands run() to the NAS executor. In
 * update mode, interim packets recalculate the session up to now instead. A stop closes and bills
 * the session, and setStatus(stopped) cancels the tick; main is a standalone scheduler demo that
 * touches no state of this class.
 */
package ru.seltevo.bgbilling.modules.dialup.radius;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.dialup.bean.DialUpLogin;
import seltevo.billing.server.dialup.bean.DialUpSessionUtils;
import seltevo.billing.server.dialup.bean.event.DisconnectByBalanceOverEvent;
import seltevo.billing.server.dialup.tariff.TariffZoneTariffTreeNode;
import seltevo.billing.server.processor.dialup.DNSUpdater;
import seltevo.billing.server.processor.dialup.DialUpSessionRealtime;
import seltevo.billing.server.radius.RadiusSetup;
import seltevo.billing.server.script.bean.event.EventProcessor;

import java.io.IOException;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusUtils;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasList;
import ru.seltevo.bgbilling.modules.dialup.radius.event.SessionStoppedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class DialUpNasConnection extends NasConnection<DialUpSessionRealtime>
{
    private static final Logger logger = Logger.getLogger(DialUpNasConnection.class);

    /**
     * Handle of the periodic checker task; it stays null unless a start ran in checker mode for a
     * non-fake session, and it is cancelled through setStatus(stopped) or from inside run().
     */
    private ScheduledFuture<?> checkerScheduledFuture = null;
    /**
     * Package-visible lock shared by start, stop and update handling and by the checker's updater
     * runnable, so a recalculation and a packet for the same session are processed one at a time.
     */
    final Object mutex = new Object();

    public DialUpNasConnection(DialUpSessionRealtime session,
            RadiusSetup setup,
            NasList<? extends NasConnection<?>, ? extends Nas<? extends NasConnection<?>, ?, ?>> nasList,
            int nasId)
    {
        super(session, setup, nasList, nasId);
    }

    /**
     * Adds the login's own attribute pairs for the session realm, then, unless the login's rp mode
     * is ONLY_LOCAL_RA, the NAS config attributes for that realm; for realm "vpn" the config key
     * read is "realm.vpn".
     */
    @Override
    protected void addPersonalRadiusAttributes(RadiusAttributeSet response)
    {
        // обработка realm
        String realm = this.session.getRealm();
        if( realm == null )
        {
            // A session without a realm uses the "default" entry both in the login's pair map and
            // in the "realm.default" config key.
            realm = "default";
        }

        DialUpLogin login = (DialUpLogin)this.session.getLogin();

        // обработка AVP пар пользователя

        Map<String, List<String[]>> avp = login.getAvpPairs();
        List<String[]> pairs = avp.get(realm);

        if( pairs != null )
        {
            for( String[] pair : pairs )
            {
                // pair[0] is the attribute name and pair[1] its value; a pair the dictionary turns
                // into null is skipped rather than aborting the whole response.
                RadiusAttribute ra = RadiusDictionary.newRadiusAttribute(pair[0], pair[1]);
                if( ra != null )
                {
                    response.addAttribute(ra);
                }
            }
        }

        // обработка стандартных атрибутов НАСа (если не просто -вкл ограничения)
        if( login.getRpMode() != DialUpLogin.ONLY_LOCAL_RA )
        {
            String realmAttributes = null;

            realmAttributes = this.getNas().getConf().get("realm." + realm, null);

            response.addAttributes(RadiusAttributeSet.newRadiusAttributeSet(realmAttributes));
        }
    }

    /**
     * Builds an attribute set from the NAS inspector attribute-set map restricted to the given ids
     * and sends it through the inherited modify; when the NAS is no longer found nothing is sent.
     */
    public void modify(Set<Integer> ids) throws IOException
    {
        DialUpNas nas = this.getNas();

        if( nas != null )
        {
            RadiusAttributeSet authorization = RadiusAttributeSet.newRadiusAttributeSet(nas.getInspectorAttributeSetMap(), ids);
            modify(nas, authorization);
        }
    }

    /**
     * Because Java monitors are reentrant, updateConnectionImpl can call this while already
     * holding mutex, without deadlocking.
     */
    public void startConnection(DialUpNas nas, RadiusPacket request, Connection con, Connection conSlave)
    {
        synchronized (mutex)
        {
            startConnectionImpl(nas, request, con, conSlave);
        }
    }

    public void stopConnection(DialUpNas nas, RadiusPacket request, Connection con, Connection conSlave)
    {
        synchronized (mutex)
        {
            stopConnectionImpl(nas, request, con, conSlave);
        }
    }

    public void updateConnection(DialUpNas nas, RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave)
    {
        synchronized (mutex)
        {
            updateConnectionImpl(nas, request, response, con, conSlave);
        }
    }

    private void startConnectionImpl(DialUpNas nas, RadiusPacket request, Connection con, Connection conSlave)
    {
        DialUpSessionRealtime session = this.getSession();

        session.addLogInfo("DialUpNASConnection startConnection mode=" + nas.getWorkMode());

        if( session.getZoneMap() != null )
        {
            for( TariffZoneTariffTreeNode zone : session.getZoneMap().values() )
            {
                session.addLogInfo("Zone on start " + zone.getZone());
            }
        }
        try
        {
            // Only a connection still waiting is started; any other status means the start was
            // already handled, and the packet is only logged.
            if( this.getStatus() == Status.waiting )
            {
                // Without a request no session record is created, yet the status still becomes
                // working below.
                if( request != null )
                {
                    String sessionId = request.getStringAttribute(-1, 44, "UNDEF");
                    session.setAcctSessionID(sessionId);

                    // Start, stop and calculated stop are all set to the start moment, so the
                    // first checker tick finds the calculated stop already reached and
                    // recalculates at once.
                    session.setStartTime(new GregorianCalendar());
                    session.setStopTime(new GregorianCalendar());
                    session.setCalculatedStopTime(new GregorianCalendar());

                    // Zero is the default for a missing address attribute, so the session IP is
                    // left untouched.
                    int ip = request.getIntAttribute(-1, 8, 0);
                    if( ip != 0 )
                    {
                        session.setIpAddress(Utils.IuTol(ip));
                    }
                    String fromNumber = request.getStringAttribute(-1, 31, null);
                    String toNumber = request.getStringAttribute(-1, 30, null);
                    // The numbers from the packet only fill fields still blank, so values already
                    // on the session are kept.
                    if( Utils.isBlankString(session.getFromNumber()) && Utils.notBlankString(fromNumber) )
                    {
                        session.setFromNumber(fromNumber);
                    }
                    if( Utils.isBlankString(session.getToNumber()) && Utils.notBlankString(toNumber) )
                    {
                        session.setToNumber(toNumber);
                    }

                    // Tables are checked first so that createSession has somewhere to write the
                    // record that the request log entry below refers to.
                    session.checkAndCreateTables(con, setup);
                    session.createSession(con);

                    if( !session.isFakeSession() )
                    {
                        RadiusUtils.addToLog(setup, setup.getModuleId(), request, session.getStartTime().getTime(),
                                session.getRequestLogRecordId());

                        DNSUpdater.getUpdater().registerHost(session);
                    }
                }

                // In mode 2 the session is recalculated on a timer and set working. run()
                // recalculates only while the status is working.
                if( nas.getWorkMode() == DialUpNas.CHECKER_MODE )
                {
                    if( !session.isFakeSession() )
                    {
                        // создание задачи регулярного обсчета сессии

                        final int updateTime = nas.getConf().getInt("update.time", 10);
                        final int sleepTime = nas.getConf().getInt("run.sleep", 3);

                        // The scheduler thread only hands the work to the NAS executor, so a slow
                        // recalculation does not hold up the shared scheduler while it waits for
                        // the mutex or the database.
                        final ExecutorService executorService = nas.checkerUpdater;

                        // Initial delay 0 runs the first tick right after scheduling; the future
                        // is kept so stopping can cancel it.
                        checkerScheduledFuture = DialUpNas.scheduledExecutorService
                                .scheduleAtFixedRate(new Runnable()
                                {
                                    final Runnable updater = new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            synchronized (mutex)
                                            {
                                                DialUpNasConnection.this.run(updateTime);
                                            }
                                        }
                                    };

                                    @Override
                                    public void run()
                                    {
                                        executorService.execute(updater);
                                    }
                                }, 0, sleepTime, TimeUnit.SECONDS);
                    }

                    this.setStatus(Status.working);
                }
                else
                {
                    this.setStatus(Status.working);
                }
            }
            else
            {
                logger.warn("Duplicate start!!!\n");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Queues a balance-over event when the contract balance as of now is strictly below its
     * balance limit, e.g. balance -5 against limit 0.
     */
    private void sendDisconnectedByBalanceEvent(DialUpSessionRealtime session, Connection con)
    {
        BalanceUtils cu = new BalanceUtils(con);
        Contract contract = session.getContract();
        float balance = cu.getBalance(new Date(), contract.getID()).floatValue();

        if( balance < contract.getBalanceLimit().floatValue() )
        {
            // контракт ушел в минусы, добавляем событие
            session.addLogInfo("Adding DisconnectByBalanceOverEvent..");
            EventProcessor.getProcessor().addEvent(
                    new DisconnectByBalanceOverEvent(setup.getModuleId(), contract.getID()));
        }
    }

    /**
     * A waiting connection only logs an error; working or suspended ones are closed and billed; an
     * already stopped one does nothing here except the DNS unregistration at the end.
     */
    private void stopConnectionImpl(DialUpNas nas, RadiusPacket request, Connection con, Connection conSlave)
    {
        this.session.addLogInfo("DialUpNASConnection stoppingConnection");
        this.session.addLogInfo("DialUpNASConnection has stop Packet => " + (request != null));

        DialUpSessionRealtime session = this.getSession();

        try
        {
            if( this.getStatus() == Status.waiting )
            {
                logger.error("Stop without start!");
            }
            else if( (this.getStatus() == Status.working) || (this.getStatus() == Status.suspended) )
            {
                // Setting stopped first cancels the checker future through the setStatus override,
                // so a tick queued behind the mutex finds the session stopped and does not
                // recalculate it.
                this.setStatus(Status.stopped);

                if( request != null )
                {
                    // Session time in seconds from the packet; when ignore.acct.session.time is 1
                    // it is replaced by wall-clock seconds since start, e.g. started 330 seconds
                    // ago gives 330.
                    int time = request.getIntAttribute(-1, 46, 0);
                    if( setup.getInt("ignore.acct.session.time", 0) == 1 )
                    {
                        Calendar now = new GregorianCalendar();
                        Calendar startTime = session.getStartTime();

                        time = (int)((now.getTimeInMillis() - startTime.getTimeInMillis()) / 1000L);
                    }

                    session.addLogInfo("DialUpNASConnection sessionTime => " + time);

                    // The clone keeps the start time intact; stop = start + time, so a start of
                    // 10:00:00 with 330 seconds gives 10:05:30.
                    GregorianCalendar realStop = (GregorianCalendar)session.getStartTime().clone();
                    realStop.add(Calendar.SECOND, time);
                    session.setStopTime(realStop);

                    if( !session.isFakeSession() )
                    {
                        session.calculate(setup, this, con, setup.getLimitChecker(), false);

                        RadiusUtils.addToLog(setup, setup.getModuleId(), request, session.getStartTime().getTime(),
                                session.getRequestLogRecordId());
                    }

                    // Close code 1 is passed when a stop packet arrived and 2 when stopping
                    // without one.
                    session.closeSession(con, 1);

                    if( !session.isFakeSession() )
                    {
                        // Checked only after the final calculation and close, so the balance
                        // reflects this session's charges.
                        sendDisconnectedByBalanceEvent(session, con);
                    }
                }
                else
                {
                    session.closeSession(con, 2);
                }

                // Runs for stops with or without a packet: the session account is moved to the
                // contract before the balance is rebuilt from the account, then a
                // SessionStoppedEvent carrying the request, possibly null, is sent.
                if( !session.isFakeSession() )
                {
                    int cid = session.getContract().getID();

                    DialUpSessionUtils sep = new DialUpSessionUtils(con, setup.getModuleId());
                    sep.setContractAccountFromSessionAccount(session.getStartTime(), cid);

                    BalanceUtils cu = new BalanceUtils(con);
                    cu.setBalanceFromAccount(session.getContract(), session.getStartTime());

                    SessionStoppedEvent event = new SessionStoppedEvent(setup.getModuleId(), this, request);
                    ru.seltevo.bgbilling.kernel.event.EventProcessor.getInstance().request(event);
                }
            }

            if( !session.isFakeSession() )
            {
                DNSUpdater.getUpdater().unregisterHost(session);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Kills the connection when the login's date2 falls before the date of the calculated stop
     * time, meaning billing has run past the login's period; it is skipped when either value is
     * null.
     */
    private void checkContractChanges(Nas<?, ?, ?> nas)
    {
        Calendar currentStop = session.getCalculatedStopTime();

        if( (currentStop != null) && (session.getLogin().getDate2() != null) )
        {
            if( TimeUtils.dateBefore(session.getLogin().getDate2(), currentStop.getTime()) )
            {
                session.addLogInfo("Killing session by changed login period");
                kill(nas);
            }
        }
    }

    /**
     * An update for a connection still waiting is handled as a start; otherwise it refreshes the
     * IP and, in update mode, recalculates the session up to the current moment.
     */
    private void updateConnectionImpl(DialUpNas nas, RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave)
    {
        session.addLogInfo("DialUpNASConnection update connection..");

        if( this.getStatus() == Status.waiting )
        {
            this.startConnection(nas, request, con, conSlave);

            this.session.addLogInfo("Starting session by UPDATE packet!");
        }
        else
        {
            DialUpSessionRealtime session = this.session;

            if( request != null )
            {
                int ip = request.getIntAttribute(-1, 8, 0);//Framed-IP-address
                if( ip != 0 )
                {
                    session.setIpAddress(Utils.IuTol(ip));
                }
            }

            if( nas.getWorkMode() == DialUpNas.UPDATE_MODE )
            {
                if( !session.isFakeSession() )
                {
                    String acctSessionId = request.getStringAttribute(-1, 44, null);
                    // A blank id in the update is accepted; a different non-blank id returns
                    // before recalculation, status change and the vendor attribute.
                    if( Utils.notBlankString(acctSessionId) && !acctSessionId.equals(session.getAcctSessionID()) )
                    {
                        session.addLogError("Update with incorrect Acct-Session-Id!");
                        return;
                    }

                    GregorianCalendar now = new GregorianCalendar();
                    session.setStopTime(now);

                    try
                    {
                        // A false result kills the connection; a true one goes on to the login
                        // period check.
                        boolean result = session.calculate(setup, this, con, setup.getLimitChecker(), true);
                        if( !result )
                        {
                            kill(nas);

                            session.addLogInfo("DialUpNASConnection killing connection after UPDATE");
                        }
                        else
                        {
                            checkContractChanges(nas);
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                // Sets working even on a suspended connection, so an update packet resumes it.
                this.setStatus(Status.working);
            }

            if( this.isKill() && (nas.getVendorCode() == 12341) )
            {
                // для NAS вендора 12341 при завершении сессии добавляем вендорский атрибут 154
                response.setAttribute(new RadiusAttribute.RadiusAttributeInteger(12341, 154, 1));
            }
        }
    }

    /**
     * Cancels with false so a tick already running finishes; every route to stopped, whether a
     * stop packet or a direct call, removes the periodic task.
     */
    @Override
    public void setStatus(Status status)
    {
        super.setStatus(status);

        if( status == Status.stopped && checkerScheduledFuture != null )
        {
            checkerScheduledFuture.cancel(false);
        }
    }

    /**
     * Checker tick body, run under mutex. Ticks before the calculated stop time return at once;
     * then the stop time is set updateTime seconds past it and the session recalculated. A failed
     * or thrown calculation kills the connection and suspends it, which ends further recalculation
     * because only working connections are processed.
     */
    void run(int updateTime)
    {
        if( this.getStatus() == Status.working )
        {
            DialUpSessionRealtime session = this.getSession();

            session.addLogDebug("DialUpNASConnection checker RUN");

            Calendar now = new GregorianCalendar();
            // Milliseconds are cleared so the comparison with the calculated stop time is made at
            // whole seconds.
            now.clear(Calendar.MILLISECOND);

            if( now.before(session.getCalculatedStopTime()) )
            {
                return;
            }

            Nas<?, ?, ?> nas = null;

            boolean result = false;

            // Each tick takes its own pooled connection and returns it in finally, even when
            // calculate throws.
            Connection con = setup.getDBConnectionFromPool();
            try
            {
                session.addLogDebug("DialUpNASConnection recalculate session");

                // Example: calculated stop 12:00:00 with updateTime 10 gives a stop time of
                // 12:00:10 for this calculation.
                Calendar toTime = (Calendar)session.getCalculatedStopTime().clone();
                toTime.add(Calendar.SECOND, updateTime);
                session.setStopTime(toTime);

                result = session.calculate(setup, this, con, setup.getLimitChecker(), true);

                session.addLogDebug("DialUpNASConnection recalculate result => " + result);

                if( result )
                {
                    // The NAS is looked up in the global list by the session's NAS id, not taken
                    // from the start packet's NAS.
                    nas = NasList.getInstance().get(session.getNasID());
                    if( nas != null )
                    {
                        checkContractChanges(nas);
                    }
                    else
                    {
                        logger.error("Nas with id=" + session.getNasID() + " not found!");
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                ServerUtils.closeConnection(con);
            }

            // nas is assigned only when the calculation succeeded, so on failure it is looked up
            // again here before killing.
            if( !result )
            {
                if( nas == null )
                {
                    nas = NasList.getInstance().get(session.getNasID());
                    if( nas != null )
                    {
                        kill(nas);
                    }
                    else
                    {
                        logger.error("Nas with id=" + session.getNasID() + " not found!");
                    }
                }

                this.setStatus(Status.suspended);
            }
        }
        else if( this.getStatus() == Status.stopped && checkerScheduledFuture != null )
        {
            if( !checkerScheduledFuture.isCancelled() )
            {
                checkerScheduledFuture.cancel(false);
            }
        }
    }

    /**
     * Schedules ten fixed-rate tasks on two threads, staggered 3 seconds apart; each prints its
     * index, sleeps 20 seconds, then cancels itself. The AtomicReference is set only after
     * scheduleAtFixedRate returns, and the sleep gives that assignment time to happen before get()
     * is called.
     */
    public static void main(String[] args)
    {
        ScheduledExecutorService service = Executors.newScheduledThreadPool(2);
        for (int i = 0; i < 10; i++)
        {
            final int ii = i;
            final AtomicReference<ScheduledFuture<?>> ref = new AtomicReference<ScheduledFuture<?>>();

            ScheduledFuture<?> f = service.scheduleAtFixedRate(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        System.out.println(ii);

                        Thread.sleep(20000);

                        System.out.println(ref.get().cancel(false));
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }, i * 3, 10, TimeUnit.SECONDS);

            ref.set(f);
        }
    }

}
