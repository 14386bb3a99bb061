/*
 * An integer list fixed to 1..99 whose rows end with '%'. getPosition drops one trailing '%' and
 * then uses the integer parsing and clamping inherited from IntegerAdapter.
 */
package com.lannelor.shared.ui.editor;

import android.content.Context;

public class PercentAdapter extends IntegerAdapter {
    public PercentAdapter(Context context) {
        super(context, 1, 99);
    }

    //---------------- BaseTextAdapter ---------------

    @Override
    public CharSequence getText(int position) {
        return Integer.toString(getValue(position)) + '%';
    }

    //----------------- ITwsSpinnerEditorAdapter ------------------

    @Override
    public int getPosition(CharSequence text) { // may be empty
        final CharSequence s;
        // The length check keeps charAt from failing on empty text. Empty text reaches
        // Integer.parseInt and yields -1.
        if (text.length() > 0 && text.charAt(text.length() - 1) == '%') {
            s = text.subSequence(0, text.length() - 1);
        }
        else {
            s = text;
        }
        return super.getPosition(s);
    }
}
