/*
 * Kernel event raised when a contract tariff entry is deleted. It carries only the entry ID and
 * the contract ID, not the entry itself.
 */
package seltevo.billing.server.script.bean.event;

public class ContractTariffDeleteEvent extends Event
{

	private int contractTariffId;

	public ContractTariffDeleteEvent(int userId, int cid ,int contractTariffId)
    {
        this.userId = userId;
        moduleId = 0;
        typeId = KernelEventNumbers.CONTRACT_TARIFF_DELETE_EVENT;
        contractId = cid;
        this.contractTariffId = contractTariffId;
    }

	public int getContractTariffId()
	{
		return contractTariffId;
	}
}
