package com.lannelor.shared.activity.orders;

import static org.junit.Assert.assertEquals;

import contract.ConidEx;
import control.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The funds row of the order entry: a cash balance in the order's currency shows under a caption
 * that says whether the balance is estimated.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderAccountCaptionTest {

	@Test
	public void cashBalanceNotEstimatedIsPlainAvailable() {
		OrderAccountRelatedData data = new OrderAccountRelatedData(true, "", "", "1200", false);
		assertEquals("Available", data.getCaptionAndValue(new Record(new ConidEx("265598"))).getFirst());
	}
}
