/*
 * Event carrying a contract id and its new status code, both plain ints fixed at construction and
 * sent by serialization.
 */
package seltevo.billing.server.admin.eventbus.event;

/**
 * Событие изменения статуса
 */
public class StatusChangedEvent extends BillingBusEvent
{
    private int newStatus;
    
    private int contractId;
    
    public StatusChangedEvent(int cid, int newStatus)
    {
    	this.newStatus = newStatus;
    	contractId=cid;
    }
    
    public int getNewStatus()
    {
    	return newStatus;
    }
    
    public int getContractId()
    {
    	return contractId;
    }
}
