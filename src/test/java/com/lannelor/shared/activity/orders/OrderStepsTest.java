package com.lannelor.shared.activity.orders;

import static org.junit.Assert.assertEquals;

import orders.OrderRulesResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Size and price steps of the order entry: values snap to the size step, cash turns into a
 * quantity estimate, and the price step follows the price band of the order rules.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderStepsTest {

	private static final double EPS = 1e-9;

	// size step

	@Test
	public void sizeRoundsDownToTheStep() {
		assertEquals(10.5, OrderUtils.roundIfNeeded(10.7, 0.5, true), EPS);
	}

	@Test
	public void sizeRoundsUpToTheStep() {
		assertEquals(11.0, OrderUtils.roundIfNeeded(10.7, 0.5, false), EPS);
	}

	@Test
	public void sizeOnTheStepStaysAsItIs() {
		assertEquals(300.0, OrderUtils.roundIfNeeded(300, 100d, false), EPS);
	}

	// cash and quantity estimate

	@Test
	public void cashBuysWholeSharesOnly() {
		assertEquals(33.0, OrderUtils.calculateQuantityEstimate(new OrderRulesResponse(), 30d, true, false, 1000), EPS);
	}

	@Test
	public void cashBuysFractionsWhenAllowed() {
		assertEquals(12.5, OrderUtils.calculateQuantityEstimate(new OrderRulesResponse(), 8d, true, true, 100), EPS);
	}

	@Test
	public void quantityTimesPriceIsTheCashAmount() {
		assertEquals(25.0, OrderUtils.calculateQuantityEstimate(new OrderRulesResponse(), 2.5, false, false, 10), EPS);
	}

	@Test
	public void noRulesNoEstimate() {
		assertEquals(Double.MAX_VALUE, OrderUtils.calculateQuantityEstimate(null, 2.5, false, false, 10), 0);
	}

	// price step

	@Test
	public void priceStepFollowsThePriceBand() {
		OrderRulesResponse rules = twoBands();
		assertEquals(0.01, OrderUtils.getPriceIncrement(5d, rules), EPS);
		assertEquals(0.05, OrderUtils.getPriceIncrement(12d, rules), EPS);
	}

	@Test
	public void noPriceTakesTheLowestBand() {
		assertEquals(0.01, OrderUtils.getPriceIncrement(null, twoBands()), EPS);
	}

	@Test
	public void noRulesNoPriceStep() {
		assertEquals(0, OrderUtils.getPriceIncrement(5d, null), 0);
	}

	/** 0.01 from 0 up, 0.05 from 10 up. */
	private static OrderRulesResponse twoBands() {
		OrderRulesResponse rules = new OrderRulesResponse();
		rules.m_lowEdges = new double[2];
		rules.add(0, "0.01", 0);
		rules.add(10, "0.05", 1);
		return rules;
	}
}
