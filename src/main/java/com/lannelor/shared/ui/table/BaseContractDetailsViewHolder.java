/*
 * Holder for symbol rows with a description line of fixed width, which also keeps the theme's
 * primary and secondary text colours for that description. Callers pick the colour for each row
 * through getDescColor.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseQuotesTableRow;

import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;

public abstract class BaseContractDetailsViewHolder extends  BaseSymbolAddInfoViewHolder {
    public final TextView m_description;
    public final int m_primaryColor;
    public final int m_secondaryColor;

    public BaseContractDetailsViewHolder(View view) {
        // Default view ids, with a fixed description width of 95.
        this(view, R.id.SYMBOL, R.id.ADD_INFO, R.id.DESCRIPTION, 95);
    }

    public BaseContractDetailsViewHolder(View view, int fixedWidth) {
        this(view, R.id.SYMBOL, R.id.ADD_INFO, R.id.DESCRIPTION, fixedWidth);
    }

    public BaseContractDetailsViewHolder(View view, int symbolId, int addInfoId, int descriptionId, int fixedWidth) {
        super(view, symbolId, addInfoId);
        m_description = (TextView) BaseUIUtil.findDeepView(view, descriptionId);
        m_primaryColor = BaseUIUtil.getColorFromTheme(view, R.attr.primary_text);
        m_secondaryColor = BaseUIUtil.getColorFromTheme(view, R.attr.secondary_text);
        // Fixed-width setup is skipped when the layout has no description view, which leaves
        // m_description null.
        if (m_description != null)
            FixedColumnTextViewHolder.setFixedFieldParams(view, fixedWidth, m_description.getTextSize(), m_description);
    }

    public int getDescColor(final String requiredPrimaryCompanyName) {
        // Uses the secondary colour when BaseQuotesTableRow.requiredCompany accepts the name, and
        // the primary colour otherwise.
        return BaseQuotesTableRow.requiredCompany(requiredPrimaryCompanyName) ? m_secondaryColor : m_primaryColor;
    }

    public TextView description() {
        return m_description;
    }

    public int primaryColor() {
        return m_primaryColor;
    }
}
