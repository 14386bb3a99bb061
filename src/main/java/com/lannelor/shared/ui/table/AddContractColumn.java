/*
 * Column that shows no cells: its holder only stretches the layout's FAKE_ROW view to the screen
 * width, and its update does nothing.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;

public class AddContractColumn extends Column {
    @Override
    public ViewHolder createViewHolder(View view) {
        int width = BaseUIUtil.getDisplayDimension(view.getContext()).widthPixels;
        View fakeRow = view.findViewById(R.id.FAKE_ROW);
        if (fakeRow != null) {
            // The width comes from the display in pixels, not from the parent, so the row spans
            // the full screen.
            fakeRow.getLayoutParams().width = width;
        }
        // Returning holder without UI columns.
        return new ViewHolder (fakeRow) {
            @Override
            public void update(BaseTableRow row) {

            }
        };
    }
}
