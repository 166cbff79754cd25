/*
 * Handles batches of billing bus events by flushing the script machine manager's cache once for
 * each script flush event in the batch and ignoring every other type; the dialup listener extends
 * this class and calls it first.
 */
package seltevo.billing.server.processor;

import seltevo.billing.server.admin.eventbus.BillingEventBusListener;
import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;
import seltevo.billing.server.admin.eventbus.event.ScriptFlushEvent;
import seltevo.billing.server.script.bean.ScriptMachineManager;

import java.util.List;

public class EventBusListener implements BillingEventBusListener 
{
    public void eventOccured(List<BillingBusEvent> eventList)
    {
        for (BillingBusEvent event : eventList)
        {
            if(event instanceof ScriptFlushEvent)
            {
                ScriptMachineManager.getManager().flushCache();
            }
        }
    }
}
