package com.lannelor.shared.raltara.ui;

import amc.table.BaseTableRow;

import android.app.Activity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.ui.table.BaseTableModelAdapter;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.TextColumnViewHolder;
import com.lannelor.shared.ui.table.ViewHolder;

import java.util.List;

/**
 * Push messages table adapter: one column with the message; a single row is expanded at a time.
 */
public class TwsPushTableModelAdapter extends BaseTableModelAdapter {
    public TwsPushTableModelAdapter(Activity activity, TwsPushTableModel model) {
        super(activity, model, R.layout.tws_push_list_item, new TwsPushColumn());
    }

    /**
     * Expanding a row collapses the one expanded before; the expanded row itself collapses.
     */
    @Override
    public boolean expandRow(int position) {
        final BaseTableRow row = (BaseTableRow) getSortedRows().get(position);
        final BaseTableRow expanded = getExpandedRow();
        if (expanded != null && expanded != row) {
            expanded.expanded(false);
        }
        row.expanded(!row.expanded());
        notifyChange();
        return row.expanded();
    }

    @Override
    public BaseTableRow getExpandedRow(List rows) {
        for (Object row : rows) {
            if (((BaseTableRow) row).expanded()) {
                return (BaseTableRow) row;
            }
        }
        return null;
    }

    public static class TwsPushColumn extends Column {
        @Override
        public ViewHolder createViewHolder(View row) {
            return new TextColumnViewHolder(row, R.id.tws_push_title) {
                @Override
                public String getText(BaseTableRow r) {
                    return ((TwsPushRow) r).pushMessage();
                }
            };
        }
    }
}
