/*
 * Holds one script assignment of a contract: its record ID, the contract and script IDs, start and
 * end dates and a comment, with plain getters and setters and no validation.
 */
package seltevo.billing.server.contract.bean;

import java.util.Calendar;

public class ContractScript {
	private int ID; // идентификатор сценария
	private int contractID; // идентификатор контракта
	private Calendar date1; // дата начала работы сценария
	private Calendar date2; // дата окончания работы сценария
	private int scriptID; // id скрипта
	/**
	 * Starts as an empty string, so getComment returns "" until a setter assigns something else,
	 * null included.
	 */
	private String comment = ""; // комментарий

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public Calendar getDate1() {
		return date1;
	}

	public void setDate1(Calendar date1) {
		this.date1 = date1;
	}

	public void setScriptID(int scriptID) {
		this.scriptID = scriptID;
	}

	public void setDate2(Calendar date2) {
		this.date2 = date2;
	}

	public void setContractID(int contractID) {
		this.contractID = contractID;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Calendar getDate2() {
		return date2;
	}

	public int getScriptID() {
		return scriptID;
	}

	public int getContractID() {
		return contractID;
	}

	public String getComment() {
		return comment;
	}

}
