package com.lannelor.activity.launcher;

import static org.junit.Assert.assertEquals;

import com.lannelor.shared.activity.orders.OrderFailResponse;

import control.Control;

import java.util.concurrent.atomic.AtomicReference;

import orders.ConfirmOrderRequest;
import orders.CreateOrderRequest;
import orders.IOrderSubmitResponseProcessor;
import orders.OrderSubmitMessage;
import orders.OrderTypeToken;
import orders.TimeInForceToken;

/**
 * Orders a screen test needs in place before its screen opens (positions, working orders, trades), sent through the
 * app's Control as order entry sends them, once the user is logged in
 */
public final class PlacedOrders {

	private PlacedOrders() {
	}

	/** Buys qty of the contract (a market order when limit is null) in the user's account; waits for the answer, and
	 *  returns the order's id */
	public static Long buy(String conidex, double qty, Double limit) throws InterruptedException {
		return submit(conidex, qty, limit).orderId();
	}

	/** Buys as {@link #buy} does, and returns the server's answer to the order (its id and status) */
	public static OrderSubmitMessage submit(String conidex, double qty, Double limit) throws InterruptedException {
		Control control = Control.instance();
		CreateOrderRequest order = CreateOrderRequest.createBasicOrderRequest(control.account().accountOrAllocId(), conidex, qty,
				null, null, null, limit == null ? OrderTypeToken.MARKET : OrderTypeToken.LIMIT, 'B',
				limit == null ? Double.MAX_VALUE : limit, Double.MAX_VALUE, String.valueOf(System.nanoTime()), null,
				TimeInForceToken.DAY.key(), false, null, null, false, false);
		AtomicReference<String> answer = new AtomicReference<>();
		OrderSubmitMessage[] submitted = new OrderSubmitMessage[1];
		control.submitOrder(order, new IOrderSubmitResponseProcessor() {
			@Override public void onConfirmation(ConfirmOrderRequest request) {
				answer.set("confirmation asked");
			}

			@Override public void onOrderSubmitted(OrderSubmitMessage message) {
				submitted[0] = message;
				answer.set("");
			}

			@Override public void fail(String error, OrderFailResponse response) {
				answer.set("failed: " + error);
			}

			@Override public void failOnTimeout() {
				answer.set("timed out");
			}
		});
		AppStart.waitUntil(() -> answer.get() != null, "order answer");
		assertEquals("order answer", "", answer.get());
		return submitted[0];
	}
}
