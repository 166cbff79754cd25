/*
 * Kernel event raised before a contract parameter takes a new value. Handlers can inspect the
 * parameter ID and value and record an error text.
 */
package seltevo.billing.server.script.bean.event;

public class ContractParamBeforeChangeEvent extends Event
{
	private int paramId;
	private Object value;
	
	/**
	 * Null until a handler calls setError; the class itself never acts on it.
	 */
	private String error;

	public ContractParamBeforeChangeEvent(int userId,int cid, int paramId, Object value)
    {
        this.userId = userId;
        moduleId = 0;
        typeId = KernelEventNumbers.BEFORE_CONTRACT_PARAM_CHANGE;
        this.paramId = paramId;
        contractId = cid;
        this.value = value;
    }

	public String getError()
    {
		return error;
	}
    
    public void setError(String error)
    {
        this.error = error; 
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
