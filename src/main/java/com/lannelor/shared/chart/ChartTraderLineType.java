package com.lannelor.shared.chart;

import android.graphics.Color;

import control.Side;

/**
 * Kind of a chart trader line: decides its colours and when its price box is painted.
 */
public enum ChartTraderLineType {
    /** Price of the order being entered. */
    price,
    /** Working order. */
    order,
    /** Several orders at nearly the same price drawn as one line. */
    orders_group,
    /** Profit taker or stop loss of the exit strategy. */
    attach_order,
    /** Average price of the position the exit strategy is for. */
    position,
    /** Price alert. */
    alert,
    /** Line created on the client, not saved yet. */
    new_line;

    public int getBgColor(ChartLookAndFeel lookAndFeel, ChartTraderLine line) {
        switch (this) {
            case orders_group:
                return lookAndFeel.ordersGroupColor();
            case attach_order:
                return line.priceType() == ChartTraderLinePriceType.limit ? lookAndFeel.profitTaker() : lookAndFeel.stopLoss();
            case alert:
                return lookAndFeel.alertColor();
            case new_line:
                return lookAndFeel.newLineBgColor();
            default:
                return sideColor(lookAndFeel, line.side(), lookAndFeel.noSideLineBgColor());
        }
    }

    public int getFgColor(ChartLookAndFeel lookAndFeel, ChartTraderLine line) {
        if (this == new_line) {
            return lookAndFeel.newLineFgColor();
        }
        boolean bySide = this == price || this == order || this == position;
        return bySide && !Side.defined(line.side()) ? lookAndFeel.noSideLineFgColor() : Color.WHITE;
    }

    /**
     * The price box of a group is never painted (its lines have different prices); orders and alerts show it
     * only while highlighted, the lines being edited always.
     */
    public boolean paintPrice(boolean highlighted) {
        switch (this) {
            case orders_group:
                return false;
            case order:
            case alert:
                return highlighted;
            default:
                return true;
        }
    }

    private static int sideColor(ChartLookAndFeel lookAndFeel, Side side, int noSideColor) {
        if (side == Side.BUY_SIDE) {
            return lookAndFeel.buyColor();
        }
        if (side == Side.SELL_SIDE) {
            return lookAndFeel.sellColor();
        }
        return noSideColor;
    }
}
