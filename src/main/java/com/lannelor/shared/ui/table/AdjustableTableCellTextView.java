/*
 * Table-cell variant of AdjustableTextView that requests a relayout only when the shown text
 * really changes, or after a pips change. When it does, it also asks a parent implementing
 * IMeasureCacheInvalidate to drop its cached measurements.
 */
package com.lannelor.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;

import com.lannelor.shared.ui.component.IMeasureCacheInvalidate;
import com.connection.util.BaseUtils;

public class AdjustableTableCellTextView extends AdjustableTextView {
    /**
     * Set by pips so that the next setText relayouts even if the text compares equal.
     */
    private boolean m_forceUpdateText = false;

    public AdjustableTableCellTextView(Context context) {
        super(context);
    }

    public AdjustableTableCellTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustableTableCellTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void pips(int pips) {
        m_forceUpdateText = true;
        super.pips(pips);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (m_countStat)
            m_stat.m_textStat2.enter();

        CharSequence oldText = getText();

        super.setText(text, type);
        // The new text is compared in its privacy-mode form against what the view held before, so
        // setting the same value again skips requestLayout and the parent cache reset.
        boolean b = !BaseUtils.equals(getPrivacyModeFormattedText(text), oldText);
        if (b || m_forceUpdateText) {
            ViewParent parent = getParent();
            requestLayout();
            if (parent instanceof IMeasureCacheInvalidate)
                ((IMeasureCacheInvalidate) parent).invalidateMeasureCache();
            m_forceUpdateText = false;
        }

        if (m_countStat)
            m_stat.m_textStat2.exit();
    }

}
