/*
 * Module entry for the contract package, reached through the shared singleton. It names the
 * package prefix the module serves and reacts to two kernel events. Payments are handed to the
 * limit manager, and a contract close event ends every still-open object of the contract on the
 * close date.
 */
package seltevo.billing.server.contract;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ModuleBase;
import seltevo.billing.server.contract.bean.LimitManager;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ObjectManager;
import seltevo.billing.server.script.bean.event.Event;
import seltevo.billing.server.script.bean.event.KernelEventNumbers;
import seltevo.billing.server.script.bean.event.PaymentEvent;
import seltevo.billing.server.script.bean.event.system.ContractCloseEvent;

import java.sql.Connection;
import java.util.Calendar;
import java.util.List;

public
class Module extends ModuleBase
{
    @Override
    public String[] getPackages()
    {
	String[] packs =
	{
	    "seltevo.billing.server.contract."
	};
	return packs;
    }

    @Override
    public void moduleAction(Connection con, int mid, Event event)
    {
	// событие платежа
	if(event.getTypeId() == KernelEventNumbers.PAYMENT_EVENT)
	{
	    LimitManager.clientPaymentEvent(con, (PaymentEvent)event);
	}
	else if(event instanceof ContractCloseEvent)
	{
	    ContractCloseEvent ccEvent = (ContractCloseEvent)event;
	    // Check-only close events change nothing.
	    if(ccEvent.isCheck()) return;

	    ObjectManager om = new ObjectManager(con);
	    List<ContractObject> objectList = om.getObjectList(event.getContractID());
	    Calendar closeDate = TimeUtils.convertDateToCalendar(ccEvent.getDate());

	    for (ContractObject o : objectList) {
            // Objects that already have an end date keep it; only open-ended ones get the close
            // date and are saved.
            if (o.getDate2() != null) continue;

            o.setDate2(closeDate);
            om.updateObject(o);
        }
	}
    }

    private final static Module thiz = new Module();
    final public static Module getInstance() { return thiz; }
}
