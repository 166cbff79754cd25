/*
 * Kernel event reporting a contract status change. The contract ID is read from the status, so the
 * status must not be null.
 */
package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.ContractStatus;

public class ContractStatusChangedEvent extends Event
{
	private ContractStatus status;

	public ContractStatusChangedEvent(ContractStatus status, int userId)
    {
		// Delegates to the one-argument constructor and then sets the user. Without a user
		// argument, userId keeps the base default 0.
		this(status);
		this.userId = userId;
	}
    
    public ContractStatusChangedEvent(ContractStatus status)
    {
        moduleId = 0;
        typeId = KernelEventNumbers.CONTRACT_STATUS_CHANGED;
        this.contractId = status.getContractId();
        
        this.status = status;
    }
    
	public ContractStatus getStatus()
	{
		return status;
	}
}
