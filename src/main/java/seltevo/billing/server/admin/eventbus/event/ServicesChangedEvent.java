/*
 * Event naming the contract whose services changed; it holds only that id, fixed at construction.
 */
package seltevo.billing.server.admin.eventbus.event;

/**
 * Событие изменения услуг.
 */
public class ServicesChangedEvent extends BillingBusEvent
{
	private int contractId;
	
	public ServicesChangedEvent(int cid)
	{
		contractId = cid;
	}
	
	public int getContractId()
	{
		return contractId;
	}
}
