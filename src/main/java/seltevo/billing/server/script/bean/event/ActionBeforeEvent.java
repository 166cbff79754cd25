package seltevo.billing.server.script.bean.event;

import javax.servlet.http.HttpServletRequest;

/**
 * событие возникает перед выполнением любого действия
 */
public class ActionBeforeEvent extends ActionEvent
{
	// текст ошибки, если установлен все переданно дальше не пойдет
	private String error = null;
	/**
	 * Starts as true, so the action goes ahead unless a handler turns this flag off.
	 */
	private boolean doAction = true;
	private HttpServletRequest request = null;

	public ActionBeforeEvent(HttpServletRequest request, String module, String action, int contractId, int userId)
	{
		// Passes 30, which is what separates this from ActionAfterEvent's 31.
		super(KernelEventNumbers.ACTION_BEFORE_EVENT, module, action, contractId, userId);
		// The request is held by reference. It is not part of what Event requires to be
		// serializable.
		this.request = request;
	}
	
	public HttpServletRequest getRequest()
	{
		return request;
	}
	
	public boolean isDoAction()
	{
		return doAction;
	}
	
	/** 
	 * устанавливает признак необходимости продолжать выполнения действия 
	 */
	public void setDoAction(boolean doAction)
	{
		this.doAction = doAction;
	}

	public String getError()
	{
		return error;
	}
	
	/**
	 * Sets both fields in one call, so an error can be recorded while doAction stays true.
	 */
	public void setError(String error, boolean doAction)
	{
		this.error = error;
		this.doAction = doAction;
	}
}
