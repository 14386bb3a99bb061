package com.lannelor.shared.activity.orders;

import com.connection.util.BaseUtils;

import control.Side;

import orders.OrderTypeToken;

/**
 * How a crypto order is sized: a market buy is entered as a cash amount, every other order as a
 * quantity, with the amount row hidden.
 */
public class CryptoDisplayRule {

    public enum ControlState { EDITABLE, HIDDEN }

    public static final CryptoDisplayRule AMOUNT = new CryptoDisplayRule(true, ControlState.EDITABLE);
    public static final CryptoDisplayRule QUANTITY = new CryptoDisplayRule(false, ControlState.HIDDEN);

    public final boolean m_amountMode;
    public final ControlState m_amountState;

    public CryptoDisplayRule(boolean amountMode, ControlState amountState) {
        m_amountMode = amountMode;
        m_amountState = amountState;
    }

    public static CryptoDisplayRule getByOrderTypeAndSide(OrderTypeToken orderType, char side) {
        return BaseUtils.equals(OrderTypeToken.MARKET, orderType) && Side.get(side).isBuySide() ? AMOUNT : QUANTITY;
    }

    /**
     * A missing state (no rule) hides nothing.
     */
    public static boolean isHidden(ControlState state) {
        return state == ControlState.HIDDEN;
    }

    public boolean isAmountMode() {
        return m_amountMode;
    }

    public ControlState getAmountState() {
        return m_amountState;
    }
}
