/*
 * Kernel event reporting that a contract parameter has changed. It carries the parameter ID and
 * the new value, typed only as Object.
 */
package seltevo.billing.server.script.bean.event;

public class ContractParamChangedEvent extends Event
{
	private int paramId;
	/**
	 * May be any object, including null.
	 */
	private Object value;

	public ContractParamChangedEvent(int userId, int cid, int paramId, Object value)
    {
        this.userId = userId;
        moduleId = 0;
        typeId = KernelEventNumbers.CONTRACT_PARAM_CHANGED_EVENT;
        contractId = cid;
        this.paramId = paramId;
        this.value = value;
    }

	public int getParamId()
	{
		return paramId;
	}

	public Object getValue()
	{
		return value;
	}
}
