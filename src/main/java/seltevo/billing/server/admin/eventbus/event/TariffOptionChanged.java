package seltevo.billing.server.admin.eventbus.event;

/**
 * Событие изменения параметра тарифного плана.
 */
public class TariffOptionChanged extends ContractEvent
{
    /**
     * Extends ContractEvent, so instanceof ContractEvent checks also match this event.
     */
    public TariffOptionChanged(int cid)
    {
	    super(cid);
    }
}
