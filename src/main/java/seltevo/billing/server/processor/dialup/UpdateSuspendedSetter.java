/*
 * Runs a background thread, started by the constructor, that every 30 seconds walks the NASes of
 * the given DialUp processor and marks stale connections as suspended. Only NASes in UPDATE mode
 * are scanned, and only connections in working status are considered. A connection is stale when
 * its session stop time, which the code treats as the moment of the last update, is older than
 * max.update.timeout seconds (default 900). The loop repeats while the inherited working flag
 * stays set, and an error in one pass is logged without ending the loop.
 */
package seltevo.billing.server.processor.dialup;

import seltevo.billing.server.radius.RadiusSetup;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNas;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNasConnection;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpRadiusProcessor;
import ru.seltevo.common.StopableThread;

/**
 * Переводит в SUSPEND соединения в UPDATE-моде, которые не обновлялись с клиента более N секунд.
 */

public class UpdateSuspendedSetter extends StopableThread {

    private static Logger logger = Logger.getLogger("processor");

    private DialUpRadiusProcessor processor;
    private int maxUpdateTimeout = 900; // таймаут с последнего update, в сек

    public UpdateSuspendedSetter(RadiusSetup setup, DialUpRadiusProcessor processor) {
        this.processor = processor;
        // The configured value replaces the 900 s default and is read before start(), so the
        // thread sees the final timeout from its first pass.
        maxUpdateTimeout = setup.getInt("max.update.timeout", maxUpdateTimeout);
        logger.info("UPDATE mode SLEEP setter, timeout=" + maxUpdateTimeout);
        start();
    }

    @Override
    public void run() {
        while (working) {
            try {
                long now = System.currentTimeMillis();
                for (DialUpNas nas : processor.getNasList().nases()) {
                    // только NAS в UPDATE-моде
                    if (nas.getWorkMode() != DialUpNas.UPDATE_MODE) {
                        continue;
                    }
                    for (DialUpNasConnection con : nas.connections()) {
                        DialUpSessionRealtime session = con.getSession();
                        if (con.getStatus() != NasConnection.Status.working) {
                            continue;
                        }

                        // Время с момента последнего обновления
                        long stopTime = session.getStopTime().getTimeInMillis();
                        // Milliseconds are truncated to whole seconds: a stop time 900 999 ms ago
                        // gives 900, which is not above the default 900 and leaves the connection
                        // working, while 901 000 ms gives 901 and suspends it.
                        long timeAfterLastUpdate = (now - stopTime) / 1000;

                        if (timeAfterLastUpdate > maxUpdateTimeout) {
                            // The measured idle seconds go into the session log before the status
                            // switch.
                            session.addLogInfo("Set status SUSPENDED on UpdateSuspendedSetter, time after last update: " + timeAfterLastUpdate);
                            con.setStatus(NasConnection.Status.suspended);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            try {
                // The pause between passes is a fixed 30 seconds, so a connection can stay working
                // for up to about 30 s after crossing the timeout.
                sleep(30 * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        logger.info("Stopping UpdateSuspendSetter");
    }
}
