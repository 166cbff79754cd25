/*
 * Deprecated adapter that forwards contract module operations to one ModuleAndServiceManager
 * created from the given connection. The id set and the add and delete calls pass straight
 * through, while getModuleList copies each BGModule into a ContractModule with the contract id,
 * module id, title and both package names.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Класс для работы с модулями договоров.
 *
 */
@Deprecated
public class ContractModuleManager {
	
	private ModuleAndServiceManager manager = null;
	
	/**
	 * Конструктор
	 * 
	 * @param con соединение с базой
	 */
	@Deprecated
	public ContractModuleManager(Connection con)
	{
		manager = new ModuleAndServiceManager(con);
	}
	
	/*
	 * Получает список всех id модулей, которые подключены договору.
	 */
	@Deprecated
	public Set<Integer> getContractModuleSet(int contractId) {
		return manager.getContractModuleSet(contractId);
	}
	
	/*
	 * Получает список модулей, подключенных договору.
	 */
	@Deprecated
	public List<ContractModule> getModuleList(int contractId){
		
		List<ContractModule> result = new ArrayList<ContractModule>();
		
		// Both package names are read from getBaseModule() for each module, so every module
		// returned for the contract needs a base module or this loop fails with a
		// NullPointerException.
		for(BGModule bgModule: manager.getContractModules(contractId))
		{
			ContractModule contractModule = new ContractModule();
			contractModule.setContractId(contractId);
			contractModule.setModuleId(bgModule.getId());
			contractModule.setModuleTitle(bgModule.getTitle());
			contractModule.setPackageServer(bgModule.getBaseModule().getPackageServer());
			contractModule.setPackageClient(bgModule.getBaseModule().getPackageClient());
			result.add(contractModule);
		}
		
		return result;
	}
	
	/*
	 * Добавляет модуль к договору.
	 */
	@Deprecated
	public void addContractModule1(ContractModule contractModule){
		
		// Only the contract and module ids are passed on; the title and package fields of
		// contractModule are ignored here.
		manager.addContractModule(contractModule.getContractId(), contractModule.getModuleId());
	}
	
	/*
	 * Удаляет модуль у договора.
	 */
	@Deprecated
	public void deleteContractModule(ContractModule contractModule){
		
		manager.deleteContractModule(0, contractModule.getContractId(), contractModule.getModuleId());
	}
	
}
