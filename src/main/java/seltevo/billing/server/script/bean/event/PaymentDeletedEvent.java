/*
 * Reports a deleted payment. The contract id is read from the payment at construction, so a null
 * payment throws there. getPaymentId reads its id from the same payment object.
 */
package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.Payment;

public class PaymentDeletedEvent extends Event {
	private Payment payment;

	public PaymentDeletedEvent(int userId, Payment payment) {
		this.userId = userId;
		this.moduleId = 0;
		this.typeId = KernelEventNumbers.PAYMENT_DELETE_EVENT;
		this.payment = payment;
		this.contractId = payment.getContractID();
	}

	/**
	 * Deprecated: use <i>getPayment<i>
	 */
	@Deprecated
	public int getPaymentId() {
		return payment.getID();
	}

	public Payment getPayment() {
		return payment;
	}
}
