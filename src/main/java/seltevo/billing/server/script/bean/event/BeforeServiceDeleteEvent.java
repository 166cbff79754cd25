/*
 * Kernel event raised before a contract service is deleted. It carries that service and takes the
 * contract ID from it.
 */
package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.ContractService;

public class BeforeServiceDeleteEvent  extends Event
{
	private ContractService contractService;
	
	public BeforeServiceDeleteEvent( int userId,ContractService contractService )
	{
		this.userId = userId;
		moduleId = 0;
		typeId = KernelEventNumbers.BEFORE_SERVICE_DELETE_EVENT;
		// The service must not be null, because its contract ID is read here.
		this.contractId = contractService.getContractID();
		
		this.contractService = contractService;
	}
    public ContractService getContractService()
    {
        return contractService;
    }
}
