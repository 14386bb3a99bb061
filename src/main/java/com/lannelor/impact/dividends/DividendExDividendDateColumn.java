/*
 * Defines the table column that shows a dividend row's ex-dividend date. The constructor registers
 * the column's id, alignment, view slot, localized header and cell layouts. The nested view holder
 * reads the date text from each row.
 */
package com.lannelor.impact.dividends;

import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.TextColumnViewHolder;
import com.lannelor.shared.ui.table.ViewHolder;

public final class DividendExDividendDateColumn extends Column {
    public static final class ExDividendViewHolder extends TextColumnViewHolder {

        public ExDividendViewHolder(View view) {
            super(view, R.id.TEXT);
        }

        @Override
        public String getText(BaseTableRow row) {
            // Rows of any other type yield null, so the cell shows no date.
            return row instanceof DividendsTableRow ? ((DividendsTableRow) row).exDividendDate() : null;
        }
    }

    public DividendExDividendDateColumn() {
        // Passes the column id, a size value, start gravity, the COLUMN_1 view id and a
        // one-element header title array localized through L.
        super(
                "idh.edd",
                33, Gravity.START, R.id.COLUMN_1,
                new String[] {L.getString(R.string.EX_DIVIDEND_DATE)}
        );

        cellLayoutId(R.layout.impact_dividend_cell);
        headerCellLayoutId(R.layout.impact_dividend_table_header_cell);
    }

    @Override
    public void setupHeader(TextView view) {
        // A null header view is ignored. Otherwise the header shows the short title using the
        // column's own alignment.
        if (view != null) {
            view.setText(shortTitle());
            view.setGravity(align());
        }
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        return new ExDividendViewHolder(view);
    }
}
