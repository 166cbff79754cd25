/*
 * Wraps a payment for handlers. The contract id is taken from the payment itself during
 * construction, so the two match when the event is created.
 */
package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.Payment;

public class PaymentEvent extends Event {
	private Payment payment;
	
	public PaymentEvent(int userId, Payment payment) {
		this.userId = userId;
		this.moduleId = 0;
		this.typeId = KernelEventNumbers.PAYMENT_EVENT;
		this.contractId = payment.getContractID();
		this.payment = payment;
	}

	public Payment getPayment() {
		return payment;
	}
}
