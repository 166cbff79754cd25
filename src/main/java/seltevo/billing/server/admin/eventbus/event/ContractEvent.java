/*
 * Event carrying the id of its contract; TariffOptionChanged extends it, while the other contract
 * events extend BillingBusEvent directly.
 */
package seltevo.billing.server.admin.eventbus.event;

/**
 * Событие, связанное с договором.
 */
public class ContractEvent extends BillingBusEvent
{
	private int contractId;
    
    public ContractEvent(int cid)
    {
    	contractId=cid;
    }
    
    /**
     * контракт-источник события
     */
    public int getContractId()
    {
    	return contractId;
    }
}
