/*
 * Connects a holder's text view to the percentage-width sizing of FixedColumnTextView. The
 * constructor passes the holder's text size and width percentage to the view. If the row root
 * implements IMeasurableLayout, it becomes the width source the view reads during onMeasure.
 */
package com.lannelor.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import com.connection.util.BaseUtils;

public abstract class FixedColumnTextViewHolder extends TextColumnViewHolder {
    public FixedColumnTextViewHolder(View root, int colTxtViewId, int wPercentresult) {
        super(root, colTxtViewId);
        setFixedFieldParams(root, wPercentresult, textSize(), textView());
    }

    public static void setFixedFieldParams(View root, int wPercentresult, float textSize, TextView textView) {
        // Views of other types, and percentages that BaseUtils.isNull rejects, are left untouched.
        if (textView instanceof FixedColumnTextView && !BaseUtils.isNull(wPercentresult)) {
            FixedColumnTextView fixedTextView = (FixedColumnTextView) textView;
            fixedTextView.textSize(textSize);
            fixedTextView.fieldWidthPercentage(wPercentresult);
            if (root instanceof IMeasurableLayout) {
                fixedTextView.mesurableParent((IMeasurableLayout) root);
            }
        }
    }

    /**
     * A positive width replaces the parent or display width at the next measure; the percentage
     * still applies to it.
     */
    public void setFixedLayoutWidth(int width) {
        TextView textView = textView();
        if (textView instanceof FixedColumnTextView) {
            ((FixedColumnTextView) textView).fixedLayoutWidth(width);
        }
    }
}
