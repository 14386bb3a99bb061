/*
 * Defines a closed set of order and position sides, each a constant with a one-letter code, three
 * display labels read from CL when the class loads, and a sorting order. Every constructed Side
 * adds itself to s_allSides, which get(String) scans by display name before falling back to the
 * code switch in get(char). Equality and hashing use only the code, while the isXxx predicates
 * compare identity against the constants, so a Side built outside this class with a known code
 * equals that constant yet fails its predicate.
 */
package control;

import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lang.CL;

import utils.S;

public class Side {
	/**
	 * Must stay declared before the constants: static fields initialise in source order, and each
	 * constructor adds to this list, so moving it lower would hit a null list during class
	 * loading.
	 */
	public static final List s_allSides = new ArrayList();

	/**
	 * Returned for empty or unknown input; Integer.MAX_VALUE as its sorting order places it after
	 * every real side when sorting by that order.
	 */
	public static final Side NO_SIDE = new Side('?', "", Integer.MAX_VALUE);

	/**
	 * The five-argument form gives separate name, trade action and short trade action labels; the
	 * three-argument form copies one caption into all three.
	 */
	public static final Side BUY_SIDE = new Side('B', CL.get(CL.BUY),CL.get(CL.BOUGHT), CL.get(CL.BOT), 1);
	public static final Side SELL_SIDE = new Side( 'S', CL.get(CL.SELL), CL.get(CL.SOLD), CL.get(CL.SLD), 2);
	public static final Side EXERCISE_SIDE = new Side( 'E', CL.get(CL.EXERCISE), CL.get(CL.EXERCISED), CL.get(CL.EXERCISE), 3);
	public static final Side LAPSE_SIDE = new Side( 'L', CL.get(CL.LAPSE), 4);
	public static final Side ASSIGNED_SIDE = new Side( 'A', CL.get(CL.ASSIGNED), CL.get(CL.ASSIGNED), CL.get(CL.ASSIGNED), 5);
	public static final Side EXPIRED_SIDE = new Side( 'X', CL.get(CL.EXPIRED), CL.get(CL.EXPIRED), CL.get(CL.EXPIRED), 6);
	public static final Side AUTOEXERCISE_SIDE = new Side( 'U', CL.get(CL.AUTOEXERCISE), 7);
	public static final Side INVEST_SIDE = new Side( 'I', CL.get(CL.INVEST), 8);
	public static final Side DIVEST_SIDE = new Side( 'D', CL.get(CL.DIVEST), 9);
	public static final Side REBALANCE_SIDE = new Side( 'R', CL.get(CL.REBALANCE_SHORT), 10);
	public static final Side INTENT_TO_DELIVER_SIDE = new Side( 'V', CL.get(CL.INTENT_TO_DELIVER), 11);
	public static final Side INTENT_TO_RECEIVE_SIDE = new Side( 'C', CL.get(CL.INTENT_TO_RECEIVE), 12);
	public static final Side REQUEST_TO_DELIVER_SIDE = new Side( 'T', CL.get(CL.REQUEST_TO_DELIVER), 13);
	public static final Side EXCHANGE_SIDE = new Side( 'F', CL.get(CL.EXCHANGE_POSITION), CL.get(CL.EXCHANGED), CL.get(CL.EXCHANGE_POSITION), 14);

	public final char m_code;
	public final String m_name;
	public final String m_tradeActionName;
	public final String m_tradeActionNameShort;
	public final int m_sortingOrder;

	public Side(char code, String caption, int orderInList) {
		this( code, caption, caption, caption, orderInList);
	}

	public Side(char code, String name, String tradeActionName, String tradeActionNameShort, int orderInList) {
		m_code = code;
		m_name = name;
		m_tradeActionName = tradeActionName;
		m_tradeActionNameShort = tradeActionNameShort;
		// Registration happens for any instance, including ones created by other code through this
		// public constructor, so those also become reachable by name in get(String).
		s_allSides.add(this);
		m_sortingOrder = orderInList;
	}

