/*
 * Kernel system event for closing a contract on a given date, carrying a check flag and an error
 * string that stays null until setError is called.
 */
package seltevo.billing.server.script.bean.event.system;

import seltevo.billing.server.script.bean.event.Event;
import seltevo.billing.server.script.bean.event.KernelEventNumbers;

import java.util.Date;

public class ContractCloseEvent extends Event {
	private Date date;
	private boolean check;
	private String error;

	public ContractCloseEvent(int userId, int cid, Date date, boolean check) {
		this.userId = userId;
		this.moduleId = 0;
		// Close and create events share this type id and module 0, so only their class tells them
		// apart.
		this.typeId = KernelEventNumbers.SYSTEM_EVENT;
		this.contractId = cid;
		this.date = date;
		this.check = check;
	}

	public Date getDate() {
		return date;
	}

	public boolean isCheck() {
		return check;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
