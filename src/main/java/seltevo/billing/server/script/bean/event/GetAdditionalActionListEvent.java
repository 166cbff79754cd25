/*
 * Event that collects the additional actions offered for a contract. Handlers add ID and title
 * pairs, and actionAllowed checks an ID against the collected set.
 */
package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.AdditionalContractAction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GetAdditionalActionListEvent extends Event
{
	private List<AdditionalContractAction> actionList;
	/**
	 * Holds the same IDs as actionList for constant-time lookup. A duplicate ID is listed twice
	 * but stored here once.
	 */
	private Set<Integer> actionSet;
	
	public GetAdditionalActionListEvent(int userId, int cid)
	{
		actionList = new ArrayList<AdditionalContractAction>();
		actionSet = new HashSet<Integer>();
		this.userId = userId;
		moduleId = 0;
		typeId = KernelEventNumbers.GET_ADDITIONAL_ACTION_CLIENT;
		contractId = cid;
	}
	
	public List<AdditionalContractAction> getActionList()
	{
		return actionList;
	}

	public void addAction(int id, String title)
	{
		actionList.add(new AdditionalContractAction(id,title));
		actionSet.add(id);	
	}
	
	public boolean actionAllowed(int id)
	{
		return actionSet.contains(id);
	}
}
