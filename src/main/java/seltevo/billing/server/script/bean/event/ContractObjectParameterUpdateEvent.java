/*
 * Event carrying an updated contract object parameter value for the given contract.
 */
package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.object.bean.ParamValue;

public class ContractObjectParameterUpdateEvent extends Event
{
	private ParamValue value;
	
	public ContractObjectParameterUpdateEvent(int userId, int cid, ParamValue value)
	{
		this.userId = userId;
		// moduleId is not set here, so it keeps the int default 0.
		this.typeId = KernelEventNumbers.OBJECT_PARAM_UPDATE_EVENT;
		this.contractId = cid;
		
		this.value = value;
	}
	
	public ParamValue getValue()
	{
		return value;
	}
}
