/*
 * Kernel event carrying a charge. The contract ID is read from the charge, so the charge must not
 * be null.
 */
package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.Charge;

public class ChargeEvent extends Event
{

	private Charge charge;

	public ChargeEvent(int userId, Charge charge )
	{
		this.userId = userId;
		moduleId = 0;
		typeId = KernelEventNumbers.CHARGE_EVENT;
		this.contractId = charge.getContractID();
		
		this.charge = charge;
	}

	public Charge getCharge()
	{
		return charge;
	}
}
