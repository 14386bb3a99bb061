/*
 * Provides a column whose view holder has an empty update, so row data never changes the cell.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

import android.view.View;

public class GFisColumn extends Column {

    @Override
    public ViewHolder createViewHolder(View root) {
        return new GFisViewHolder(root);
    }

    public static class GFisViewHolder extends ViewHolder {
        public GFisViewHolder(View root) {
            super(root);
        }

        @Override
        public void update(BaseTableRow row) {
        	//TODO gfis
        }
    }
}
