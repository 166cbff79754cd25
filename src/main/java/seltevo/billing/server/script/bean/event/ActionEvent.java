/*
 * Event raised for a named module action, carrying the module and action strings alongside the
 * type, contract and user ids inherited from Event.
 */
package seltevo.billing.server.script.bean.event;

/**
 * Событие действия: имя модуля и действия, с которыми оно выполняется.
 */
public class ActionEvent extends Event
{
	private String module;
	private String action;

	public ActionEvent(int typeId, String module, String action, int contractId, int userId)
	{
		// Whatever module string is passed, the numeric module id is always 0.
		this.moduleId = 0;
		this.typeId = typeId;
		this.module = module;
		this.action = action;
		this.contractId = contractId;
		this.userId = userId;
	}

	public String getModule()
	{
		return module;
	}

	public String getAction()
	{
		return action;
	}
}
