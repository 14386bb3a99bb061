/*
 * Holds the chart parameters of a PDF reply, read from the tag map, and lets later partial replies
 * be layered onto an existing one. The constructor parses every field, and merge overwrites only
 * the fields a newer reply actually carries. The copy constructor parses the original map again
 * and then pulls in the current state. resetChartAndCustomData clears the probabilities and custom
 * inputs, so they start empty until a later reply fills them.
 */
package pdf;

import messages.MapIntToString;
import messages.tags.FixTags;

public class PdfChartReply extends PdfBaseReply{
    /**
     * Kept so the copy constructor can parse the same map again.
     */
    public final MapIntToString m_idMap;
    public Double m_strikeWidth;
    public Double m_forwardPrice;
    public Double m_volatility;
    public Double m_volIncrement;
    public Double m_forwardPriceIncrement;
    public String m_probabilities;
    public Integer m_multiplier;
    public Double m_cumulativeProbabilityStart;
    public Double m_customVolatility;
    public Double m_customForwardPrice;

    public PdfChartReply(MapIntToString map) {
        super(map);
        m_idMap = map;

        m_strikeWidth = FixTags.PDF_STRIKE_WIDTH.fromStream(map);
        m_forwardPrice = FixTags.PDF_FORWARD_PRICE.fromStream(map);
        m_volatility = FixTags.PDF_VOLATILITY.fromStream(map);
        m_volIncrement = FixTags.PDF_VOL_INCREMENT.fromStream(map);
        m_forwardPriceIncrement = FixTags.PDF_FORWARD_PRICE_INCREMENT.fromStream(map);
        m_probabilities = FixTags.PDF_PROBABILITIES.fromStream(map);
        m_multiplier = FixTags.PDF_MULTIPLIER.fromStream(map);
        m_cumulativeProbabilityStart = FixTags.PDF_CUMULATIVE_PROBABILITY_START.fromStream(map);
        m_customVolatility = FixTags.PDF_CUSTOM_VOLATILITY.fromStream(map);
        m_customForwardPrice = FixTags.PDF_CUSTOM_FORWARD_PRICE.fromStream(map);
    }

    /**
     * Parses the original map again, then merges the existing reply's non-null values. The three
     * fields assigned afterwards are copied even when null, so a reset on the existing reply
     * carries over instead of being refilled from the map.
     */
    public PdfChartReply(PdfChartReply existing) {
        this(existing.m_idMap);
        merge(existing);
        m_customVolatility = existing.m_customVolatility;
        m_customForwardPrice = existing.m_customForwardPrice;
        m_probabilities = existing.m_probabilities;
    }

    /**
     * A null in the incoming reply means the value was not sent, so the current value stays.
     * Example: if this holds volatility 0.25 and the reply carries none, 0.25 is kept; a reply
     * with 0.30 replaces it.
     */
    public void merge(PdfChartReply reply) {
        m_strikeWidth = reply.strikeWidth() == null ? m_strikeWidth : reply.strikeWidth();
        m_forwardPrice = reply.forwardPrice() == null ? m_forwardPrice : reply.forwardPrice();
        m_volatility = reply.volatility() == null ? m_volatility : reply.volatility();
        m_volIncrement = reply.volIncrement() == null ? m_volIncrement : reply.volIncrement();
        m_forwardPriceIncrement = reply.forwardPriceIncrement() == null ? m_forwardPriceIncrement : reply
                .forwardPriceIncrement();
        m_probabilities = reply.probabilities() == null ? m_probabilities : reply.probabilities();
        m_multiplier = reply.multiplier() == null ? m_multiplier : reply.multiplier();
        m_cumulativeProbabilityStart = reply.cumulativeProbabilityStart() == null ? m_cumulativeProbabilityStart : reply
                .cumulativeProbabilityStart();
        m_customVolatility = reply.customVolatility() == null ? m_customVolatility : reply
                .customVolatility();
        m_customForwardPrice = reply.customForwardPrice() == null ? m_customForwardPrice : reply
                .customForwardPrice();
    }

    public Double cumulativeProbabilityStart() {
        return m_cumulativeProbabilityStart;
    }

    public Double customForwardPrice() {
        return m_customForwardPrice;
    }

    public Double customVolatility() {
        return m_customVolatility;
    }

    public Double forwardPrice() {
        return m_forwardPrice;
    }

    

    public Double forwardPriceIncrement() {
        return m_forwardPriceIncrement;
    }

    public Integer multiplier() {
        return m_multiplier;
    }

    public String probabilities() {
        return m_probabilities;
    }

    /**
     * Only the two custom inputs and the probabilities string become null; the other chart
     * parameters stay as they are.
     */
    public void resetChartAndCustomData(){
        m_customVolatility = null;
        m_customForwardPrice = null;
        m_probabilities = null;
    }

    public Double strikeWidth() {
        return m_strikeWidth;
    }

    public Double volIncrement() {
        return m_volIncrement;
    }

    public Double volatility() {
        return m_volatility;
    }

}
