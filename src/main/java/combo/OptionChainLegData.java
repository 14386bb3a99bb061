/*
 * Mutable row for one strike of an option chain, or for a stock leg. The strike is fixed at
 * construction. Every other value is read and written through a pair of methods sharing the
 * field's name: the no-argument form reads and the one-argument form writes. The object is shared
 * with OptionChainSelectedLeg, so changes made through either one are seen by both.
 */
package combo;

import control.Side;

/**
 * Data for a combo leg. All values except the strike can be updated.
 */
public final class OptionChainLegData {
    /**
     * A null strike marks a stock leg, and isStockLeg relies on this alone.
     */
    public final String m_strike;
    /**
     * This stays null until set. OptionChainSelectedLeg sets it to BUY_SIDE when it wraps this row
     * and reports NO_SIDE while it is null.
     */
    public Side m_selectedSide;
    public String m_mktDataAvailability;
    /**
     * OptionChainSelectedLeg.price uses ask for a buy and bid for a sell, and falls back to last
     * when the chosen one is missing.
     */
    public String m_ask;
    public String m_bid;
    public String m_last;
    public String m_change;
    public String m_askSize;
    public String m_bidSize;
    public String m_delta;
    public String m_gamma;
    public String m_theta;
    public String m_vega;
    public String m_timeValue;
    public String m_legConidex;
    /**
     * OptionChainSelectedLeg.multiplier parses this text and throws InvalidDataException when it
     * is empty.
     */
    public String m_legMultiplier;
    /**
     * This is the only numeric value and may be null.
     */
    public Double m_inTheMoney;
    public String strike() { return m_strike; }
    public OptionChainLegData( String strike) { m_strike = strike; }
    @Override
    public String toString() { return "OptionChainLegData[strike=" + m_strike + ", legConidex=" + m_legConidex + ", selectedSide=" + m_selectedSide + "]"; }
    public String ask() {
        return m_ask;
    }

    public void ask(String ask) {
        this.m_ask = ask;
    }

    public String askSize() {
        return m_askSize;
    }

    public void askSize(String askSize) {
        this.m_askSize = askSize;
    }

    public String bid() {
        return m_bid;
    }

    public void bid(String bid) {
        this.m_bid = bid;
    }

    public String bidSize() {
        return m_bidSize;
    }

    public void bidSize(String bidSize) {
        this.m_bidSize = bidSize;
    }

    public String change() {
        return m_change;
    }

    public void change(String change) {
        this.m_change = change;
    }

    public String delta() {
        return m_delta;
    }

    public void delta(String delta) {
        this.m_delta = delta;
    }

    public String gamma() {
        return m_gamma;
    }

    public void gamma(String gamma) {
        this.m_gamma = gamma;
    }

    public Double inTheMoney() {
        return m_inTheMoney;
    }

    public void inTheMoney(Double inTheMoney) {
        this.m_inTheMoney = inTheMoney;
    }

    /**
     * Drives the selected leg's default size (100 for stock, 1 otherwise), its right label and its
     * empty expiry display.
     */
    public boolean isStockLeg() { return m_strike == null; }

    public String last() {
        return m_last;
    }

    public void last(String last) {
        this.m_last = last;
    }

    public String legConidex() {
        return m_legConidex;
    }

    public void legConidex(String legConidex) {
        this.m_legConidex = legConidex;
    }

    public String legMultiplier() {
        return m_legMultiplier;
    }

    public void legMultiplier(String legMultiplier) {
        this.m_legMultiplier = legMultiplier;
    }

    public String mktDataAvailability() {
        return m_mktDataAvailability;
    }

    public void mktDataAvailability(String mktDataAvailability) {
        this.m_mktDataAvailability = mktDataAvailability;
    }

    public Side selectedSide() {
        return m_selectedSide;
    }

    public void selectedSide(Side selectedSide) {
        this.m_selectedSide = selectedSide;
    }

    public String theta() {
        return m_theta;
    }

    public void theta(String theta) {
        this.m_theta = theta;
    }

    public String timeValue() {
        return m_timeValue;
    }

    public void timeValue(String timeValue) {
        this.m_timeValue= timeValue;
    }

    public String vega() {
        return m_vega;
    }

    public void vega(String vega) {
        this.m_vega = vega;
    }
}
