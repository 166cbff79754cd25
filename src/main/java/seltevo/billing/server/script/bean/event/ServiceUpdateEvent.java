/*
 * Announces a changed contract service. Its contract id is copied into the inherited contractId
 * during construction, and handlers get back the same service object, so they see any later
 * changes made to it.
 */
package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.ContractService;

public class ServiceUpdateEvent extends Event {
	private ContractService contractService;

	public ServiceUpdateEvent(int userId, ContractService contractService) {
		this.userId = userId;
		this.moduleId = 0;
		this.typeId = KernelEventNumbers.SERVICE_UPDATE_EVENT;
		this.contractId = contractService.getContractID();
		this.contractService = contractService;
	}

	public ContractService getContractService() {
		return contractService;
	}
}
