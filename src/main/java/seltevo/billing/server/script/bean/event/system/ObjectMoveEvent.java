/*
 * Describes moving one object from contractId to toContractId under the shared SYSTEM_EVENT code.
 * The user, object and both contract ids are fixed at construction, and the class offers getters
 * only, no setters.
 */
package seltevo.billing.server.script.bean.event.system;

import seltevo.billing.server.script.bean.event.Event;
import seltevo.billing.server.script.bean.event.KernelEventNumbers;

public class ObjectMoveEvent extends Event {
	private int objectId;
	private int toContractId;

	public ObjectMoveEvent(int userId, int cid, int objectId, int cidTo) {
		this.userId = userId;
		this.moduleId = 0;
		this.typeId = KernelEventNumbers.SYSTEM_EVENT;
		this.objectId = objectId;
		this.contractId = cid;
		this.toContractId = cidTo;
	}

	public int getObjectId() {
		return objectId;
	}

	public int getToContractId() {
		return toContractId;
	}
}
