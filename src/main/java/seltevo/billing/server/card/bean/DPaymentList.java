package seltevo.billing.server.card.bean;

import java.util.List;

import ru.seltevo.common.model.Page;

public class DPaymentList {
	/**
	 * Null until setPaymentList is called.
	 */
	private List<DPayment> paymentList;
	private int number;
	private float total;
	
	/**
	 * Starts as an empty Page, so getPage is non-null unless setPage(null) is called.
	 */
	private Page page=new Page();

	/**
	 * Kept apart from number and total; this class never derives one pair from the other.
	 */
	private int numberPayed;
	private float totalPayed;
	
	
	
	public int getNumberPayed() {
		return numberPayed;
	}
	public void setNumberPayed(int numberPayed) {
		this.numberPayed = numberPayed;
	}
	public float getTotalPayed() {
		return totalPayed;
	}
	public void setTotalPayed(float totalPayed) {
		this.totalPayed = totalPayed;
	}
	/**
	 * @return the page
	 */
	public Page getPage() {
		return page;
	}
	/**
	 * @param page the page to set
	 */
	public void setPage(Page page) {
		this.page = page;
	}
	/**
	 * @return the number
	 */
	public int getNumber() {
		return number;
	}
	/**
	 * @param number the number to set
	 */
	public void setNumber(int number) {
		this.number = number;
	}
	/**
	 * @return the paymentList
	 */
	public List<DPayment> getPaymentList() {
		return paymentList;
	}

	/**
	 * @param paymentList the paymentList to set
	 */
	public void setPaymentList(List<DPayment> paymentList) {
		this.paymentList = paymentList;
	}
	public float getTotal() {
		return total;
	}
	public void setTotal(float total) {
		this.total = total;
	}


}
