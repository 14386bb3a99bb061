/*
 * Indents child orders by widening a gap view in proportion to the row's child shift level, and
 * hides the gap for level 0.
 */
package com.lannelor.shared.activity.liveorders;

import amc.datamodel.orders.BaseOrderRow;
import amc.table.BaseTableRow;

import android.view.View;
import android.view.ViewGroup;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.ViewHolder;

import utils.S;

public class ChildOrderShiftViewHolder extends ViewHolder {
    public final static int DEFAULT_ORDER_SHIFT_STEP;
    static {
        // Read once when the class loads, so the pixel step does not change afterwards.
        DEFAULT_ORDER_SHIFT_STEP = L.getDimensionPixels(R.dimen.child_order_shift_step);
    }
    /**
     * For example, level 2 with a step of 16 pixels gives a 32-pixel gap.
     */
    public static int calculateShiftGap(int shift) {
        return shift * DEFAULT_ORDER_SHIFT_STEP;
    }

    public static int calculateShiftGap(int shift, int shiftFactor) {
        return shift * shiftFactor;
    }

    public final View m_childGap;

    public ChildOrderShiftViewHolder(View childGapView) {
        super(childGapView);
        m_childGap = childGapView.findViewById(R.id.child_order_gap);
        // A missing gap view is only logged; update then does nothing.
        if(m_childGap == null) {
            S.err("Unable to find order child gap view");
        }
    }

    @Override
    public void update(BaseTableRow data) {
        if (data instanceof BaseOrderRow) {
            update((BaseOrderRow) data);
        }
    }

    public void update(BaseOrderRow row) {
        if(m_childGap == null) {
            return;
        }
        final int childShiftLevel = row.childShiftLevel();
        // Both branches set visibility, so reusing the holder for another row does not leave an
        // old gap showing.
        if (childShiftLevel == 0) {
            m_childGap.setVisibility(View.GONE);
        } else {
            ViewGroup.LayoutParams lp = m_childGap.getLayoutParams();
            lp.width = calculateShiftGap(childShiftLevel);
            m_childGap.setLayoutParams(lp);
            m_childGap.setVisibility(View.VISIBLE);
        }
    }
}
