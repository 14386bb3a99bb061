/*
 * Lists whole-number quantities in steps of m_delta, largest at position 0 and smallest at the
 * last position, starting from zero or from one step. getPosition truncates typed text to an
 * integer and stores its remainder modulo m_delta and its base index. getValue then places the
 * typed quantity at that index and moves the higher grid values down one step. m_mode is always
 * NORMAL, so getValue takes its first branch.
 */
package com.lannelor.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

import com.lannelor.shared.R;

import utils.S;

public class QuantityAdapter extends BaseTextAdapter {
    public static enum Mode {
        NORMAL,
        RELATIVE
    }

    final public int m_notIncludeZero;
    final public int m_delta;
    final public int m_count;
    final public Mode m_mode = Mode.NORMAL;
    public int m_remainder = 0;
    public int m_basePosition;

    public QuantityAdapter(Context context, boolean notIncludeZero, int delta) {
        super(context, R.layout.support_simple_spinner_dropdown_item);
        // As 1 it shifts every value up one step, so the lowest row is delta instead of 0.
        m_notIncludeZero = notIncludeZero ? 1 : 0;
        m_delta = delta;
        // delta must not be zero. With delta 100 this gives 21474837 rows, and the largest value,
        // 2147483600, fits in an int.
        m_count = (Integer.MAX_VALUE - 1) / m_delta + 1;
    }

    private int getValue(int position) {
        position = getCount() - 1 - position;
        if (m_mode == Mode.NORMAL) {
            if (m_remainder != 0) {
                if (position >= m_basePosition) {
                    if (position == m_basePosition) {
                        // Trace with delta 100 and zero included, typing 250: base index 3 shows
                        // 250, index 4 shows 300, and index 2 shows 200. The count is unchanged,
                        // so the top grid value drops off.
                        return (position - 1 + m_notIncludeZero) * m_delta + m_remainder;
                    }
                    else {
                        return (position - 1 + m_notIncludeZero) * m_delta;
                    }
                }
            }
            return (position + m_notIncludeZero) * m_delta;
        }
        else if (m_mode == Mode.RELATIVE) {
            if (m_remainder == 0) {
                return (position + m_notIncludeZero) * m_delta;
            }
            else {
                if (position + m_notIncludeZero == 0) {
                    return 0;
                }
                else {
                    return (position - 1 + m_notIncludeZero) * m_delta + m_remainder;
                }
            }
        }
        else {
            S.err("Unsupported mode = " + m_mode + "in QuantityAdapter");
            return -1;
        }
    }

    //---------------- BaseTextAdapter ---------------

    @Override
    public CharSequence getText(int position) {
        return Integer.toString(getValue(position));
    }

    @Override
    public Object getItem(int position) {
        return getValue(position);
    }


    @Override
    public int getCount() {
        return m_count;
    }

    //----------------- ITwsSpinnerEditorAdapter ------------------

    @Override
    public int getPosition(CharSequence text) { // may be empty
        try {
            // Parsing as double and truncating turns "2.7" into 2.
            int i = Double.valueOf(Double.parseDouble(text.toString())).intValue();
            if (i - m_notIncludeZero >= 0) {
                m_remainder = i % m_delta;
                // An exact multiple such as 300 has remainder 0, so base index 3 maps to row count
                // - 4. Any remainder rounds the index up to the next step, and excluding zero
                // shifts it down by one.
                m_basePosition = i / m_delta;
                if (m_remainder > 0) {
                    ++m_basePosition;
                }
                m_basePosition -= m_notIncludeZero;
                return getCount() - 1 - m_basePosition;
            }
            else {
                if (m_notIncludeZero == 0) {
                    S.err("QuantityAdapter handles 0 and positive integers, not " + i);
                }
                else {
                    S.err("QuantityAdapter handles positive integers, not " + i);
                }
            }
        }
        catch (NumberFormatException e) {
            S.err("Value for QuantityAdapter : " + e.getMessage());
        }
        // Every failure path ends here, and the stored remainder and base index stay unchanged.
        return -1;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }
}
