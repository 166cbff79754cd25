/*
 * Reports that a contract was wrapped into a new one on a given date. The old contract goes into
 * the inherited contractId, the new id is kept separately, and no userId is set.
 */
package seltevo.billing.server.script.bean.event;

import java.util.Date;

public class OnContractWrapEvent extends Event {
	private int newCid;
	private Date wrapDate;

	public OnContractWrapEvent(int oldCid, int newCid, Date wrapDate) {
		typeId = KernelEventNumbers.CONTRACT_WRAP_EVENT;
		moduleId = 0;
		contractId = oldCid;
		this.newCid = newCid;
		this.wrapDate = wrapDate;
	}

	public int getNewContractID() {
		return newCid;
	}

	public Date getWrapDate() {
		return wrapDate;
	}
}
