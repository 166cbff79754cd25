/*
 * Kernel system event for creating a contract from a ContractPattern with a check flag. The
 * constructor leaves dateFrom, dateTo and error null until their setters are called.
 */
package seltevo.billing.server.script.bean.event.system;

import seltevo.billing.server.contract.bean.ContractPattern;
import seltevo.billing.server.script.bean.event.Event;
import seltevo.billing.server.script.bean.event.KernelEventNumbers;

import java.util.Date;

public class ContractCreateEvent extends Event {
	private ContractPattern pattern;
	private Date dateFrom;
	private Date dateTo;
	private boolean check;
	private String error;

	public ContractCreateEvent(int userId, int cid, ContractPattern pattern, boolean check) {
		this.userId = userId;
		this.moduleId = 0;
		// Same typeId and moduleId as ContractCloseEvent, so handlers can distinguish the two only
		// by class.
		this.typeId = KernelEventNumbers.SYSTEM_EVENT;
		this.contractId = cid;
		this.pattern = pattern;
		this.check = check;
	}

	public ContractPattern getPattern() {
		return pattern;
	}

	public Date getDateFrom() {
		return dateFrom;
	}

	public void setDateFrom(Date dateFrom) {
		this.dateFrom = dateFrom;
	}

	public Date getDateTo() {
		return dateTo;
	}

	public void setDateTo(Date dateTo) {
		this.dateTo = dateTo;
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
