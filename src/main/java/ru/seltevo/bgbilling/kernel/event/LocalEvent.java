package ru.seltevo.bgbilling.kernel.event;

/**
 * Событие внутри процесса: обрабатывается сразу в вызывающем потоке (EventProcessor.request)
 * и может нести живые объекты.
 */
public class LocalEvent
{
	private int moduleId;
	private int contractId;
	private int superContractId;
	private int userId;

	public LocalEvent( int moduleId, int contractId, int superContractId, int userId )
	{
		this.moduleId = moduleId;
		this.contractId = contractId;
		this.superContractId = superContractId;
		this.userId = userId;
	}

	public int getModuleId()
	{
		return moduleId;
	}

	public int getContractId()
	{
		return contractId;
	}

	public int getSuperContractId()
	{
		return superContractId;
	}

	public int getUserId()
	{
		return userId;
	}
}
