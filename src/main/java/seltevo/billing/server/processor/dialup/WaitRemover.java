/*
 * Per-NAS background thread that drops connections stuck in WAIT status. The constructor reads
 * max.wait.timeout (default 900 seconds) and starts the thread only when the NAS works in UPDATE
 * mode; otherwise the object exists but nothing runs. Once started, it checks each connection of
 * that NAS every 60 seconds. A waiting connection whose session started more than the timeout ago
 * has its age written to the session log and is dropped by its NAS port. An error in a pass is
 * logged, and the loop continues while the inherited working flag is set.
 */
package seltevo.billing.server.processor.dialup;

import seltevo.billing.server.radius.RadiusSetup;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNas;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNasConnection;
import ru.seltevo.common.StopableThread;

/**
 * Проверяет соединения NAS на предмет сессий, которые находятся в статусе Wait дольше, чем maxWaitTimeout
 * Если нашли такую - удаляем
 */
public class WaitRemover extends StopableThread {

    private static Logger logger = Logger.getLogger("processor");

    private DialUpNas nas;

    private int maxWaitTimeout = 900; // таймаут ожидания в статусе WAIT

    public WaitRemover(RadiusSetup setup, DialUpNas nas) {
        this.nas = nas;
        maxWaitTimeout = setup.getInt("max.wait.timeout", maxWaitTimeout);

        // запускается только для NAS в UPDATE-моде
        if (nas.getWorkMode() == DialUpNas.UPDATE_MODE) {
            logger.info("Starting wait remover timeout=" + maxWaitTimeout + " " + nas.getNasIdentifier());
            start();
        }
    }

    @Override
    public void run() {
        logger.info("Starting WaitRemover for " + nas);

        while (working) {
            try {
                long now = System.currentTimeMillis();
                for (DialUpNasConnection con : nas.connections()) {
                    DialUpSessionRealtime session = con.getSession();
                    if (con.getStatus() != NasConnection.Status.waiting) {
                        continue;
                    }

                    long startTime = session.getStartTime().getTimeInMillis();
                    // Age is measured from session start, not from any update. With the default
                    // 900, a session created 901 s ago and still waiting is dropped, while one at
                    // exactly 900 s is kept until the next minute's pass.
                    long timeAfterCreate = (now - startTime) / 1000;
                    if (timeAfterCreate > maxWaitTimeout) {
                        session.addLogInfo("Removing WAIT session, time after create: " + timeAfterCreate);
                        nas.dropConnection(session.getNasPort());
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            try {
                sleep(60 * 1000);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        logger.info("Stopping WaitRemover for " + nas);
    }
}
