/*
 * Kernel event carrying two contract statuses and the original status. It has a processed flag
 * that handlers can set, and the contract ID is taken from the first status.
 */
package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.ContractStatus;

public class ContractSetStatusLogicEvent extends Event
{
	private ContractStatus status1;
	private ContractStatus status2;

	/**
	 * Starts false; only setProcessed changes it.
	 */
	private boolean isProcessed = false;
	private ContractStatus originalStatus;

	public ContractSetStatusLogicEvent(int UserID, ContractStatus status1,
			ContractStatus status2, ContractStatus originalStatus)
	{
		this.userId = UserID;
		moduleId = 0;
		typeId = KernelEventNumbers.CONTRACT_STATUS_SET_LOGIC;
		// status1 must not be null. status2 and originalStatus are stored as given and may be
		// null.
		this.contractId = status1.getContractId();

		this.status1 = status1;
		this.status2 = status2;

		this.originalStatus = originalStatus;
	}

	/**
	 * установить признак обработки события
	 */
	public void setProcessed(boolean isProcessed)
	{
		this.isProcessed = isProcessed;
	}

	public ContractStatus getStatus1()
	{
		return status1;
	}

	public ContractStatus getStatus2()
	{
		return status2;
	}

	public boolean isProcessed()
	{
		return isProcessed;
	}

	public ContractStatus getOriginalStatus()
	{
		return originalStatus;
	}
}
