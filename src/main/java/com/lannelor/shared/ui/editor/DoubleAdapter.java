/*
 * Lists decimal values from m_max at position 0 down to m_min at the last position, stepping by
 * m_delta and formatted with at most `places` fraction digits. Inner rows are shifted by
 * m_maxDelta so that they fall on multiples of m_delta. getPosition parses typed text, then stores
 * its off-grid remainder, an extra-row flag and the selected position. getCount and getValue read
 * those fields, so after a getPosition call the typed value shows as an added row between its grid
 * neighbours.
 */
package com.lannelor.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import utils.NumberUtils;
import utils.S;

public class DoubleAdapter extends BaseTextAdapter {
    /**
     * The "0" pattern gets its fraction-digit limit from the constructor.
     */
    final public DecimalFormat m_formatter = NumberUtils.getDefaultDecimalFormat("0");
    public final double m_delta;
    public double m_max;
    public int m_elementsBasis;
    public double m_maxDelta;
    public double m_min;
    public final int m_places;
    public int m_selectedPosition;
    public double m_remainder = 0;
    public boolean m_additionalElement = false;

    public DoubleAdapter(Context context, double min, double max, double delta, int places) {
        super(context, R.layout.support_simple_spinner_dropdown_item);
        m_formatter.setMaximumFractionDigits(places);

        m_min = min;
        m_max = max;
        m_delta = delta;
        m_places = places;
        m_elementsBasis = calculateElementsBasis();
        // When the row count hits the cap, the range becomes symmetric around zero, 1073741823
        // steps of delta on each side, and the count is recomputed.
        if (m_elementsBasis == Integer.MAX_VALUE) {
            m_max = (m_elementsBasis - 1) / 2 * delta;
            m_min = -(m_elementsBasis - 1) / 2 * delta;
            m_elementsBasis = calculateElementsBasis();
        }
        // Makes max plus m_maxDelta a multiple of delta. With max 10.3, delta 1 and places 1, the
        // remainder 0.3 gives 0.7, so row 1 is 11.0 - 1 = 10.0 and row 2 is 9.0. A max of 10 gives
        // 1, which the next check turns into 0.
        m_maxDelta = delta - round(m_max % delta, places);

        if (Math.abs(m_maxDelta) == m_delta) {
            m_maxDelta = 0;
        }
    }

    public int calculateElementsBasis() {
        // With min -2, max 3 and delta 1 this gives 3 + 2 + 1 = 6 rows, capped at
        // Integer.MAX_VALUE.
        return (int) Math.min(Math.ceil(m_max / m_delta) + Math.ceil(-m_min / m_delta) + 1, Integer.MAX_VALUE);
    }

    private Double getValue(int position) {
        if (position == 0) {
            return m_max;
        }
        else if (position == getCount() - 1) {
            return m_min;
        }
        else if (position == m_selectedPosition) {
            return round(m_max + m_maxDelta - position * m_delta + m_remainder, m_places);
        }
        else if (position > m_selectedPosition && m_additionalElement) {
            // Rows after an inserted value move back one step so that the grid continues below it.
            return round(m_max + m_maxDelta - (position - 1) * m_delta, m_places);
        }
        else {
            return round(m_max + m_maxDelta - position * m_delta, m_places);
        }
    }

    //----------------- BaseAdapter -----------------

    @Override
    public CharSequence getText(int position) {
        return BaseUIUtil.forceLTRTextDirection(m_formatter.format(getValue(position)));
    }

    @Override
    public Object getItem(int position) {
        return getValue(position);
    }

    @Override
    public int getPosition(CharSequence text) {
        try {
            final double value = Double.parseDouble(BaseUIUtil.removeUnicodeFormattingCharacters(text.toString()));
            // The range check is inclusive at both ends. Out-of-range text returns -1 and leaves
            // the stored selection as it was.
            if (!(value > m_max) && !(value < m_min)) {

                // Trace with max 10, min 0, delta 1 and places 1, typing 4.3: the remainder is
                // 0.3, the position is (4.3 - 0.3 - 10) / -1 = 6, and row 6 shows 10 - 6 + 0.3 =
                // 4.3. Row 7 shows 4, and the count grows from 11 to 12.
                m_remainder = round(value % m_delta, m_places);
                if (Math.abs(m_remainder) == m_delta) {
                    m_remainder = 0;
                }
                // Java's % keeps the dividend's sign, so -4.3 % 1 is -0.3. Adding delta gives 0.7,
                // which keeps the remainder in the range from 0 up to delta.
                if (m_remainder < 0) {
                    m_remainder = round(m_remainder + m_delta, m_places);
                }

                // Boundaries, zero and on-grid values already have a row, so no extra row is
                // inserted for them.
                m_additionalElement = !(value == m_max || value == m_min || value == 0 || m_remainder == 0);
                if (!m_additionalElement) {
                    m_remainder = 0;
                }

                m_selectedPosition = (int) round((value - m_remainder - m_max - m_maxDelta) / -m_delta, 0);
                return m_selectedPosition;
            }
            else {
                return -1;
            }
        }
        catch (NumberFormatException e) {
            S.err("Value at Double Editor : " + e.getMessage());
            return -1;
        }
    }

    private double round(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }

        // new BigDecimal(double) takes the exact binary value, and HALF_UP then rounds it to
        // `places` digits. Negative places are rejected before this step.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    @Override
    public int getCount() {
        // The extra row is added only below the cap, so the count never overflows.
        return m_additionalElement && m_elementsBasis < Integer.MAX_VALUE ?  m_elementsBasis + 1 : m_elementsBasis;
    }

    //---------------- ITwsSpinnerEditorAdapter ------------------

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }
}
