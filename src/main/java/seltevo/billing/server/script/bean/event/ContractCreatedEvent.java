/*
 * Kernel event carrying a newly created contract, the user and, optionally, the pattern it was
 * built from. Every constructor reads the contract ID from the contract, so the contract must not
 * be null.
 */
package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.Contract;

public class ContractCreatedEvent extends Event
{
	private Contract contract;
	/**
	 * Stays -1 unless the three-argument constructor supplies a pattern.
	 */
	private int patternId = -1;
	
	public ContractCreatedEvent(Contract contract)
	{
		// User 0 is used when no user is given.
		this(contract, 0);
	}
	
	public ContractCreatedEvent(Contract contract, int UserID)
	{
		moduleId = 0;
		typeId = KernelEventNumbers.CONTRACT_CREATED_EVENT;
		this.contractId = contract.getID();
		
		this.contract = contract;
		this.userId = UserID;
	}
	
	public ContractCreatedEvent(Contract contract, int userId, int patternId)
	{
		moduleId = 0;
		typeId = KernelEventNumbers.CONTRACT_CREATED_EVENT;
		this.contractId = contract.getID();
		
		this.contract = contract;
		this.userId = userId;
		this.patternId = patternId;
	}

	public Contract getContract()
	{
		return contract;
	}

	/**
     * Идентификатор шаблона, по которому был создан договор
     * 
     * @return Идентификатор шаблона, по которому был создан договор
     */
	public int getPatternId()
    {
        return patternId;
    }
}
