/*
 * Per-NAS background thread that drops connections whose session has not been updated for longer
 * than a configured timeout, but only while the NAS shows signs of still sending updates. The
 * timeout comes from the NAS config key drop.sleep.timeout, falling back to
 * nas.inspector.snmp.drop.sleep.timeout, and the thread starts only when the result is above zero.
 * Each minute a pass first looks for one working connection that is older than the timeout and was
 * updated within it. If one is found, every connection of the NAS goes through dropZombi, which
 * drops those whose stop time is older than the timeout. If none is found, nothing is dropped in
 * that pass.
 */
package seltevo.billing.server.processor.dialup;

import seltevo.billing.server.dialup.bean.DialUpSession;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNas;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNasConnection;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.StopableThread;

/**
 * Проверяет на ZOMBI. Если разница между текущим временем
 * и датой stop сессии больше, чем в настройке drop.sleep.timeout,
 * соединение в данном порту удаляется как ZOMBI.
 */

public class ZombiChecker extends StopableThread {

    private static Logger logger = Logger.getLogger("processor");
    private DialUpNas nas;
    private int dropSleepTimeOut = 0;

    public ZombiChecker(DialUpNas nas) {
        this.nas = nas;
        ParameterMap conf = nas.getConf();

        dropSleepTimeOut = conf.getInt("drop.sleep.timeout", dropSleepTimeOut);

        if (dropSleepTimeOut <= 0) {
            // The fallback key is read only when the first key is missing or not positive; if both
            // give zero or less, the thread never starts.
            dropSleepTimeOut = conf.getInt("nas.inspector.snmp.drop.sleep.timeout", dropSleepTimeOut);
        }

        if (dropSleepTimeOut > 0) {
            start();
            logger.info("Starting zombi checker " + nas.getNasIdentifier());
        }
    }

    @Override
    public void run() {
        logger.info("Starting ZombiChecker for " + nas);
        while (working) {
            try {
                Calendar now = new GregorianCalendar();

                // проверку выполняем, только если есть активное соединение, недавно получавшее обновления
                boolean hasActive = false;
                for (DialUpNasConnection nasCon : nas.connections()) {
                    DialUpSession nasSession = nasCon.getSession();
                    if (nasSession.getStopTime() == null) {
                        continue;
                    }

                    long startDelta = (now.getTimeInMillis() - nasSession.getStartTime().getTimeInMillis()) / 1000;
                    long stopDelta = (now.getTimeInMillis() - nasSession.getStopTime().getTimeInMillis()) / 1000;
                    // Example with timeout 600: a working connection started 3600 s ago with stop
                    // time 120 s ago lets the pass proceed. One started 300 s ago does not count,
                    // nor does one whose stop time is 700 s ago. Both comparisons are strict, so a
                    // value of exactly 600 fails either test.
                    if (nasCon.getStatus() == NasConnection.Status.working && startDelta > dropSleepTimeOut && stopDelta < dropSleepTimeOut) {
                        hasActive = true;
                        break;
                    }
                }

                if (hasActive) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Checking zombi " + nas.getId());
                    }

                    // The drop loop does not look at status: once the pass proceeds, any
                    // connection whose stop time is older than the timeout is dropped.
                    for (DialUpNasConnection con : nas.connections()) {
                        dropZombi(con, now);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                sleep(60 * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        logger.info("Stopping ZombiChecker for " + nas);
    }

    private boolean dropZombi(DialUpNasConnection con, Calendar now) {
        DialUpSessionRealtime session = con.getSession();

        //сессии, которые не имеют даты stop, не проверяем
        if (session.getStopTime() == null) {
            return false;
        }

        // Seconds since the stop time, truncated; with timeout 600, a delta of 601 drops the
        // connection and 600 keeps it.
        long delta = (now.getTimeInMillis() - session.getStopTime().getTimeInMillis()) / 1000;
        session.addLogDebug("Checking zombi delta => " + delta + "; status => " + con.getStatus() + "; dropSleepTimeOut => " + dropSleepTimeOut);
        if (dropSleepTimeOut != 0 && (delta > dropSleepTimeOut)) {
            session.addLogInfo("Removing as zombi..");
            nas.dropConnection(session.getNasPort());
        }

        return false;
    }

}
