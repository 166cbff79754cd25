/*
 * Bus event naming a login to delete by module id and login id, both fixed at construction.
 */
package seltevo.billing.server.call.bean.busevent;

import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;

public class LoginDeleteEvent extends BillingBusEvent {
	
	private int moduleId;
	private int loginId;
	
	public LoginDeleteEvent(int mid, int lid) {		
		this.moduleId = mid;
		this.loginId = lid;		
	}

	public int getLoginId() {
		return loginId;
	}

	public int getModuleId() {
		return moduleId;
	}

}
