/*
 * Number formatting and parsing helpers built on DecimalFormat instances that use English symbols.
 * Formatters with fixed fraction digits are created once in the static block. The format methods
 * print small values plainly and large ones with K, M or B suffixes, and formatInt does the
 * one-decimal rounding. The parse methods return null or Long.MAX_VALUE instead of throwing, and
 * stringToDouble also accepts suffixes, percent signs and fractional prices through PriceRule.
 */
package utils;

import com.connection.util.BaseUtils;

import control.Price;
import control.PriceRule;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public abstract class NumberUtils {

    /**
     * Not final: changing it affects only formats created afterwards, because the static
     * formatters captured its value at class load.
     */
    public static Locale DEFAULT_LOCALE = Locale.ENGLISH;

    public static final NumberFormat CASH_BALANCE_FORMATTER;
    public static final NumberFormat SIMPLE_BALANCE_FORMATTER;
    public static final NumberFormat EXCHANGE_FORMATTER;
    public static final NumberFormat BIG_DECIMAL;

    static {
        // At most 2 fraction digits and at least one integer digit, e.g. 0.456 formats as "0.46".
        CASH_BALANCE_FORMATTER = getDefaultDecimalFormat();
        CASH_BALANCE_FORMATTER.setMaximumFractionDigits( 2);
        CASH_BALANCE_FORMATTER.setMinimumIntegerDigits( 1);

        // Pattern "#" has no grouping and no minimum integer digits, so 0.5 formats as ".5" and
        // 1234.5 as "1234.5".
        SIMPLE_BALANCE_FORMATTER = getDefaultDecimalFormat( "#");
        SIMPLE_BALANCE_FORMATTER.setMaximumFractionDigits( 2);

        // Up to 4 fraction digits, e.g. 1.23456 becomes "1.2346".
        EXCHANGE_FORMATTER = getDefaultDecimalFormat();
        EXCHANGE_FORMATTER.setMaximumFractionDigits( 4);
        EXCHANGE_FORMATTER.setMinimumIntegerDigits( 1);

        // Used for the values scaled to millions or billions, keeping one fraction digit.
        BIG_DECIMAL = getDefaultDecimalFormat();
        BIG_DECIMAL.setMaximumFractionDigits( 1);
    }

    /**
     * Keeps the JVM default locale's pattern but swaps in English symbols, so "." is the decimal
     * separator and "," the grouping separator whatever the host locale.
     */
    public static DecimalFormat getDefaultDecimalFormat() {
        DecimalFormat format = new DecimalFormat();
        format.setDecimalFormatSymbols( new DecimalFormatSymbols(DEFAULT_LOCALE));
        return format;
    }

    public static DecimalFormat getDefaultDecimalFormat( String pattern) {
        return new DecimalFormat( pattern, new DecimalFormatSymbols(DEFAULT_LOCALE));
    }

    /**
     * Returns an empty string for Double.MAX_VALUE or Double.MIN_VALUE, as compared by
     * BaseUtils.equals, and when formatting throws; a negative digit count becomes 0, e.g.
     * toString(2.345, -1) uses "%.0f" and gives "2".
     */
    public static String toString( double value, int numDigitsAfterDot) {
        String res = "";
        if( !(BaseUtils.equals( value, Double.MAX_VALUE) || BaseUtils.equals( value, Double.MIN_VALUE))) {
            try {
                if (numDigitsAfterDot < 0) {
                    numDigitsAfterDot = 0;
                }
                res = String.format(DEFAULT_LOCALE, "%." + numDigitsAfterDot + "f", value);
            } catch( Exception ex) {
                S.err( ex);
            }
        }
        return res;
    }

    public static String leftFilled( int width, int number) {
        return BaseUtils.leftFilled( width, number);
    }

    /**
     * Rounds half away from zero: 2.5 gives 3, -2.5 gives -3 and -2.4 gives -2.
     */
    public static double round(double val) {
        double vAbs = Math.abs(val) + .5;
        double round = Math.floor(vAbs);
        return val >= 0 ? round : -round;
    }

    /**
     * Throws NumberFormatException for bad text and NullPointerException for null, unlike
     * parseDouble, which returns null.
     */
    public static double parseNumber(String number) {
        return Double.parseDouble( number);
    }

    public static enum ParseLongRoundType { APPLY_ROUND, APPLY_FLOOR }

    public static long parseLong( String value) {
        return parseLong(value, ParseLongRoundType.APPLY_ROUND);
    }

    /**
     * APPLY_FLOOR uses longValue, which truncates toward zero, so -2.7 gives -2; APPLY_ROUND uses
     * Math.round, so 2.5 gives 3 and -2.5 gives -2; unparseable text returns Long.MAX_VALUE.
     */
    public static long parseLong( String value, ParseLongRoundType type) {
        Double res = NumberUtils.parseDouble( value);
        if( res != null) {
            if( type == ParseLongRoundType.APPLY_FLOOR) {
                return res.longValue();
            }
            return Math.round( res);
        } else {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Commas are removed before parsing, e.g. "1,234.5" becomes 1234.5; any exception, including
     * the one raised by a null input, yields null.
     */
    public static Double parseDouble( String resStr) {
        try {
            if( resStr.contains( ",")) {
                // strip thousands separators
                StringBuffer sb = new StringBuffer( resStr);
                StringUtils.remove( sb, ",");
                resStr = sb.toString();
            }
            return Double.parseDouble( BaseUtils.notNull( resStr));
        } catch( Exception ex) {
            return null;
        }
    }

    /**
     * @return - the value as is below one million, else formatted in M or B
     */
    public static String formatBigDecimalMB( double value, NumberFormat format) {
        // Below one million the given format is used, or string concatenation when it is null;
        // otherwise the value is divided by 1e6 or 1e9 and given one fraction digit, e.g.
        // 2,500,000 gives "2.5M" and 1.5e9 gives "1.5B".
        if( Math.abs( value) < 1e6) {
            return (format == null) ? "" + value : format.format( value);
        } else if( Math.abs( value) < 1e9) {
            return BIG_DECIMAL.format( value / 1e6) + "M";
        } else {
            return BIG_DECIMAL.format( value / 1e9) + "B";
        }
    }

    /**
     * Returns the plain value below 1000, else thousands, millions or billions
     */
    public static String formatSize(long value) {
        // Values under 1000 in magnitude are printed exactly; larger ones go to formatLong.
        if( Math.abs( value) < 1000) {
            return Long.toString( value);
        }
        return formatLong( value);
    }

    /**
     * Return string with balance of two digits after decimal point
     */
    public static String formatBalance(double value) {
        return formatBalance(value, CASH_BALANCE_FORMATTER);
    }

    /**
     * Same split at 1000, but large values are cast to long, dropping the fraction, before
     * formatLong; a null formatter falls back to Double.toString.
     */
    public static String formatBalance(double value, NumberFormat formatter) {
        if( Math.abs( value) < 1000) {
            return (formatter != null) ? formatter.format( value) : Double.toString( value);
        }
        return formatLong( (long) value);
    }

    /**
     * Returns thousands, millions or bilions (K, M, B)
     */
    public static String formatLong(long value) {
        long absValue = Math.abs(value);

        // Callers here only pass magnitudes of at least 1000, and the number handed to formatInt
        // is in hundredths of the suffix unit: 12,345 gives "12.3K", 12,345,678 / 1000 = 12345
        // gives "12.3M", and 12,345,678,901 / 1,000,000 = 12345 gives "12.3B".
        if( absValue >= 1000 && absValue < 1000000) {
            return formatInt( value) + "K";
        }
        else if( absValue < 1000000000) {
            return formatInt( value / 1000) + "M";
        } else {
            return formatInt( value / 1000000) + "B";
        }
    }

    public static String formatInt(long value) {
        // Divides by 100, adds one when the remainder is 50 or more, then puts a dot before the
        // last digit: 1250 gives 13 and "1.3", and 1000 gives 10 and "1" because a trailing zero
        // digit drops the ".0". For negative input the remainder is negative, so -1250 gives
        // "-1.2".
        long rounded = value / 100;
        long modOf100 = value % 100;
        if( modOf100 >= 50) {
            rounded = rounded + 1;
        }
        String res = Long.toString( rounded);
        // remove last character if it's zero, e.g. 9.10 => 9.1
        int lastNdx = res.length() - 1;
        return (res.charAt( lastNdx) == '0') ? res.substring( 0, lastNdx) : res.substring( 0, lastNdx) + "." + res.substring( lastNdx);
    }


    /**
     * Returns data from string.
     */
    public static Double stringToDouble( String str) {
        // Null input, or text that BaseUtils.isNull rejects, returns null.
        if( BaseUtils.isNull( str)) {
            return null;
        }
        
        // "IPO" and "~" are stripped anywhere in the string; if nothing remains, or the text is
        // "n/a", the result is null.
        str = str.replace( "IPO", "").replace( "~", "");
        if( BaseUtils.isNull( str)) {
            return null;
        }
        
        if( BaseUtils.equals( str, "n/a")) {
            return null;
        }

        try {
            // A single leading character that is neither a digit nor a sign is dropped, e.g. the
            // "$" in "$12.5".
            if(!Character.isDigit( str.charAt( 0)) && (str.charAt( 0) != '+' && str.charAt( 0) != '-')) {
                str = str.substring( 1);
            }
            double multiplier = 1;
            // A trailing "%" is removed without scaling; k/K, m/M and b/B multiply by one
            // thousand, one million and one billion, e.g. "1.5M" gives 1500000.0.
            if( !Character.isDigit( str.charAt( str.length() - 1))) {
                if( str.charAt( str.length() - 1) == '%') {
                    str = str.substring( 0, str.length() - 1);
                }
                else if( str.charAt( str.length() - 1) == 'k' || str.charAt( str.length() - 1) == 'K') {
                    str = str.substring( 0, str.length() - 1);
                    multiplier = 1000;
                }
                else if( str.charAt( str.length() - 1) == 'm' || str.charAt( str.length() - 1) == 'M') {
                    str = str.substring( 0, str.length() - 1);
                    multiplier = 1000 * 1000;
                }
                else if( str.charAt( str.length() - 1) == 'b' || str.charAt( str.length() - 1) == 'B') {
                    str = str.substring( 0, str.length() - 1);
                    multiplier = 1000 * 1000 * 1000;
                }
            }

            // Commas are stripped after suffix handling, so "$1,200k" becomes 1200 * 1000.
            str = str.replace(",", "");
            int index = str.indexOf( '/');
            if( index == -1) {
                // probably, this is decimal price or just number
                if( str.indexOf( '\'') == -1) {
                    try {
                        return multiplier * Double.parseDouble( str);
                    } catch( NumberFormatException ex) {
                        return null;
                    }
                } else {
                    // Text with an apostrophe but no slash is parsed by a PriceRule built from 4
                    // and "4,64"; a null Price gives null.
                    PriceRule rule = PriceRule.createPriceRule( 4, "4,64");
                    Price price = rule.getPrice( str);
                    if( price == null) {
                        return null;
                    }
                    double value = price.value();
                    return multiplier * value;
                }
            }

            // With a slash, the text after the first "/" becomes the second argument of
            // createPriceRule, and the whole string is parsed by that rule, e.g. for "12 1/4" the
            // rule receives "4".
            String denominatorPart = str.substring( index + 1);
            PriceRule rule = PriceRule.createPriceRule( 2, denominatorPart);
            Price price = rule.getPrice( str);
            if( price == null) {
                return null;
            }
            double value = price.value();
            return multiplier * value;
        } catch( Exception ex) {
            // Any other failure, such as reading a character from the string left empty after "$"
            // is stripped, returns null.
            return null;
        }
    }

    /**
     * Formats the number without exponential notation.
     */
    public static String toStringAvoidExponential(Double number) {
        if( number == null) {
            return null;
        }
        // BigDecimal.valueOf goes through Double.toString, so the scale follows the shortest
        // decimal form, e.g. 1.0E-7 gets scale 8 and prints as "0.0000001"; a negative scale is
        // treated as zero fraction digits.
        BigDecimal bigVal = BigDecimal.valueOf( number);
        DecimalFormat format = NumberUtils.getDefaultDecimalFormat();
        format.setMaximumFractionDigits( bigVal.scale());

        return format.format( bigVal);
    }

    /**
     * Clamps to [min, max]; when min exceeds max, min wins, e.g. limit(5, 10, 3) gives 10.
     */
    public static int limit( int value, int min, int max) {
        return Math.max( min, Math.min( value, max));
    }

    /**
     * True only for parseable text within 0.01 of zero, such as "0.005"; text rejected by
     * BaseUtils.isNotNull gives false, and unparseable text is reported through S.err and also
     * gives false.
     */
    public static boolean isZero( String s) {
        Double d;
        if( BaseUtils.isNotNull( s)) {
            try {
                d = Double.parseDouble( s);
            }
            catch( NumberFormatException e) {
                d = null;
                S.err( "NumberUtils. Can't parse data as Double. Data: " + s);
            }
        } else {
            d = null;
        }
        return d != null && Math.abs( d) < 0.01;
    }

}
