/*
 * Event carrying a contract id and its new limit; both go through the bus inside the serialized
 * event.
 */
package seltevo.billing.server.admin.eventbus.event;

import java.math.BigDecimal;

/**
 * Событие изменения лимита.
 */
public class LimitChangedEvent extends BillingBusEvent
{
	/**
	 * Stored as given, so a null limit is kept and delivered as null.
	 */
	private BigDecimal newLimit;
	
	private int contractId;
    
    public LimitChangedEvent(int cid, BigDecimal newLimit)
    {
    	this.newLimit = newLimit;
    	contractId=cid;
    }

    public BigDecimal getNewLimit()
    {
    	return newLimit;
    }
    
    public int getContractId()
    {
    	return contractId;
    }
}
