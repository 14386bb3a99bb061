/*
 * Holds one probability entry from a reply group: the raw value as a double, a description, and a
 * percent string that is built on first use.
 */
package chart;

import java.text.NumberFormat;

import messages.MapIntToString;
import messages.tags.FixTags;

import utils.NumberUtils;

public class PriceProbabilityData {
    public final double m_valueRaw;
    public String m_valueFormatted;
    public final String m_description;
    /**
     * A single shared percent format with exactly two fraction digits, so a raw 0.1234 is shown as
     * 12.34 percent in the default locale's style.
     */
    public static final NumberFormat PROBABILITY_FORMAT = NumberFormat.getPercentInstance(NumberUtils.DEFAULT_LOCALE);
    static {
        PROBABILITY_FORMAT.setMaximumFractionDigits(2);
        PROBABILITY_FORMAT.setMinimumFractionDigits(2);
    }

    public String getValue() {
        if (m_valueFormatted == null) {
            m_valueFormatted = PROBABILITY_FORMAT.format(m_valueRaw);
        }
        return m_valueFormatted;
    }

    public PriceProbabilityData(MapIntToString parts) {
        // Double.parseDouble throws NumberFormatException on malformed text, and
        // PriceProbabilityCommand catches it for each group.
        m_valueRaw = Double.parseDouble(FixTags.EST_PRICE_PROB.fromStream(parts));
        m_description = FixTags.EST_PRICE_PROB_TOOLTIP.fromStream(parts);
    }
}
