/*
 * Maps list positions to prices built from multiples of m_delta, converted to text through
 * PriceRule. The list reports Integer.MAX_VALUE rows. Without negative prices the last row is zero
 * and values rise toward position 0. With negative prices the center row, (Integer.MAX_VALUE - 1)
 * / 2, is zero, with positives above it and negatives below. getPosition parses typed text and
 * stores its off-grid part in m_remainder, which shifts every nonzero value getValue returns, so
 * positions line up with the typed price only after getPosition has run.
 */
package com.lannelor.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;

import control.Price;
import control.PriceRule;

import utils.S;

public class PriceAdapter extends BaseTextAdapter {
    final public PriceRule m_rule;
    final public double m_delta, m_epsilon;
    final public int m_inputType;
    public double m_remainder = 0;

    public PriceAdapter(Context context, PriceRule rule, double delta) {
        super(context, R.layout.support_simple_spinner_dropdown_item);

        m_rule = rule;
        m_delta = delta;

        int inputType;
        if (m_rule.isGarban() || m_rule.isDenominated()) {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            // An infinite tolerance makes getPosition treat every remainder as zero, so these
            // rules snap to multiples of delta.
            m_epsilon = Double.MAX_VALUE;
        }
        else {
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            // Remainders under 5% of a step count as rounding noise.
            m_epsilon = 0.05 * delta;
        }
        m_inputType = m_rule.allowNegativePrice() ? inputType | InputType.TYPE_NUMBER_FLAG_SIGNED: inputType;
    }

    //---------------- BaseTextAdapter ---------------

    public final double getValue(int position) {
        int count = getCount(), delta = 1;
        if (m_rule.allowNegativePrice()) {
            // 1073741823 is the zero row. Distance from it gives the magnitude, and the side gives
            // the sign.
            int center = (count - 1) / 2;
            if (position > center) {
                delta = -1;
            }
            position = Math.abs(position - center);
        }
        else {
            position = count - 1 - position;
        }
        final double value;
        if (m_remainder > 0) {
            // The zero row stays zero. The other rows become remainder + (k - 1) * delta; with
            // delta 0.25 and remainder 0.1, row index 2 is 0.35.
            if (position == 0) {
                return 0;
            }
            else value = m_remainder + (position - 1) * m_delta;
        }
        else value = position * m_delta;
        return value * delta;
    }

    @Override
    public CharSequence getText(int position) {
        return BaseUIUtil.forceLTRTextDirection(m_rule.getPrice(getValue(position)).toString());
    }

    @Override
    public Double getItem(int position) {
        return getValue(position);
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    //----------------- ITwsSpinnerEditorAdapter ------------------

    @Override
    public int getPosition(CharSequence text) { // may be empty
        Price price = m_rule.getPrice(BaseUIUtil.removeUnicodeFormattingCharacters(text.toString()));
        if (price == null) {
            return -1;
        }
        else {
            double value = price.value();
            // Index of the nearest multiple of delta. A cast from a huge double saturates at
            // Integer.MAX_VALUE, which the branch below catches.
            int indexOfEntered = (int) Math.floor(Math.abs(value) / m_delta + 0.5);
            // The count is Integer.MAX_VALUE, so both limits equal 1073741823. Clamped values keep
            // the previous remainder.
            final int maxPossibleIndexForNegativesAndPositivesPrices = (getCount() - 1) / 2;
            final int maxPossibleIndexForPositivesPrices = getCount() / 2;
            if (m_rule.allowNegativePrice() &&
                    (indexOfEntered > maxPossibleIndexForNegativesAndPositivesPrices && value > 0 ||
                    indexOfEntered > maxPossibleIndexForPositivesPrices && value < 0)) {
                if (value < 0) {
                    indexOfEntered = maxPossibleIndexForPositivesPrices;
                }
                else {
                    indexOfEntered = maxPossibleIndexForNegativesAndPositivesPrices;
                }
            }
            else {
                // the entered value may be >= Integer.MAX_VALUE * m_delta
                if (indexOfEntered == Integer.MAX_VALUE) {
                    --indexOfEntered;
                    m_remainder = 0;
                    S.err("Value at Price Editor Adapter : " + value + " >= Integer.MAX_VALUE * " + m_delta);
                }
                else {
                    // Trace with delta 0.25, typing 10.1: index 40, remainder 0.1, so the index
                    // becomes 41 and the row shows 0.1 + 40 * 0.25. Typing 10.2 gives index 41,
                    // remainder -0.05 becomes 0.2, and the row shows 0.2 + 40 * 0.25.
                    m_remainder = (Math.abs(value) - indexOfEntered * m_delta);
                    if (Math.abs(m_remainder) < m_epsilon) {
                        m_remainder = 0;
                    }
                    else if (m_remainder > 0) {
                        ++indexOfEntered;
                    }
                    else m_remainder += m_delta;
                }
            }
            // Turns the magnitude index back into a list position: offset from the center when
            // negatives are allowed, otherwise counted up from the last row.
            return m_rule.allowNegativePrice() ?
                    value < 0 ? (getCount() - 1) / 2 + indexOfEntered : (getCount() - 1) / 2 - indexOfEntered :
                    getCount() - 1 - indexOfEntered;
        }
    }

    @Override
    public int getInputType() {
        return m_inputType;
    }
}
