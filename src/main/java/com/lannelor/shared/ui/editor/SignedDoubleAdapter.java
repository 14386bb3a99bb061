/*
 * Gives the same value list as DoubleAdapter and only adds the signed flag to the input type, so
 * the keyboard offers a minus sign.
 */
package com.lannelor.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

public class SignedDoubleAdapter extends DoubleAdapter {

    public SignedDoubleAdapter(Context context, double min, double max, double delta, int places) {
        super(context, min, max, delta, places);
    }

    @Override
    public int getInputType() {
        return super.getInputType() | InputType.TYPE_NUMBER_FLAG_SIGNED;
    }
}
