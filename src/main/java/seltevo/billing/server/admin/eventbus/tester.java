/*
 * Manual test program that starts the bus in listen-only mode with a Setup read from a file. It
 * registers itself as listener and prints a fixed line for each non-empty batch.
 */
package seltevo.billing.server.admin.eventbus;

import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;

import java.util.List;

import ru.seltevo.bgbilling.server.util.Setup;

public class tester implements BillingEventBusListener
{
    private static tester test;

    public static void main(String[] args)
    {
        test = new tester();
        Setup setup = new Setup("data.data");

        BillingEventBus.initBus(setup, false, true);
        // main returns here, and the non-daemon listener thread keeps the JVM running.
        BillingEventBus.addBusEventListener(test);
    }

    public void eventOccured(List<BillingBusEvent> event)
    {
        // Prints once per batch, not once per event.
        System.out.println(new StringBuilder("Пришел ")
                                               .append("эвент")
                                               .toString());
    }

}
