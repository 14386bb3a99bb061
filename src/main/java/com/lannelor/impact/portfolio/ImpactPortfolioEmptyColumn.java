/*
 * Builds a table column whose header shows the localized watch label and whose cells always show
 * empty text. The constructor also picks the Impact cell and header layouts, and each cell gets a
 * small holder that blanks its text on every update.
 */
package com.lannelor.impact.portfolio;

import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.ViewHolder;

public final class ImpactPortfolioEmptyColumn extends Column {
    public ImpactPortfolioEmptyColumn(String title, int align) {
        // The base receives the given title and alignment, centered cell gravity, the COLUMN_1 id
        // and a one-element array with the localized watch header.
        super(title, align, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, R.id.COLUMN_1, new String[]{L.getString(R.string.IMPACT_SEARCH_HEADER_WATCH)});
        cellLayoutId(R.layout.impact_column_cell);
        headerCellLayoutId(R.layout.impact_table_header_cell);
    }

    @Override
    public String columnName() {
        return L.getString(R.string.IMPACT_SEARCH_HEADER_WATCH);
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        return new ImpactPortfolioEmptyColumn.EmptyViewHolder(view);
    }

    public static final class EmptyViewHolder extends ViewHolder {
        public final TextView m_text;

        public EmptyViewHolder(final View view) {
            super(view);
            // A null view or a missing TEXT child leaves m_text null, and update then does
            // nothing.
            m_text = view != null ? (TextView) view.findViewById(R.id.TEXT) : null;
        }

        @Override
        public void update(BaseTableRow tablerow) {
            // The text is cleared whatever the row holds, so a recycled cell never keeps old text.
            if (m_text != null)
                m_text.setText("");
        }
    }

    @Override
    public void setupHeader(TextView txtHeader) {
        // A null header view is skipped. Otherwise the header shows shortTitle() with the column's
        // alignment as its gravity.
        if (txtHeader != null) {
            txtHeader.setText(shortTitle());
            txtHeader.setGravity(align());
        }
    }
}
