/*
 * Adapts the superclass's integer wheel to decimal values. Each item is stored as a whole count of
 * multiplier steps and multiplied back only for display, which keeps floating-point error out of
 * the stored items. An optional min and max, given in real units, are converted to step counts
 * when the adapters are built. Typed text goes through the optional DecimalFormat and is divided
 * by the multiplier. Two sentinels mark special items: Double.MAX_VALUE displays as empty, and
 * Double.MIN_VALUE displays as the "none" item when that is allowed. Static helpers step a value
 * up or down and clamp it.
 */
package com.lannelor.shared.ui.component;

import android.view.ViewGroup;

import com.lannelor.shared.util.BaseUIUtil;

import control.PriceRule;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Represents a wheel controller
 * which provide usage of double wheels without precision issue.
 */
public class DoubleWheelControllerForDropDown extends IntegerWheelControllerForDropDown {

    /**
     * Scale between wheel integers and shown values; with a multiplier of 0.5, wheel value 3 shows
     * as 1.5.
     */
    public double m_multiplier;
    public DecimalFormat m_format;
    /**
     * Given in real units; null falls back to the limits in the holder passed in.
     */
    public Double m_min;
    public Double m_max;
    public final boolean m_isNoneItemAllowed;

    public void multiplier(Double multiplier) {
        m_multiplier = multiplier;
    }

    public DoubleWheelControllerForDropDown(ViewGroup container, double multiplier) {
        this(container, multiplier, false);
    }

    public DoubleWheelControllerForDropDown(ViewGroup container, double multiplier, boolean isNoneItemAllowed) {
        super(container);
        m_multiplier = multiplier;
        m_isNoneItemAllowed = isNoneItemAllowed;
    }

    @Override
    public IntegerWheelAdapter[] createAdapters(WheelAdapterLogicHolder adapterLogicHolder) {
        // Calculate integer values for min and max if they were set
        double minValue = m_min != null
                ? Math.round(m_min / m_multiplier)
                : adapterLogicHolder.min();

        // With min 0.5, max 10 and multiplier 0.25, the wheel limits become 2 and 40.
        double maxValue = m_max != null
                ? Math.round(m_max / m_multiplier)
                : adapterLogicHolder.max();

        // The converted limits are set on the holder returned by createCopy, not on the argument.
        return createAdaptersInt(
                adapterLogicHolder.createCopy()
                        .min(minValue)
                        .max(maxValue));
    }


    public IntegerWheelAdapter[] createAdaptersInt(WheelAdapterLogicHolder adapterLogicHolder) {
        IntegerWheelAdapter[] adapters = {new IntegerWheelAdapter(adapterLogicHolder) {

            @Override
            public String valueToString(double value) {
                return getStringValue(value);
            }
        }};
        return applyCurrentItem(adapterLogicHolder.visibleItems(),
                                adapters);
    }

    public String getStringValue(double value) {

        // The sentinels are checked before multiplying, since MAX_VALUE times a multiplier above 1
        // would become infinity.
        if (value == Double.MAX_VALUE) {
            return "";
        }

        if (value == Double.MIN_VALUE) {
            // The "none" text is shown only when the controller was built with isNoneItemAllowed.
            return m_isNoneItemAllowed ? PriceRule.NONE : "";
        }
        // For example, 3 times 0.5 gives 1.5, formatted by m_format when one is set and by
        // Double.toString otherwise.
        double multiplied = value * multiplier();
        NumberFormat format = m_format;
        if (format != null) {
            return format.format(multiplied);
        }
        return Double.toString(multiplied);
    }

    /**
     * Calculates wheel value from given text representation.
     *
     * @param value        - string value of the text.
     * @param defaultValue - value that will be used if string value
     *                     can't be transformed to double.
     * @return integer representation of the value.
     */
    @Override
    public double parseValue(CharSequence value, double defaultValue) {
        // Maps the "none" text back to the same sentinel that getStringValue displays as "none".
        if (m_isNoneItemAllowed && PriceRule.isNone(value)) {
            return Double.MIN_VALUE;
        }
        // Unicode formatting characters and surrounding spaces are removed first; text that cannot
        // be parsed returns defaultValue.
        Double doubleValue = parseToDouble(BaseUIUtil.removeUnicodeFormattingCharacters(value.toString()).trim());
        // Rounds to the nearest step: "1.6" with multiplier 0.5 gives 3.2, which becomes 3.
        return doubleValue != null
                ? (int) Math.round(doubleValue / m_multiplier)
                : defaultValue;
    }

    public Double parseToDouble(String value) {
        return parseToDouble(value, null, m_format);
    }

    /**
     * Any parse exception, including one from a null value, yields defaultValue.
     * DecimalFormat.parse accepts a parsable leading part, so "12abc" gives 12 there, while
     * Double.parseDouble would fail on it.
     */
    public static Double parseToDouble(String value, Double defaultValue, DecimalFormat decimalFormat) {
        try {
            if (decimalFormat != null) {
                return decimalFormat.parse(value).doubleValue();
            }
            return Double.parseDouble(value);
        } catch (Exception e) {
            // Ignore
        }
        return defaultValue;
    }

    public static double onPlus(double currentVal, double step, boolean allowPositiveInfinity, boolean areSmallerValuesNotAllowed) {
        currentVal += step;
        currentVal = WheelAdapterLogicHolder.adjustValueForWheel(currentVal);
        return verifyValue(currentVal, step, allowPositiveInfinity, areSmallerValuesNotAllowed);
    }

    public static double onMinus(double currentVal, double multiplier, boolean allowPositiveInfinity, boolean areSmallerValuesNotAllowed) {
        double value = currentVal - multiplier;
        // Unless allowPositiveInfinity is set, a step that would go below zero is refused and the
        // current value is kept; for example, 0.3 minus 0.5 stays at 0.3.
        value = value < 0 && !allowPositiveInfinity ? currentVal : value;
        value = WheelAdapterLogicHolder.adjustValueForWheel(value);
        return verifyValue(value, multiplier, allowPositiveInfinity, areSmallerValuesNotAllowed);
    }

    public static double verifyValue(double value, double step, boolean allowPositiveInfinity, boolean areSmallerValuesNotAllowed) {
        // With allowPositiveInfinity the value passes through unclamped.
        if (!allowPositiveInfinity) {
            if (areSmallerValuesNotAllowed) {
                // With step 1, an input of -2 clamps to 0 here and to 1 in the else branch.
                value = Math.min(Double.MAX_VALUE - step, Math.max(value, 0));
            } else {
                value = Math.min(Double.MAX_VALUE - step, Math.max(value, step));
            }
        }
        return value;
    }

    public void format(DecimalFormat format) {
        m_format = format;
    }

    public void max(Double maxItemValue) {
        m_max = maxItemValue;
    }

    public void min(Double minItemValue) {
        m_min = minItemValue;
    }

    public double multiplier() {
        return m_multiplier;
    }
}
