/*
 * Event asking handlers to carry out an additional action chosen for a contract. Handlers append
 * text to a shared report, which getReport returns.
 */
package seltevo.billing.server.script.bean.event;

public class AdditionalActionEvent extends Event
{
	private int actionId;
	private StringBuilder report;

	public AdditionalActionEvent(int cid, int actionId, int userId)
	{
		// The report starts empty, so getReport returns an empty string if no handler appended
		// anything.
		report = new StringBuilder();
		moduleId = 0;
		typeId = KernelEventNumbers.PROCESS_ADDITIONAL_ACTION_CLIENT;
		contractId = cid;
		this.actionId = actionId;
		this.userId = userId;
	}
	
	public int getActionId()
	{
		return actionId;
	}
	
	/** 
	 * добавление текста в отчёт дополнительного действия
	 */
	public void addReport(String value)
	{
		report.append(value);
	}
	
	public String getReport()
	{
		return report.toString(); 
	}
}
