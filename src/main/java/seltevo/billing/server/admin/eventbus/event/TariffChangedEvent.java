/*
 * Event naming the contract whose tariff plan changed; it carries only that contract id.
 */
package seltevo.billing.server.admin.eventbus.event;

/**
 * Событие изменения тарифного плана.
 */
public class TariffChangedEvent extends BillingBusEvent
{
	private int contractId;
	
	public TariffChangedEvent(int cid)
	{
		contractId=cid;
	}
	
	public int getContractId()
	{
		return contractId;
	}
}
