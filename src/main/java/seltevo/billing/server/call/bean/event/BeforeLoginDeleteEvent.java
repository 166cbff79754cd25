/*
 * Script event raised before a login is deleted; the constructor copies the user and module ids,
 * takes the contract id from the login and sets type id 100.
 */
package seltevo.billing.server.call.bean.event;

import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.script.bean.event.Event;

public class BeforeLoginDeleteEvent extends Event {
	
	private Login login;
	
	public BeforeLoginDeleteEvent(int userId, int mid, Login login) {
		super();
		this.userId = userId;
		this.login = login;
		moduleId = mid;
		contractId = login.getCid();
		typeId = 100;
	}

	public Login getLogin() {
		return login;
	}
	
}
