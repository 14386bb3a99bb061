/*
 * Checks how OrderUtils finds a time in force in a list, by key ignoring case or by display name,
 * and an order type by token. It also checks how the Oe2 editor types map to and from the model
 * types. An unknown time in force gives the INVALID token rather than null, while an unknown order
 * type gives null. Named editor choices are compared by identity, so the mappings must return the
 * shared instances.
 */
package com.lannelor.shared.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lannelor.shared.activity.orders.oe2.Oe2OrderType;
import com.lannelor.shared.activity.orders.oe2.Oe2TifType;

import java.util.Arrays;
import java.util.List;

import orders.OrderType;
import orders.OrderTypeToken;
import orders.TimeInForce;
import orders.TimeInForceToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Which order type and time in force the order entry picks from the allowed ones, and how they
 * map to the editor's choices.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTypeAndTifChoicesTest {

	/**
	 * Two allowed values, each given a rank as its second argument.
	 */
	private static final List<TimeInForce> TIFS = Arrays.asList(new TimeInForce("DAY", 0), new TimeInForce("GTC", 1));

	// time in force

	@Test
	public void tifIsFoundByKeyIgnoringCase() {
		assertEquals(TimeInForceToken.GTC, tifOf(OrderUtils.findTif(TIFS, "gtc")).token());
	}

	@Test
	public void tifIsFoundByDisplayName() {
		assertEquals(TimeInForceToken.DAY, tifOf(OrderUtils.findTif(TIFS, TimeInForceToken.DAY.displayName())).token());
	}

	@Test
	public void unknownTifGivesTheInvalidOne() {
		// IOC is not in the list, so the lookup returns a holder for INVALID rather than null.
		assertEquals(TimeInForceToken.INVALID, tifOf(OrderUtils.findTif(TIFS, "IOC")).token());
	}

	@Test
	public void editorTifChoices() {
		assertSame(Oe2TifType.Companion.getDAY(), Oe2TifType.Companion.mapToUiModel(new TimeInForce("DAY", 0)));
		assertSame(Oe2TifType.Companion.getGOOD_TILL_CANCEL(), Oe2TifType.Companion.mapToUiModel(new TimeInForce("GTC", 1)));
	}

	@Test
	public void otherTifKeepsItsKeyAndRank() {
		// A key with no named editor choice still maps, keeping its key FOK and rank 7 unchanged.
		Oe2TifType fok = Oe2TifType.Companion.mapToUiModel(new TimeInForce("FOK", 7));
		assertEquals("FOK", fok.getTif());
		assertEquals(7, fok.getSortingOrder());
	}

	// order type

	@Test
	public void orderTypeIsFoundByToken() {
		List<OrderType> types = Arrays.asList(new OrderType(OrderTypeToken.MARKET), new OrderType(OrderTypeToken.LIMIT));
		assertEquals(OrderTypeToken.LIMIT, OrderUtils.findOrderType(types, OrderTypeToken.LIMIT).token());
		assertNull(OrderUtils.findOrderType(types, OrderTypeToken.STOP));
	}

	@Test
	public void editorOrderTypeChoices() {
		assertSame(Oe2OrderType.LIMIT, Oe2OrderType.Companion.mapToUiModel(new OrderType(OrderTypeToken.LIMIT)));
		assertEquals(OrderTypeToken.STOP, Oe2OrderType.Companion.mapToModel(Oe2OrderType.STOP).token());
	}

	@Test(expected = IllegalArgumentException.class)
	public void editorHasNoOtherOrderTypes() {
		// MIDPRICE has no editor choice, so mapping it throws.
		Oe2OrderType.Companion.mapToUiModel(new OrderType(OrderTypeToken.MIDPRICE));
	}

	private static TimeInForce tifOf(OrderParamValueHolder holder) {
		// findTif returns a holder, and this cast relies on it wrapping a TimeInForce.
		return (TimeInForce) holder.paramValue();
	}
}
