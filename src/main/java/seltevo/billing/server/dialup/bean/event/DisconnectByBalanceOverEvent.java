/*
 * Script event whose constructor fills the inherited module, contract and type fields, using the
 * balance disconnect type number.
 */
package seltevo.billing.server.dialup.bean.event;

import seltevo.billing.server.script.bean.event.Event;

public class DisconnectByBalanceOverEvent extends Event
{
    public DisconnectByBalanceOverEvent(int mid, int cid)
    {
        moduleId =mid;
        contractId = cid;
        typeId = DialUpEventNumbers.DISCONNECTED_BY_BALANCE_EVENT;        
    }
}
