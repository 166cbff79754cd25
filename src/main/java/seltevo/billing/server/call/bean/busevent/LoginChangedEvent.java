/*
 * Bus event describing a change to one login: it carries the module and login ids, a from/to date
 * pair and the new boolean status. All five values are set once in the constructor and only read
 * back afterwards, as there are no setters.
 */
package seltevo.billing.server.call.bean.busevent;

import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;

import java.util.Date;

public class LoginChangedEvent extends BillingBusEvent {
	
	private int moduleId;
	private int loginId;
	private Date dateFrom;
	private Date dateTo;
	private boolean newStatus;
	
	public LoginChangedEvent(int mid, int lid, Date dateFrom, Date dateTo, boolean newStatus) {		
		this.moduleId = mid;
		this.loginId = lid;
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
		this.newStatus = newStatus;
	}

	public int getLoginId() {
		return loginId;
	}

	public int getModuleId() {
		return moduleId;
	}

	public Date getDateFrom() {
		return dateFrom;
	}

	public Date getDateTo() {
		return dateTo;
	}

	public boolean getNewStatus() {
		return newStatus;
	}

}
