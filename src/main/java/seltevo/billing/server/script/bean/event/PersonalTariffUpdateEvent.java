/*
 * Signals an update to a personal tariff for a contract. The sole constructor replaces the default
 * ptid of -1 with the given one.
 */
package seltevo.billing.server.script.bean.event;

public class PersonalTariffUpdateEvent extends Event {
	private int ptid = -1;

	public PersonalTariffUpdateEvent(int userId, int cid, int ptid) {
		this.userId = userId;
		this.moduleId = 0;
		this.typeId = KernelEventNumbers.PERSONAL_TARIFF_UPDATE_EVENT;
		this.contractId = cid;
		this.ptid = ptid;
	}

	public int getPtid() {
		return ptid;
	}
	
}
