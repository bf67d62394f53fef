package ru.zenrenix.www;

import java.util.ArrayList;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.misc.PaymentInfo;

/**
 * Payment infos sent to the server and not confirmed yet. Each is kept with its order until the
 * server confirms its payment string, and all of them are sent again after a new login.
 */
public class PaymentInfoStorage {

	private static class OrderPayment {
		int orderId;
		PaymentInfo paymentInfo;
	}

	private static final ArrayList<OrderPayment> payments = new ArrayList<OrderPayment>();

	/**
	 * Keeps the payment info until it is confirmed and sends it.
	 */
	public static void addPaymentInfo(int orderId, PaymentInfo paymentInfo) {
		OrderPayment op = new OrderPayment();
		op.orderId = orderId;
		op.paymentInfo = paymentInfo;
		// Every access to payments holds its lock. sendAllPaymentInfo copies the list under the
		// lock so that sending happens outside it.
		synchronized (payments) {
			payments.add(op);
		}
		// The send happens after the info is stored, so a confirmation that comes back at once
		// finds the entry to remove.
		Network.getInstance().sendPaymentInfo(orderId, paymentInfo);
	}

	public static void removePaymentInfo(String payment) {
		synchronized (payments) {
			// Walking backwards keeps the indexes valid while removing. Every entry with an equal
			// payment string goes, duplicates included.
			for (int i = payments.size() - 1; i >= 0; i--) {
				if (payment.equals(payments.get(i).paymentInfo.payment))
					payments.remove(i);
			}
		}
	}

	public static void sendAllPaymentInfo() {
		ArrayList<OrderPayment> list;
		synchronized (payments) {
			// Working from a copy means an add or remove during the sends cannot disturb the loop.
			list = new ArrayList<OrderPayment>(payments);
		}
		for (OrderPayment op : list)
			Network.getInstance().sendPaymentInfo(op.orderId, op.paymentInfo);
	}
}
