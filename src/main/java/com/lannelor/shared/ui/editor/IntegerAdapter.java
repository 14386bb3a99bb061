/*
 * Lists integers from m_max at position 0 down to m_min at the last position. getValue and
 * getPosition are inverses over that range. Text passes through forceLTRTextDirection, which
 * getPosition undoes before parsing.
 */
package com.lannelor.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

import com.lannelor.shared.util.BaseUIUtil;

import utils.S;

public class IntegerAdapter extends BaseTextAdapter {
    final public int m_max;
    final public int m_min;

    public IntegerAdapter(Context context, int min, int max) {
        super(context, android.R.layout.simple_spinner_dropdown_item);
        m_min = min;
        m_max = max;
    }

    public int getValue(int position) {
        // With min 1 and max 99 there are 99 rows: position 0 gives 99 and position 98 gives 1.
        return m_min + getCount() - 1 - position;
    }

    //---------------- BaseTextAdapter ---------------

    @Override
    public Object getItem(int position) {
        return getValue(position);
    }

    @Override
    public CharSequence getText(int position) {
        return BaseUIUtil.forceLTRTextDirection(Integer.toString(getValue(position)));
    }

    @Override
    public int getCount() {
        return m_max - m_min + 1;
    }

    //----------------- ITwsSpinnerEditorAdapter ------------------

    // strips the direction formatting added by getText()
    @Override
    public int getPosition(CharSequence text) {
        String s = BaseUIUtil.removeUnicodeFormattingCharacters(text.toString());
        try {
            int i = Integer.parseInt(s);
            // Out-of-range input is clamped to the first or last row. With 1..99, typing 150 gives
            // -51, which becomes 0 and shows 99. Typing -5 gives 103, which becomes 98 and shows
            // 1.
            i = Math.max(m_min + getCount() - 1 - i, 0);
            i = Math.min(i, getCount() - 1);
            return i;
        }
        catch (NumberFormatException e) {
            S.err("Value at Integer Editor : " + e.getMessage());
            return -1;
        }
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }
}
