/*
 * Holds a row's symbol and additional-info text views, found by id anywhere under the row view.
 * Its setters silently do nothing when a view is absent. The one-argument constructor uses
 * R.id.SYMBOL and R.id.ADD_INFO.
 */
package com.lannelor.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;

/**
 * Column consisting of two fields - symbol and additional info.
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class BaseSymbolAddInfoViewHolder extends ViewHolder {
    public final TextView m_symbol;
    public final TextView m_addInfo;
    /**
     * Symbol text size read at construction; it stays 0 when no symbol view was found.
     */
    public float m_symbolTextSize;

    public BaseSymbolAddInfoViewHolder(final View view) {
        this(view, R.id.SYMBOL, R.id.ADD_INFO);
    }

    public BaseSymbolAddInfoViewHolder(final View view, final int id1, final int id2) {
        super(view);
        // Either view may be missing from the layout, so both fields can be null and each accessor
        // checks for that.
        m_symbol = (TextView) BaseUIUtil.findDeepView(view, id1);
        if (m_symbol != null) {
            BaseUIUtil.accessabilityDescription(m_symbol, null, "SYMBOL");
            m_symbolTextSize = m_symbol.getTextSize();
            // The view's original text size is passed as the base for adjustable text sizing.
            AdjustableTextView.setAdjustableTextParams(view, m_symbolTextSize, m_symbol);
        }
        m_addInfo = (TextView) BaseUIUtil.findDeepView(view, id2);
        if (m_addInfo != null) {
            BaseUIUtil.accessabilityDescription(m_addInfo, null, "EXCHANGE");
            AdjustableTextView.setAdjustableTextParams(view, m_addInfo.getTextSize(), m_addInfo);
        }
    }

    public void setSymbolText(final CharSequence text) {
        if (m_symbol != null) {
            // Symbol text goes through forceLTRTextDirection first, unlike the additional-info
            // text, which is set as given.
            m_symbol.setText(BaseUIUtil.forceLTRTextDirection(text));
        }
    }

    public void setSymbolTextColor(final int color) {
        if (m_symbol != null) {
            m_symbol.setTextColor(color);
        }
    }

    public void addInfoText(final CharSequence text) {
        if (m_addInfo != null) {
            m_addInfo.setText(text);
        }
    }

    public void setAddInfoVisibility(final int visibility) {
        if (m_addInfo != null) {
            m_addInfo.setVisibility(visibility);
        }
    }

    /**
     * May return null when the layout has no symbol view.
     */
    public TextView symbol() {
        return m_symbol;
    }
}
