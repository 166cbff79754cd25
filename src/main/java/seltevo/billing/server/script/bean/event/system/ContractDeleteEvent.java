/*
 * Carries a contract deletion under the shared SYSTEM_EVENT code. The check flag is fixed at
 * construction. Handlers report back by setting error and the only-module flag, which are then
 * read through the getters.
 */
package seltevo.billing.server.script.bean.event.system;

import seltevo.billing.server.script.bean.event.Event;
import seltevo.billing.server.script.bean.event.KernelEventNumbers;

public class ContractDeleteEvent extends Event {
	private boolean check;
	private String error;
	/**
	 * Starts false and stays false unless a handler calls setOnlyModuleDelete(true). error
	 * likewise stays null until set.
	 */
	private boolean isOnlyModule = false;

	public ContractDeleteEvent(int userId, int cid, boolean check) {
		this.userId = userId;
		this.moduleId = 0;
		this.typeId = KernelEventNumbers.SYSTEM_EVENT;
		this.contractId = cid;
		this.check = check;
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

	public void setOnlyModuleDelete(boolean only) {
		isOnlyModule = only;
	}

	public boolean isOnlyModuleDelete() {
		return isOnlyModule;
	}
}
