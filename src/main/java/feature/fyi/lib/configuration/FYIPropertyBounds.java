package feature.fyi.lib.configuration;

import feature.fyi.lib.FYIFacade;

/**
 * bounds for a property. Not all bounds may have step, min or max depending on property...
 */
public class FYIPropertyBounds implements Cloneable {

    /**
     * Reads one double from the split parts; a missing index, an empty string or an unparsable
     * value gives the -32768.0 sentinel.
     */
    public static final double get(String[] parts, int arg) {
        double value = -32768.0;
        if (parts.length > arg) {
            try {
                String s = parts[arg];
                if (!s.isEmpty()) {
                    value = Double.parseDouble(s);
                }
            } catch (NumberFormatException e) {
                FYIFacade.instance().logger().err("fyi property bound error " + e.getMessage());
            }
        }
        return value;
    }

    /**
     * False if any value equals the -32768.0 sentinel used for "not applicable".
     */
    public static boolean allValid(double... values) {
        for (double value : values) {
            if (value == -32768.0) {
                return false;
            }
        }
        return true;
    }

    /**
     * create an instance from an encoded
     * @param encoded string of the form min|max|step, missing values are not applicable
     */
    public static FYIPropertyBounds instance(String encoded) {
        // A '#' prefix keeps the text verbatim with zero numbers.
        if (encoded.startsWith("#")) {
            return new FYIPropertyBounds(0, 0, 0, encoded);
        } else {
            String[] split = encoded.split("\\|");
            double min = get(split, 0);
            // One part means a single value, e.g. "5" gives min=max=5 and step 0; "1|9" gives step
            // as the sentinel, so the two-value bounds are built.
            double max = (split.length == 1) ? min : get(split, 1);
            double step = (split.length == 1) ? 0 : get(split, 2);
            // A missing or bad min or max yields the shared NULL instance.
            return allValid(min, max, step) ? new FYIPropertyBounds(min, max, step) : allValid(min, max) ? new FYIPropertyBounds(min, max) : NULL;
        }
    }

    /**
     * null bounds simply because we don't want to have null pointer hassle...
     */
    public static final FYIPropertyBounds NULL = new FYIPropertyBounds(-32768.0, -32768.0, -32768.0);

    public final double m_max;
    public final double m_min;
    public final double m_step;
    public final String m_encoded;

    /**
     * bounds without a step
     * @param min least value
     * @param max greatest value
     */
    public FYIPropertyBounds(double min, double max) {
        this(min, max, 0d);
    }

    public FYIPropertyBounds(double min, double max, double step, final String encoded) {
        m_min = min;
        m_max = max;
        m_step = step;
        m_encoded = encoded;
    }

    /**
     * bounds with a step
     * @param min least value
     * @param max greatest value
     * @param step step between values
     */
    public FYIPropertyBounds(double min, double max, double step) {
        m_min = min;
        m_max = max;
        m_step = step;
        // Rebuilds the encoding from the numbers, e.g. 1.0|9.0|0.5; if min or max is invalid it is
        // empty.
        m_encoded = allValid(min, max, step) ? m_min + "|" + m_max + "|" + m_step : allValid(min, max) ? m_min + "|" + m_max : "";
    }

    /**
     * returns a new instance with the same values
     */
    @Override
    public FYIPropertyBounds clone() {
        // Keeps the encoded text, so a '#' encoding is copied as it is.
        return new FYIPropertyBounds(m_min, m_max, m_step, m_encoded);
    }

    /**
     * simply check by min and max
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        FYIPropertyBounds other = (FYIPropertyBounds) obj;
        return (m_max != other.m_max || m_min != other.m_min) ? false : true;
    }

    /**
     * the encoded form
     */
    public String encode() {
        return m_encoded;
    }

    /**
     * hash of min and max
     */
    @Override
    public int hashCode() {
        return 31 * Double.hashCode(m_min + 0.0d) + Double.hashCode(m_max + 0.0d);
    }

    /**
     * max
     */
    public double max() {
        return m_max;
    }

    /**
     * min
     */
    public double min() {
        return m_min;
    }

    /**
     * step
     */
    public double step() {
        return m_step;
    }

    @Override
    public String toString() {
        return "FYIPropertyBounds [min=" + m_min + ", max=" + m_max + ", step=" + m_step + ", encoded=" + m_encoded + "]";
    }
}
