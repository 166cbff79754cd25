/*
 * Names a contract and the ptid being deleted. The sole constructor always overwrites the -1
 * initializer, so getPtid returns the value passed in.
 */
package seltevo.billing.server.script.bean.event;

public class PersonalTariffDeleteEvent extends Event {
	private int ptid = -1;

	public PersonalTariffDeleteEvent(int userId, int cid, int ptid) {
		this.userId = userId;
		this.moduleId = 0;
		this.typeId = KernelEventNumbers.PERSONAL_TARIFF_DELETE_EVENT;
		this.contractId = cid;
		
		this.ptid = ptid;
	}

	public int getPtid() {
		return ptid;
	}
	
}
