/*
 * Turns scaled long prices into display strings. Values are stored multiplied by factor, so every
 * formatter first divides by it. The K, M, B and T formats then truncate to whole thousands,
 * millions, billions or trillions, while the 2, 3 and 4 formats show that many decimal places.
 * createPriceFormat and createPriceFormatPrecise choose a formatter from the size of a reference
 * value, and a supplied PriceRule wins below the abbreviation thresholds. strValue uses the
 * precise choice and places the sign according to text direction.
 */
package chart;

import com.lannelor.shared.util.BaseUIUtil;

import control.PriceRule;

public abstract class PriceFormatFactory {
    public static final IPriceFormat PRICE_FORMAT_4 = new IPriceFormat() {
        @Override
        public String format(long val, long factor) {
            return format4(val, factor);
        }
    };
    public static final IPriceFormat PRICE_FORMAT_3 = new IPriceFormat() {
        @Override
        public String format(long val, long factor) {
            return format3(val, factor);
        }
    };
    public static final IPriceFormat PRICE_FORMAT_2 = new IPriceFormat() {
        @Override
        public String format(long val, long factor) {
            return format2(val, factor);
        }
    };
    public static final IPriceFormat PRICE_FORMAT_0 = new IPriceFormat() {
        @Override
        public String format(long val, long factor) {
            return format0(val, factor);
        }
    };
    public static final IPriceFormat PRICE_FORMAT_K = new IPriceFormat() {
        @Override
        public String format(long val, long factor) {
            return formatK(val, factor);
        }
    };
    public static final IPriceFormat PRICE_FORMAT_M = new IPriceFormat() {
        @Override
        public String format(long val, long factor) {
            return formatM(val, factor);
        }
    };
    public static final IPriceFormat PRICE_FORMAT_B = new IPriceFormat() {
        @Override
        public String format(long val, long factor) {
            return formatB(val, factor);
        }
    };
    public static final IPriceFormat PRICE_FORMAT_T = new IPriceFormat() {
        @Override
        public String format(long val, long factor) {
            return formatT(val, factor);
        }
    };

    /**
     * Integer division truncates toward zero, so val 2,500,000,000,000 with factor 1 gives "2T",
     * and anything under a trillion gives "0T".
     */
    public static String formatT(long val, long factor) {
        return String.valueOf((val / factor) / 1000000000000L) + "T";
    }

    public static String formatB(long val, long factor) {
        return String.valueOf((val / factor) / 1000000000L) + "B";
    }

    public static String formatM(long val, long factor) {
        return String.valueOf((val / factor) / 1000000L) + "M";
    }

    public static String formatK(long val, long factor) {
        return String.valueOf((val / factor) / 1000L) + "K";
    }

    /**
     * Drops any fraction, so 12345 with factor 100 gives "123".
     */
    public static String format0(long val, long factor) {
        return Long.toString(val / factor);
    }

    public static String format2(long val, long factor) {
        return format(2, 100, val, factor);
    }

    public static String format3(long val, long factor) {
        return format(3, 1000, val, factor);
    }

    public static String format4(long val, long factor) {
        return format(4, 10000, val, factor);
    }

    /**
     * Writes the sign from val, then the whole part and a fraction padded with zeros to prec
     * digits, both taken from the absolute value. The fraction is computed in float and truncated,
     * not rounded, so large values can lose digits. Example: val 625, factor 10000, prec 4 gives
     * whole 0 and mantissa "625", padded to "0625", for "0.0625".
     */
    public static String format(int prec, int precMult, long val,long factor) {
        long natural = Math.abs(val);
        StringBuilder result = new StringBuilder();
        if (val < 0) {
            result.append('-');
        }
        result.append(natural / factor);
        result.append('.');
        String mantissa = Long.toString(((long)(((float) natural / factor) * precMult)) % precMult);
        for (int i = 0; i < prec - mantissa.length(); i++)
            result.append('0');
        result.append(mantissa);
        return result.toString();
    }

    /**
     * Formats the magnitude and adds the minus sign itself, after the number in right-to-left
     * layouts and before it otherwise. The formatter is chosen from this value alone. Example:
     * -1500 with factor 100 and no rule gives 15.0, below 1000, so PRICE_FORMAT_2 produces "15.00"
     * and the result is "-15.00".
     */
    public static String strValue(long vl, long factor, PriceRule priceRule) {
        if (vl < 0) {
            vl = Math.abs(vl);
            if (BaseUIUtil.isInRtl()) {
                return new StringBuilder().append(createPriceFormatPrecise(vl, factor, priceRule).format(vl, factor)).append("-").toString();
            }
            return new StringBuilder().append("-").append(createPriceFormatPrecise(vl, factor, priceRule).format(vl, factor)).toString();
        }
        return createPriceFormatPrecise(vl, factor, priceRule).format(vl, factor);
    }

    /**
     * Chooses by maxValue/factor: T above 10^12, B from 10^9 (so exactly 10^12 still gives B), M
     * from 10^6 and K from 1000. Below that a supplied rule wins. Otherwise it uses 4 decimals for
     * 0.01 or less when factor is at least 10000, 3 decimals for 0.1 or less with factor at least
     * 1000, 2 decimals up to 1, and whole numbers above 1. Example: 25000 with factor 10 is 2500,
     * so K.
     */
    public static IPriceFormat createPriceFormat(long maxValue, long factor, PriceRule priceRule) {
        double val = ((double) maxValue) / factor;
        if (val > (1000d * 1000 * 1000 * 1000)) return PRICE_FORMAT_T;
        if (val >= (1000d * 1000 * 1000)) return PRICE_FORMAT_B;
        if (val >= (1000d * 1000)) return PRICE_FORMAT_M;
        if (val >= 1000d) return PRICE_FORMAT_K;
        if(priceRule != null) return priceRule;
        if (val <= 0.01 && factor >= 10000) return PRICE_FORMAT_4;
        else if (val <= 0.1 && factor >= 1000) return PRICE_FORMAT_3;
        else if (val <= 1) return PRICE_FORMAT_2;
        return PRICE_FORMAT_0;
    }
    /**
     * The cutoffs are higher than in createPriceFormat, so numbers keep more digits before being
     * abbreviated: T above 10^13, B above 10^10, M above 10^7 and K above 10^5. Below that the
     * rule comes first, then 3 decimals under 100 when factor is at least 1000, 2 decimals under
     * 1000, and whole numbers otherwise. Example: 50000 with factor 1 uses PRICE_FORMAT_0.
     */
    public static IPriceFormat createPriceFormatPrecise(long maxValue, long factor, PriceRule priceRule) {
        double val = ((double) maxValue) / factor;
        if (val > 10000000d * 1000000) return PRICE_FORMAT_T;
        if (val > 10000d * 1000000) return PRICE_FORMAT_B;
        if (val > 10 * 1000000) return PRICE_FORMAT_M;
        if (val > 100 * 1000) return PRICE_FORMAT_K;
        if (priceRule != null) return priceRule;
        if (val < 100 && factor >= 1000) return PRICE_FORMAT_3;
        if (val < 1000) return PRICE_FORMAT_2;
        return PRICE_FORMAT_0;
    }
}
