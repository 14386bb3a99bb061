/*
 * Holds the chart settings for one position row: chart capabilities, security type, listing
 * exchange and market-data availability. Each constructor chains down to the four-argument one,
 * which sets the first three fields. Only the Position constructor also fills availability,
 * through the setter after the chained call returns; the other constructors leave it null.
 */
package ui.table;

import chart.CapabilityRecords;

import portfolio.Position;

public class CtExpanderChartParams {
    public final String m_secType;
    public String m_listeningExchange;
    public final CapabilityRecords m_chartCapabilities;
    public String m_mktDataAvailability;

    /**
     * The exchange is left null.
     */
    public CtExpanderChartParams(CapabilityRecords chartCapabilities, String secType) {
        this(chartCapabilities, secType, null);
    }
    
    public CtExpanderChartParams(Position position) {
        this(position.chartCapabilities(), position.secType(), position.listingExchange());
        mktDataAvailability(position.mktDataAvailability());
    }

    public CtExpanderChartParams(CapabilityRecords chartCapabilities, String secType, String listeningExchange) {
        this(chartCapabilities, secType, 0, listeningExchange);
    }

    /**
     * The int y argument is not stored anywhere, and the three-argument constructor always passes
     * 0 for it.
     */
    public CtExpanderChartParams(CapabilityRecords chartCapabilities, String secType, int y, String listeningExchange) {
        m_chartCapabilities = chartCapabilities;
        m_secType = secType;
        m_listeningExchange = listeningExchange;
    }
    
    public CapabilityRecords chartCapabilities() {
        return m_chartCapabilities;
    }

    public String secType() {
        return m_secType;
    }
    
    public String listeningExchange() {
        return m_listeningExchange;
    }

    public String mktDataAvailability() {
        return m_mktDataAvailability;
    }

    /**
     * Besides the public m_listeningExchange field, this is the only value that can change after
     * construction.
     */
    public void mktDataAvailability(String mktDataAvailability) {
        m_mktDataAvailability = mktDataAvailability;
    }
}
