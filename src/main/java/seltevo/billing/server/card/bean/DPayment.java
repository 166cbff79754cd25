/*
 * Holds one payment record: transaction id, dealer and contract references, amount, time, type and
 * status. Its equalz method compares two records, first by transaction id and then by time,
 * amount, contract title and status.
 */
package seltevo.billing.server.card.bean;

import java.math.BigDecimal;
import java.util.Date;

public class DPayment {
	private int id;
	private int dealerId;
	private String transId;
	private int paymentId;
	private int paymentType;
	private String paymentComment;
	private Date dateTime;
	/**
	 * Starts at zero rather than null, so a fresh record has an amount for equalz to compare.
	 */
	private BigDecimal summa = BigDecimal.ZERO;
	private int contractID;
	private String contractTitle;
	private String contractComment;
	private int status;
	
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getContractComment() {
		return contractComment;
	}
	public void setContractComment(String contractComment) {
		this.contractComment = contractComment;
	}
	public String getContractTitle() {
		return contractTitle;
	}
	public void setContractTitle(String contractTitle) {
		this.contractTitle = contractTitle;
	}
	public String getPaymentComment() {
		return paymentComment;
	}
	public void setPaymentComment(String comment) {
		paymentComment = comment;
	}
	public int getContractID() {
		return contractID;
	}
	public void setContractID(int cID) {
		this.contractID = cID;
	}
	public Date getDateTime() {
		return dateTime;
	}
	public void setDateTime(Date date) {
		dateTime = date;
	}
	public int getPaymentId() {
		return paymentId;
	}
	public void setPaymentId(int id) {
		paymentId = id;
	}
	public BigDecimal getSumma() {
		return summa;
	}
	public void setSumma(BigDecimal s) {
		summa = s;
	}	
	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * @return the transId
	 */
	public String getTransId() {
		return transId;
	}
	/**
	 * @param transId the transId to set
	 */
	public void setTransId(String transId) {
		this.transId = transId;
	}
	/**
	 * @return the dealerId
	 */
	public int getDealerId() {
		return dealerId;
	}
	/**
	 * @param dealerId the dealerId to set
	 */
	public void setDealerId(int dealerId) {
		this.dealerId = dealerId;
	}
	
	/**
	 * Returns -1 when the transaction ids differ, 1 when they match but the time, amount, contract
	 * title or status differ, and 0 otherwise. Amounts are compared with compareTo, so 1.0 and
	 * 1.00 count as equal. For example, the same transaction id with statuses 0 and 1 gives 1.
	 * This record's transId, dateTime and contractTitle and the other record's dateTime must be
	 * non-null, or a NullPointerException is thrown.
	 */
	public int equalz(DPayment pay){
		int result=0;
		if( !transId.equals(pay.transId)) 			result = -1;
		else if(	dateTime.getTime() != pay.dateTime.getTime() ||
					(summa != pay.summa && (summa == null || pay.summa == null || summa.compareTo(pay.summa) != 0)) ||
					!contractTitle.equals(pay.contractTitle) ||
					status != pay.status
					)	result = 1;
		return result;
	}
	public int getPaymentType()
	{
		return paymentType;
	}
	public void setPaymentType(int paymentType)
	{
		this.paymentType = paymentType;
	}
}
