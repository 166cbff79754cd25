/*
 * Web variant of the action list event, using user -1 and its own type ID.
 */
package seltevo.billing.server.script.bean.event;

public class GetAdditionalWebActionListEvent extends GetAdditionalActionListEvent
{
	public GetAdditionalWebActionListEvent (int cid)
	{
		super(-1,cid);
		typeId = KernelEventNumbers.GET_ADDITIONAL_ACTION_WEB;
	}
}
