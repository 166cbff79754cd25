/*
 * Asks handlers for the dates on which a contract's status changes. The constructor fixes the
 * contract, the current status and the reference date, and the date list stays null until a
 * handler calls setDateList.
 */
package seltevo.billing.server.script.bean.event;

import java.util.Date;
import java.util.List;

public class GetContractStatusChangeDatesEvent extends Event {
	private Date date;
	private int currentStatus;
	private List<Date> dateList;

	public GetContractStatusChangeDatesEvent(int userId, int cid, int currentStatus, Date date) {
		this.userId = userId;
		moduleId = 0;
		contractId = cid;
		this.currentStatus = currentStatus;
		this.date = date;
		typeId = KernelEventNumbers.GET_CONTRACT_STATUS_CHANGE_DATES_EVENT;
	}

	/**
	 * Returns null when no handler has set a list.
	 */
	public List<Date> getDateList() {
		return dateList;
	}

	public void setDateList(List<Date> dateList) {
		this.dateList = dateList;
	}

	public Date getDate() {
		return date;
	}

	public int getCurrentStatus() {
		return currentStatus;
	}
}
