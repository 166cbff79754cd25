/*
 * Passes a DOM Element for a contract's tables to handlers under the SYSTEM_EVENT code. The event
 * keeps the reference it was given, so handlers work on the caller's own element.
 */
package seltevo.billing.server.script.bean.event.system;

import seltevo.billing.server.script.bean.event.Event;
import seltevo.billing.server.script.bean.event.KernelEventNumbers;

import org.w3c.dom.Element;

public class ContractSerializeEvent extends Event {
	private Element tables;

	public ContractSerializeEvent(int userId, int cid, Element tables) {
		this.userId = userId;
		this.moduleId = 0;
		this.typeId = KernelEventNumbers.SYSTEM_EVENT;
		this.contractId = cid;
		this.tables = tables;
	}

	public Element getTables() {
		return tables;
	}
}
