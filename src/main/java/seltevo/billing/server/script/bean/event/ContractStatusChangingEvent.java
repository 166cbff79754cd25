/*
 * Kernel event raised while a contract status is being changed. It carries the new status and,
 * when known, the original one.
 */
package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.ContractStatus;

public class ContractStatusChangingEvent extends Event
{

	private ContractStatus status;
	// может быть null
	private ContractStatus originalStatus;

	public ContractStatusChangingEvent(int userId, ContractStatus status)
	{
		// The original status is null with this constructor.
		this(userId, status, null);
	}

	public ContractStatusChangingEvent(int userId, ContractStatus status, ContractStatus originalStatus)
	{
		this.userId = userId;
		moduleId = 0;
		typeId = KernelEventNumbers.CONTRACT_STATUS_CHANGING;
		this.contractId = status.getContractId();
		this.status = status;
		this.originalStatus = originalStatus;
	}

	public ContractStatus getStatus()
	{
		return status;
	}

	/**
	 * True only when userId is -1. For example, user -1 gives true and user 0 gives false.
	 */
	@Deprecated
	public boolean isWeb()
	{
		if (userId == -1)
			return true;
		return false;
	}

	public ContractStatus getOriginalStatus()
	{
		return originalStatus;
	}
}
