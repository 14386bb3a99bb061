/*
 * Builds CreateOrderRequest objects with a shared helper and checks the OrderDataParcelable made
 * from them, both directly and after a write and read through a Parcel. Further tests cover nearby
 * order-entry pieces: warnings kept in a submit reply, presets from an error-only rules string, a
 * cost-report save callback that reports only once, and an order preview that is sent again after
 * its first send failed.
 */
package com.lannelor.shared.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.orders.preview.OrderPreviewSubscription;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import messages.tags.FixTags;

import orders.CreateOrderRequest;
import orders.OrderPresets;
import orders.OrderSubmitMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The order data the order entry builds from the fields of an order request, and keeps across a
 * parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderBuildTest {

	@Test
	public void fieldsOfTheRequestBecomeTheOrderData() {
		OrderDataParcelable data = OrderDataParcelable.createFromOrderRequest(request(false));
		assertEquals("U123", data.getAccount());
		assertEquals("B", data.getAction());
		// Doubles come back in Java's text form, so 100d reads "100.0" and 12.5 reads "12.5".
		assertEquals("100.0", data.getQuantity());
		assertEquals("LMT", data.getOrderType());
		assertEquals("12.5", data.getLmtPrice());
		assertEquals("GTC", data.getTIF());
	}

	@Test
	public void cashOrderCarriesTheCashAmountAsQuantity() {
		CreateOrderRequest request = request(true);
		// The cash amount takes the place of the share count of 100 in the quantity field.
		request.cashOrderQuantity(2500d);
		OrderDataParcelable data = OrderDataParcelable.createFromOrderRequest(request);
		assertEquals("2500.0", data.getQuantity());
		assertTrue(data.isInCash());
	}

	@Test
	public void orderDataSurvivesAParcel() {
		Parcel parcel = Parcel.obtain();
		OrderDataParcelable.createFromOrderRequest(request(false)).writeToParcel(parcel, 0);
		// The parcel must be rewound to position zero before CREATOR reads it, or reading would
		// start after the written data.
		parcel.setDataPosition(0);
		OrderDataParcelable copy = OrderDataParcelable.CREATOR.createFromParcel(parcel);
		assertEquals("100.0", copy.getQuantity());
		assertEquals("GTC", copy.getTIF());
	}

	@Test
	public void submitReplyKeepsEveryWarningThoughFewerRejectReasons() {
		OrderSubmitMessage reply = new OrderSubmitMessage();
		reply.add(FixTags.WARNING_MESSAGE.fromString("W1")).add(FixTags.WARNING_MESSAGE.fromString("W2"));
		reply.add(FixTags.TEXT.fromString("first")).add(FixTags.TEXT.fromString("second"));
		reply.add(FixTags.CQE_REJECT_REASON.fromString("R1"));
		// Only the two WARNING_MESSAGE entries count; the two TEXT entries and the single reject
		// reason don't change the result.
		assertEquals(2, reply.getWarnings().size());
	}

	@Test
	public void orderRulesWithOnlyAnErrorGiveNoPreset() {
		assertNull(new OrderPresets("{\"ERR\":\"No trading permission\"}", null).defaultOrderPreset());
	}

	@Test
	public void costReportWithNoSaveLinkStillLetsTheOrderGoOnce() {
		List<String> fails = new ArrayList<>();
		BaseOrderSubscriptionLogic.SaveCostCallback save = new BaseOrderSubscriptionLogic.SaveCostCallback(new utils.ICallback() {
			@Override
			public void done(Object result) {
				fails.add("done");
			}

			@Override
			public void fail(String reason) {
				fails.add(reason);
			}
		});
		// no save link: the report fails before it is sent, and then the save times out
		OrderUtils.processCostReportLink(null, new JSONObject(), save);
		// This second failure on the same callback must not reach the wrapped callback again, so
		// the list ends with one entry after two failures.
		save.fail("Cost report timeout(2000 ms)");
		assertEquals(1, fails.size());
	}

	@Test
	public void previewThatFailedToSendIsSentAgainOnTheNextSubscribe() throws Exception {
		AppStart.run(); // the program's start, not logged in
		OrderPreviewSubscription preview = new OrderPreviewSubscription(new BaseSubscription.SubscriptionKey("preview"), Control.instance().getRecord("265598@SMART"), 'B');
		preview.setConidEx("265598@SMART");
		preview.setOrderData(OrderDataParcelable.createFromOrderRequest(request(false)).orderStatus("")); // a new order, as order entry has it
		// The failed preview is reported on another thread, so the test polls instead of asserting
		// at once.
		preview.setSubscribed(true); // not connected: the preview fails to send and an empty one is shown
		AppStart.waitUntil(() -> preview.getOrderPreview() != null, "the failed preview");
		// Clearing the stored preview lets the next wait see only a new result, not the one left
		// from the failed send.
		preview.setOrderPreview(null);
		// Unsubscribing and subscribing again is the path that sends the preview once more.
		preview.setSubscribed(false);
		preview.setSubscribed(true);
		AppStart.waitUntil(() -> preview.getOrderPreview() != null, "the preview sent again");
	}

	/**
	 * In argument order: account, contract, side 'B', quantity 100, order type LMT, limit price
	 * 12.5 and TIF GTC; the last flag marks a cash order.
	 */
	private static CreateOrderRequest request(boolean cash) {
		return new CreateOrderRequest("U123", "265598@SMART", 'B', 100d, null, "LMT", 12.5, null, null, null, null, "GTC",
			null, null, null, false, null, null, null, null, null, null, null, null, cash);
	}
}
