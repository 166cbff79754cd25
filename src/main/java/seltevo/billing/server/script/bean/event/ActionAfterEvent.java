/*
 * Event raised after a module action has run. Handlers can attach a DOM element to it or read one
 * through the root-node accessors.
 */
package seltevo.billing.server.script.bean.event;

import org.w3c.dom.Element;

public class ActionAfterEvent extends ActionEvent
{
	/**
	 * Null until setRootNode is called.
	 */
	private Element rootNode = null;

	public ActionAfterEvent(String module, String action, int contractId, int userId)
	{
		super(KernelEventNumbers.ACTION_AFTER_EVENT, module, action, contractId, userId);
	}
	
	public Element getRootNode()
	{
		return rootNode;
	}
	
	public void setRootNode(Element rootNode)
	{
		this.rootNode = rootNode;
	}
}
