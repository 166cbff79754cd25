/*
 * Kernel event raised when a contract object is updated. The contract ID comes from the object,
 * which must not be null.
 */
package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.object.bean.ContractObject;

public class ContractUpdateObjectEvent  extends Event
{
	private ContractObject cobj;
	
	public ContractUpdateObjectEvent( int userId,ContractObject cobj )
	{
		this.userId = userId;
		moduleId = 0;
		typeId = KernelEventNumbers.UPDATE_CONTRACT_OBJECT_EVENT;
		this.contractId = cobj.getContractId();
		
		this.cobj = cobj;
	}
    public ContractObject getContractObject()
    {
        return cobj;
    }
}
