package com.lannelor.activity.combo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lannelor.activity.launcher.AppStart;

import combo.BuildComboByLegMessage;
import combo.ComboProcessor;
import combo.LegContractDescription;
import combo.LegContractsReply;

import contract.Right;

import control.Control;

import java.util.Arrays;

import mktdata.MktDataField;
import mktdata.UDataFlagMask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import utils.ArrayList;

/**
 * The option chain of NRTH, asked of the stand-in trading server in the chain screen's three steps
 * (OptionChainSubscriptionLogic's initial, strikes and leg details requests, read by ComboCommand): three expiries,
 * the strikes of the first around NRTH's 42.10, and the calls of the strikes asked for, each a contract with its
 * leg conidex and a quote priced from NRTH. (The screen's rows show these legs in the web-app columns of its
 * OPTION_CHAIN layout, which come with the login's column descriptors.)
 */
@RunWith(RobolectricTestRunner.class)
public class OptionChainActivityTest {

	@Test
	public void chainOfNrth() throws Exception {
		AppStart.runLoggedIn(1000, OptionChainActivityTest::chain);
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
