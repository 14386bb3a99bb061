/*
 * Defines the single column of the scanner list: a left-aligned column bound to R.id.column_0,
 * whose view holder formats each row through the supplied text extractor.
 */
package com.lannelor.shared.activity.scanners;

import android.view.Gravity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.IColumnTextExtractor;
import com.lannelor.shared.ui.table.ViewHolder;

public class ScannerColumn extends Column {

    public final IColumnTextExtractor m_dataExtractor;

    public    ScannerColumn(String name, IColumnTextExtractor m_dataExtractor) {
        super(90, Gravity.LEFT, R.id.column_0, new String[]{name});
        this.m_dataExtractor = m_dataExtractor;
    }


    @Override
    public int resourceId() {
        return -1;
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        // Passes the same 90 used as this column's width, which the holder turns into a pixel
        // limit as a percentage of the screen width, then doubles.
        return new ScannerColumnViewHolder(view, m_dataExtractor, 90);
    }

}
