package com.lannelor.activity.combo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.orders.OrderEditActivity;
import com.lannelor.activity.orders.PostTradeExperienceActivity;
import com.lannelor.handydsa.R;

import combo.BuildComboByLegMessage;
import combo.ComboProcessor;
import combo.LegContractDescription;
import combo.LegContractsReply;

import contract.Right;

import control.Control;

import java.util.Arrays;
import java.util.Locale;

import mktdata.MktDataField;
import mktdata.UDataFlagMask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import utils.ArrayList;

/**
 * The option chain of NRTH, asked of the stand-in trading server in the chain screen's three steps
 * (OptionChainSubscriptionLogic's initial, strikes and leg details requests, read by ComboCommand): three expiries,
 * the strikes of the first around NRTH's 42.10, and the calls of the strikes asked for, each a contract with its
 * leg conidex and a quote priced from NRTH. The screen, opened as contract details open it, shows these legs in the
 * web-app columns of its OPTION_CHAIN layout (the login's column descriptors): the strikes, each level with its calls'
 * prices. Its rows are measured as on a device (native graphics). Two of its calls tapped make a combo, which the
 * strategy builder orders in order entry, and the stand-in fills from its legs' prices: a debit, and (on the chain
 * opened again) a credit, whose limit is negative. With two legs chosen, the screen made again from its saved state
 * (as on rotation) still reads Strategy on the button that opens the strategy builder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionChainActivityTest {

	@Test
	public void chainOfNrth() throws Exception {
		AppStart.runLoggedIn(3_600_000, () -> { // prices stay put: the at-the-money strike follows NRTH's price
			chain();
			comboOrder(onScreen(), "40", "45");
			comboOrder(onScreen(), "45", "40");
			strategyKeptOnRecreate();
		});
	}

	/** Two legs chosen and the screen made again from its saved state (as on rotation): its button still reads Strategy */
	private static void strategyKeptOnRecreate() throws Exception {
		ActivityController<OptionChainActivity> screen = Robolectric.buildActivity(OptionChainActivity.class,
				OptionChainActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), "710001@SMART", "NRTH",
				"STK", "OPT", false, Integer.MIN_VALUE, true, true)).setup().visible();
		ViewGroup strikes = screen.get().findViewById(R.id.middle_list), calls = screen.get().findViewById(R.id.left_list);
		AppStart.waitUntil(() -> row(strikes, "40", -1) != null && row(strikes, "45", -1) != null
				&& priced(calls, row(strikes, "40", -1)) && priced(calls, row(strikes, "45", -1)), "the 40 and 45 calls' prices");
		tap(cell(calls, row(strikes, "40", -1), 1));
		tap(cell(calls, row(strikes, "45", -1), 0));
		AppStart.waitUntil(() -> "Strategy".equals(text(screen.get().findViewById(R.id.order_strategy_button))), "strategy button");
		screen.recreate();
		TextView strategy = screen.get().findViewById(R.id.order_strategy_button);
		AppStart.waitUntil(strategy::isShown, "strategy button of the recreated screen");
		assertEquals("Strategy", strategy.getText().toString());
	}

	private static void chain() throws Exception {
		UDataFlagMask last = UDataFlagMask.createFromBits(Arrays.asList(MktDataField.LAST_PRICE));
		Object[] reply = new Object[6];
		request(BuildComboByLegMessage.createInitialRequest("710001", "NRTH", "OPT", last, null, null, null, null), new Answer(reply) {
			@Override public void onInitialResponse(String conidex, String months, String underlyingIds, String optExpirationType,
					String regularExpiry, String exchange, String optTimePeriods, String fopUnderlying) {
				answer(conidex, months, regularExpiry);
			}
		});
		String comboKey = (String) reply[0], expiry = (String) reply[2];
		assertEquals(3, ((String) reply[1]).split(";").length);
		assertEquals(((String) reply[1]).split(";")[0], expiry);

		request(BuildComboByLegMessage.createStrikesRequest(comboKey, "NRTH", "OPT", expiry, last, null, null, null), new Answer(reply) {
			@Override public void onStrikesResponse(String conidex, String months, String right, String callStrikes, String putStrikes,
					String atmStrike, String secType, String tradingClass) {
				answer(callStrikes, atmStrike);
			}
		});
		assertTrue((String) reply[0], ((String) reply[0]).contains("40;42.5;45"));
		assertEquals("42.5", reply[1]);

		ArrayList strikes = new ArrayList();
		strikes.add("40-45");
		request(BuildComboByLegMessage.createLegDetailsRequest(comboKey, "NRTH", "OPT", last, null, expiry, Right.CALL, strikes),
				new Answer(reply) {
			@Override public void onLegDetailsResponse(String conidex, String months, String strike, String right, LegContractsReply legs) {
				answer(legs);
			}
		});
		ArrayList legs = ((LegContractsReply) reply[0]).contracts();
		assertEquals(3, legs.size());
		LegContractDescription atTheMoney = (LegContractDescription) legs.get(1);
		assertEquals("42.5", atTheMoney.getStrike());
		assertTrue(atTheMoney.getLegConidex(), atTheMoney.getLegConidex().endsWith("@CBOE"));
		double bid = Double.parseDouble(atTheMoney.getSnapshotData().getBid());
		double ask = Double.parseDouble(atTheMoney.getSnapshotData().getAsk());
		assertTrue(bid + " " + ask, bid > 0 && bid < ask && ask < 5);
	}

	/** The screen, as contract details open it: its rows of strikes, each level with its calls' prices */
	private static OptionChainActivity onScreen() throws Exception {
		Intent intent = OptionChainActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), "710001@SMART", "NRTH",
				"STK", "OPT", false, Integer.MIN_VALUE, true, true);
		OptionChainActivity activity = Robolectric.buildActivity(OptionChainActivity.class, intent).setup().visible().get();
		ViewGroup strikes = activity.findViewById(R.id.middle_list), calls = activity.findViewById(R.id.left_list);
		AppStart.waitUntil(() -> row(strikes, "40", -1) != null && row(strikes, "45", -1) != null, "strikes around NRTH's price");
		View strike = row(strikes, "42.5", -1);
		assertTrue("strike column's width " + strike.getWidth(), strike.getWidth() > new TextView(activity).getPaint().measureText("42.5"));
		int atTheMoney = y(strike);
		AppStart.waitUntil(() -> row(calls, null, atTheMoney) != null && !text(row(calls, null, atTheMoney)).isEmpty(),
				"the at-the-money call's price");
		double bid = Double.parseDouble(text(row(calls, null, atTheMoney)));
		assertTrue(String.valueOf(bid), bid > 0 && bid < 5);
		return activity;
	}

	/**
	 * Two legs tapped on the chain, one call at its ask (bought) and the other at its bid (sold), make a strategy;
	 * the strategy builder's order button opens order entry on the combo, which bought at a limit a dollar above its
	 * price fills: the post-trade screen shows it filled at that limit (below zero for a credit: the 45 bought, the 40 sold).
	 */
	private static void comboOrder(OptionChainActivity activity, String bought, String sold) throws Exception {
		ViewGroup strikes = activity.findViewById(R.id.middle_list), calls = activity.findViewById(R.id.left_list);
		AppStart.waitUntil(() -> priced(calls, row(strikes, "40", -1)) && priced(calls, row(strikes, "45", -1)), "the 40 and 45 calls' prices");
		tap(cell(calls, row(strikes, bought, -1), 1));
		tap(cell(calls, row(strikes, sold, -1), 0));
		TextView strategy = activity.findViewById(R.id.order_strategy_button);
		AppStart.waitUntil(() -> strategy.isShown() && "Strategy".equals(strategy.getText().toString()), "strategy button");
		strategy.performClick();
		View order = activity.findViewById(R.id.order_leg_button);
		AppStart.waitUntil(() -> order.isShown() && order.isEnabled(), "order button of the two legs");
		order.performClick();
		OrderEditActivity entry = Robolectric.buildActivity(OrderEditActivity.class, AppStart.nextStarted(activity)).setup().visible().get();
		AppStart.waitUntil(() -> entry.getFragmentSubscription().orderRules() != null, "the combo's order rules");
		EditText quantity = entry.findViewById(R.id.QtyEditor), limit = entry.findViewById(R.id.LmtPriceEditor);
		quantity.requestFocus();
		quantity.setText("1");
		limit.requestFocus();
		String price = String.format(Locale.US, "%.2f", Double.parseDouble(limit.getText().toString()) + 1);
		assertEquals(price, Double.parseDouble(bought) > Double.parseDouble(sold), price.startsWith("-"));
		limit.setText(price);
		quantity.requestFocus();
		AppStart.swipe(entry.findViewById(R.id.SliderTransmit));
		Activity post = Robolectric.buildActivity(PostTradeExperienceActivity.class, AppStart.nextStarted(entry)).setup().visible().get();
		AppStart.waitUntil(() -> AppStart.shows(post.getWindow().getDecorView(), "Order has status Filled"), "the combo order filled");
		assertTrue(AppStart.shows(post.getWindow().getDecorView(), "1/1"));
		assertTrue(AppStart.shows(post.getWindow().getDecorView(), "LIMIT " + price));
	}

	/** The cell of a list's row at the strike's row (a call row's: bid, ask, last) */
	private static View cell(ViewGroup list, View strike, int column) {
		return ((ViewGroup) row(list, null, y(strike))).getChildAt(column);
	}

	/** Whether the list's row at the strike's row shows a price */
	private static boolean priced(ViewGroup list, View strike) {
		View row = row(list, null, y(strike));
		return row != null && !text(row).isEmpty();
	}

	/** Touches the view, as a user taps it */
	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** The list's row that shows the text first, or (for a null text) that stands at the y on screen */
	private static View row(ViewGroup list, String text, int y) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (text != null ? text.equals(text(row)) : y(row) == y) return row;
		}
		return null;
	}

	private static int y(View view) {
		int[] xy = new int[2];
		view.getLocationOnScreen(xy);
		return xy[1];
	}

	/** The first text under the view (a call row's: its bid) */
	private static String text(View view) {
		if (view instanceof TextView) return ((TextView) view).getText().toString();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = text(((ViewGroup) view).getChildAt(i));
			if (text != null) return text;
		}
		return null;
	}

	private static void request(BuildComboByLegMessage message, Answer answer) throws InterruptedException {
		answer.m_reply[5] = null;
		Control.instance().requestCombo(message, answer);
		AppStart.waitUntil(() -> answer.m_reply[5] != null, "answer to " + message);
		assertFalse(String.valueOf(answer.m_reply[0]), String.valueOf(answer.m_reply[0]).startsWith("failed "));
	}

	/** Keeps the values of the answer a step waits for; a failure fails the test */
	private abstract static class Answer extends ComboProcessor {
		final Object[] m_reply;

		Answer(Object[] reply) {
			m_reply = reply;
		}

		/** The first answer only: the leg details are followed by their greeks */
		void answer(Object... values) {
			if (m_reply[5] == null) {
				System.arraycopy(values, 0, m_reply, 0, values.length);
				m_reply[5] = "answered";
			}
		}

		@Override public void fail(String msg, int errorCode) {
			answer("failed " + errorCode + ": " + msg);
		}
	}
}
