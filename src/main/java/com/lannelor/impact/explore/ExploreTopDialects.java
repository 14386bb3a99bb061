/*
 * Lists the explore data sets that can be requested. Each one pairs a short code, kept as the
 * message subtype, with the action name that ExploreJSONCommand puts in its payload.
 */
package com.lannelor.impact.explore;

public enum ExploreTopDialects {
    TOP_MARKET_MOVERS("M", "get_top_market_movers"),
    IPOS("I","get_ipos"),
    TOP_ESG("E","get_top_esg"),
    SCANNER_FILTERS_STOCKS("SEM","get_stock_scanner_meta"),
    SCANNER_INSTRUMENTS_STOCKS("unspecified","stock_scanner_query"),
    MOST_ACTIVE_OPTIONS("O","get_top_us_options"),
    TOP_TRADE_VOLUME("V","get_top_trade_volume")
    ;

    private final String m_messageSubType;
    private final String m_actionName;

    ExploreTopDialects(String code, String actionName) {
        m_messageSubType = code;
        m_actionName = actionName;
    }

    public String actionName() { return m_actionName; }
    /**
     * Returns the code given first in each constant's declaration.
     */
    public String codeName() { return m_messageSubType; }
}
