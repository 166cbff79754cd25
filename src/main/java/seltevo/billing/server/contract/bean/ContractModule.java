/*
 * Links one contract to one module, together with the module's title and its server and client
 * package names. Only the contract and module ids can be read back; title and packages have
 * setters only.
 */
package seltevo.billing.server.contract.bean;

/**
 * Модуль, подключенный к договору.
 */
public class ContractModule
{
	private int contractId;
	private int moduleId;
	private String moduleTitle;
	/**
	 * Stored as given; no format is checked.
	 */
	private String packageServer;
	private String packageClient;

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public int getModuleId()
	{
		return moduleId;
	}

	public void setModuleId( int moduleId )
	{
		this.moduleId = moduleId;
	}

	public void setModuleTitle( String moduleTitle )
	{
		this.moduleTitle = moduleTitle;
	}

	public void setPackageServer( String packageServer )
	{
		this.packageServer = packageServer;
	}

	public void setPackageClient( String packageClient )
	{
		this.packageClient = packageClient;
	}
}