	/**
	 * Only buy and sell have an opposite; every other side, NO_SIDE included, logs a warning and
	 * yields null, so callers must check.
	 */
	public Side getOppositeSide() {
		if (isBuySide()) {
			return SELL_SIDE;
		} else if (isSellSide()) {
			return BUY_SIDE;
		} else {
			S.warning("invalid side=" + this + " to getOppositeSide");
			return null;
		}
	}

	/**
	 * Exact name match wins; otherwise the first character is treated as a code. Example: "S"
	 * matches no name, so get('S') returns SELL_SIDE; any string whose first letter is not a known
	 * code ends as NO_SIDE.
	 */
	public static Side get(String name) {
		if ( BaseUtils.isNull( name)) {
			return NO_SIDE;
		}

		for (Iterator iterator = s_allSides.iterator(); iterator.hasNext();) {
			Side side = (Side) iterator.next();
			if (BaseUtils.equals(side.name(), name)) {
				return side;
			}
		}

		return get(name.charAt(0));
	}

	/**
	 * Compares class and code only, ignoring names and sorting order.
	 */
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final Side side = (Side) o;

		if (m_code != side.code()) return false;

		return true;
	}

	/**
	 * Hashes the code, as equals compares the code, so two sides with one code but different
	 * names hash alike.
	 */
	@Override
	public int hashCode() {
		return m_code;
	}

	/**
	 * False for both null and NO_SIDE, so callers need not test each separately.
	 */
	public static boolean defined(Side delegate) {
		return delegate != null && delegate != NO_SIDE;
	}

	/**
	 * Codes not listed here, '?' included, map to NO_SIDE rather than null.
	 */
	public static Side get(char code) {
		switch (code) {
			case 'B':
				return BUY_SIDE;
			case 'S':
				return SELL_SIDE;
			case 'E':
				return EXERCISE_SIDE;
			case 'L':
				return LAPSE_SIDE;
			case 'X':
				return EXPIRED_SIDE;
			case 'A':
				return ASSIGNED_SIDE;
			case 'U':
				return AUTOEXERCISE_SIDE;
			case 'I':
				return INVEST_SIDE;
			case 'D':
				return DIVEST_SIDE;
			case 'R':
				return REBALANCE_SIDE;
			case 'V':
				return INTENT_TO_DELIVER_SIDE;
			case 'C':
				return INTENT_TO_RECEIVE_SIDE;
			case 'T':
				return REQUEST_TO_DELIVER_SIDE;
			case 'F':
				return EXCHANGE_SIDE;
			default:
				return NO_SIDE;
		}
	}

	public char code() {
		return m_code;
	}

	public boolean isBuySide() {
		return this == BUY_SIDE;
	}

	/**
	 * Counts automatic exercise along with exercise and lapse, but not assigned or expired.
	 */
	public boolean isExerciseOrLapse() {
		return this == EXERCISE_SIDE || this == LAPSE_SIDE || this == AUTOEXERCISE_SIDE;
	}

	public boolean isInvestmentSide() {
		return this == INVEST_SIDE   || this == DIVEST_SIDE || this == REBALANCE_SIDE;
	}

	public boolean isPhysicalDelivery() {
		return this == Side.INTENT_TO_DELIVER_SIDE || this == Side.INTENT_TO_RECEIVE_SIDE || this == Side.REQUEST_TO_DELIVER_SIDE;
	}

	public boolean isSellSide() {
		return this == SELL_SIDE;
	}

	public String name() {
		return m_name;
	}

	public int sortingOrder() {
		return m_sortingOrder;
	}

	public String toString() {
		return m_name;
	}

	public String tradeActionName() {
		return m_tradeActionName;
	}

	public String tradeActionNameShort() {
		return m_tradeActionNameShort;
	}
}
