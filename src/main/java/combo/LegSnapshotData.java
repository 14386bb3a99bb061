/*
 * Holds the market snapshot of one combo leg, read once from a tag map. Each field is taken
 * independently from its own tag. Every value is kept as the string from the message except
 * in-the-money, which is a Double. Fields are final, so a new snapshot is needed for fresh data.
 * OptionChainLegData keeps the same set of values in mutable form.
 */
package combo;

import messages.MapIntToString;
import messages.tags.FixTags;

public class LegSnapshotData {
    public final String m_last;
    public final String m_change;
    public final String m_bid;
    public final String m_ask;
    public final String m_delta;
    public final String m_gamma;
    public final String m_theta;
    public final String m_vega;
    public final String m_bidSize;
    public final String m_askSize;
    public final String m_mktDataAvailability;
    /**
     * This is the only non-string field. Its type comes from what IN_THE_MONEY.fromStream returns,
     * and it can be null.
     */
    public final Double m_inTheMoney;
    public final String m_timeValue;

    /**
     * Each tag is read separately, so a missing tag affects only its own field.
     */
    public LegSnapshotData(MapIntToString data) {
        m_last = FixTags.LAST_PRICE.fromStream(data);
        m_change = FixTags.CHANGE_PRICE.fromStream(data);
        m_bid = FixTags.BID_PRICE.fromStream(data);
        m_ask =FixTags.ASK_PRICE.fromStream(data);
        m_delta = FixTags.DELTA_GREEK.fromStream(data);
        m_gamma = FixTags.GAMMA_GREEK.fromStream(data);
        m_theta = FixTags.THETA_GREEK.fromStream(data);
        m_vega = FixTags.VEGA_GREEK.fromStream(data);
        m_bidSize = FixTags.BID_SIZE.fromStream(data);
        m_askSize = FixTags.ASK_SIZE.fromStream(data);
        m_mktDataAvailability = FixTags.MARKET_DATA_AVAILABILITY.fromStream(data);
        m_inTheMoney = FixTags.IN_THE_MONEY.fromStream(data);
        m_timeValue = FixTags.TIME_VALUE_PERCENT.fromStream(data);
    }

    @Override
    public String toString() {
        // Gamma, theta, vega and in-the-money are not included in this text.
        return "LegSnapshotData[" +
                "last=" + m_last +
                ", change=" + m_change +
                ", bid=" + m_bid +
                ", ask=" + m_ask +
                ", delta=" + m_delta +
                " askSize=" + m_askSize +
                ", bidSize=" + m_bidSize +
                "m_mktDataAvailability=" + m_mktDataAvailability +
                ", timeValue=" + m_timeValue +
                ']';
    }

    public String getAsk() {
        return m_ask;
    }

    public String getAskSize() {
        return m_askSize;
    }

    public String getBid() {
        return m_bid;
    }

    public String getBidSize() {
        return m_bidSize;
    }

    public String getChange() {
        return m_change;
    }

    public String getDelta() {
        return m_delta;
    }

    public String getGamma() {
        return m_gamma;
    }

    public String getLast() {
        return m_last;
    }

    public String getTheta() {
        return m_theta;
    }

    public String getTimeValue() {
        return m_timeValue;
    }

    public String getVega() {
        return m_vega;
    }

    public Double inTheMoney() {
        return m_inTheMoney;
    }

    public String mktDataAvailability() {
        return m_mktDataAvailability;
    }
}
