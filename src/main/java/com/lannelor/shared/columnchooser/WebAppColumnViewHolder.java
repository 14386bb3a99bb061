/*
 * Base column cell holder. After the superclass builds the view, it pads the main TextView
 * horizontally by the column-gap dimension and applies the column's alignment. It then calls the
 * overridable setupLayoutForRows so subclasses can arrange additional field rows.
 */
package com.lannelor.shared.columnchooser;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import column.WebAppColumnsDescriptorWrapper;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

public class WebAppColumnViewHolder extends WebAppBasedViewHolder {

    public WebAppColumnViewHolder(WebAppColumn column, View layout, int layoutId, int layoutIdForFlash, boolean buildOtherRows) {
        super(column, layout, layoutId, layoutIdForFlash, buildOtherRows);
        TextView tv = textView();
        int dims = L.getDimensionPixels(R.dimen.web_app_column_gap);
        tv.setPadding(dims, 0, dims, 0);
        int alignment = m_column.align();
        // Integer.MAX_VALUE from align() leaves the TextView's default gravity; any other value is
        // combined with vertical centering.
        if (alignment != Integer.MAX_VALUE) {
            tv.setGravity(alignment | Gravity.CENTER_VERTICAL);
        }

        WebAppColumnsDescriptorWrapper.ColumnDescriptor columnDescriptor = m_column.columnDescriptor();
        columnDescriptor.displayRules();
        // This call runs from the constructor, so a subclass override executes before that
        // subclass's own field initializers have run.
        setupLayoutForRows(layout, columnDescriptor.fields(), tv, m_combine, buildOtherRows, m_rowsCombinedTextFields);
    }

}
