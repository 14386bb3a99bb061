/*
 * Price access by line price type, plus snapshot, chart trader and right-panel controls.
 */
package com.lannelor.shared.chart;

public interface IPriceSelectProvider {
    boolean requestSnapshot();

    void closeRightPanel();

    void showChartTrader(boolean enabled);

    Object getCurrentPrice(ChartTraderLinePriceType type);

    void setPrice(ChartTraderLinePriceType type, double price);
}
