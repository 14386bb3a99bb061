/*
 * Lays out a column cell as a vertical stack. The existing main TextView takes the first field,
 * and each later field gets its own inflated row when buildOtherRows is set. Extra rows are shown
 * or hidden through BaseUIUtil.visibleOrInvisible, depending on whether the combine is a two-row
 * combine. Every TextView used is stored in the caller's map under its field's fix tag.
 */
package com.lannelor.shared.columnchooser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import column.WebAppColumnsDescriptorWrapper;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;

import java.util.List;
import java.util.Map;

public class ImpactWebAppColumnViewHolder extends WebAppColumnViewHolder {
    public ImpactWebAppColumnViewHolder(WebAppColumn column, View layout, int layoutId, int layoutIdForFlash,
                                        boolean buildOtherRows) {
        super(column, layout, layoutId, layoutIdForFlash, buildOtherRows);
    }

    @Override
    public void setupLayoutForRows(View layout, List<WebAppColumnsDescriptorWrapper.FieldDescriptor> fields, TextView mainView, FieldsCombine combine,
                                      boolean buildOtherRows, Map<Integer, TextView> rowsCombinedTextFields) {

        LinearLayout vLayout = (LinearLayout) layout;
        vLayout.setOrientation(LinearLayout.VERTICAL);
        // main TextView is displayed, others follow depending on layout style.
        int index = 0;
        for (WebAppColumnsDescriptorWrapper.FieldDescriptor field : fields) {
            // When buildOtherRows is false, every field after the first gets null and is skipped,
            // so only the first field is mapped.
            TextView tv = index == 0 ? mainView : (buildOtherRows ? (TextView) LayoutInflater.from(layout.getContext())
                    .inflate(R.layout.impact_column_cell_additional_row , null) : null);

            if (index != 0) {
                if (buildOtherRows) {
                    boolean shouldBeVisible = FieldsCombine.isTwoRowCombine(combine);
                    BaseUIUtil.visibleOrInvisible(tv, shouldBeVisible);
                    // The row is inflated without a parent, so it has no layout params until
                    // addView supplies defaults; the getLayoutParams call below relies on that.
                    vLayout.addView(tv);
                }
            }
            if (tv != null) {
                rowsCombinedTextFields.put(field.fixTag(), tv);
                ViewGroup.LayoutParams lp = tv.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                // index advances only when a view was mapped, so with buildOtherRows false it
                // stays at 1 for all later fields.
                index++;
            }
        }
    }
}
