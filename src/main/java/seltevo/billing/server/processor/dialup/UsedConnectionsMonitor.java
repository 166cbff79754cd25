/*
 * Background thread, started by its constructor, that removes addresses from the processor's
 * shared usedAddressSet when no live connection holds them. After an initial five-minute wait it
 * repeats every five minutes. Each pass gathers the IP of every current session. It then removes
 * the addresses flagged as unheld on the previous pass that are still unheld and still marked, and
 * finally flags the marked addresses that are unheld now. An address is therefore removed only
 * after it has been unheld on two consecutive passes.
 */
package seltevo.billing.server.processor.dialup;

import seltevo.billing.common.IPUtils;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNasConnection;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpRadiusProcessor;

/**
 * Проверяет usedAddressSet на наличие корректных значений.
 */
public class UsedConnectionsMonitor extends Thread {

    private static Logger log = Logger.getLogger("processor");

    /**
     * Five minutes in milliseconds: 1000 * 60 * 5 = 300 000.
     */
    private static long SLEEP_TIME = 1000 * 60 * 5;

    private DialUpRadiusProcessor processor;

    public UsedConnectionsMonitor(DialUpRadiusProcessor processor) {
        this.processor = processor;
        start();
    }

    @Override
    public void run() {
        try {
            sleep(SLEEP_TIME);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        Set<Long> checkAddressSet = new HashSet<>();
        while (true) {
            try {
                Set<Long> realUsedAddress = new HashSet<>();

                for (DialUpNasConnection nasCon : processor.connections()) {
                    realUsedAddress.add(nasCon.getSession().getIpAddress());
                }

                // checkAddressSet holds the candidates from the previous pass; on the first pass
                // it is empty, so nothing is removed.
                for (Long address : checkAddressSet) {
                    if (!realUsedAddress.contains(address) && DialUpRadiusProcessor.usedAddressSet.containsKey(address)) {
                        log.error("IP address marked as used incorrect: " + IPUtils.convertLongIpToString(address) + ", removing..");
                        DialUpRadiusProcessor.usedAddressSet.removeAddress(address);
                    }
                }

                // A fresh set replaces the old one, so an address that became held again between
                // passes drops out of the candidates.
                checkAddressSet = new HashSet<>();
                for (Long address : DialUpRadiusProcessor.usedAddressSet.keySet()) {
                    if (!realUsedAddress.contains(address)) {
                        checkAddressSet.add(address);
                    }
                }

                sleep(SLEEP_TIME);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }
}
