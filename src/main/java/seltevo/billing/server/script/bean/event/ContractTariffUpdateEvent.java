/*
 * Kernel event carrying a contract tariff and a flag marking whether it was added. The flag can
 * still be changed after construction.
 */
package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.ContractTariff;

public class ContractTariffUpdateEvent extends Event
{
	private ContractTariff contractTariff;
	private boolean isAddTariff;

	public ContractTariffUpdateEvent(int userId, int cid, ContractTariff ct, boolean isAddTariff)
	{
		this.userId = userId;
		moduleId = 0;
		typeId = KernelEventNumbers.CONTRACT_TARIFF_UPDATE_EVENT;
		// The contract ID comes from cid, not from the tariff object.
		contractId = cid;
		contractTariff = ct;
		this.isAddTariff = isAddTariff;
	}

	public ContractTariff getContractTariff()
	{
		return contractTariff;
	}

	public boolean isAddTariff()
	{
		return isAddTariff;
	}

	public void setAddTariff(boolean isAddTariff)
	{
		this.isAddTariff = isAddTariff;
	}
}
