/*
 * Timer tick for one contract, carrying an integer flag. Unlike most events here, it sets no
 * userId.
 */
package seltevo.billing.server.script.bean.event;

public class TimerEvent extends Event {
	private int flag;

	public TimerEvent(int cid, int flag) {
		this.moduleId = 0;
		this.typeId = KernelEventNumbers.TIMER_EVENT;
		this.contractId = cid;
		this.flag = flag;
	}

	public int getFlag() {
		return flag;
	}

}
