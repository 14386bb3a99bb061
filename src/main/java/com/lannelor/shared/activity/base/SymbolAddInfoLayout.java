/*
 * Replaces the proportional shrink with one that takes the overflow from the last shrinkable child
 * first, then moves towards the first. No child goes below a minimum width, which can be set in
 * dips through a layout attribute.
 */
package com.lannelor.shared.activity.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;

public class SymbolAddInfoLayout extends ShrinkedLinearLayout {
    /**
     * Minimum width in pixels for a shrunk child; when no attributes are given it stays 10 without
     * density scaling.
     */
    public int m_minChildWidth;

    public SymbolAddInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_minChildWidth = 10;
        this.init(attrs);
    }

    public final void init(AttributeSet attrs) {
        if (attrs != null) {
            float minChildWidth = (float)this.m_minChildWidth;
            int i = 0;

            for(int cnt = attrs.getAttributeCount(); i < cnt; ++i) {
                String attrName = notNull(attrs.getAttributeName(i));
                if (attrName.equals("min_child_width_dip")) {
                    minChildWidth = attrs.getAttributeFloatValue(i, minChildWidth);
                }
            }

            // Converts dips to pixels with rounding: 10 dip at density 2.0 gives 20.5, which
            // truncates to 20.
            this.m_minChildWidth = (int)(minChildWidth * BaseUIUtil.density() + 0.5F);
        }

    }

    // Shrinks children starting from the last one until the overflow is absorbed.
    @Override
    public void shrinkComponents(int spec, int total, int specWidth, int fixedWidth) {
        // width holds the overflow still to remove; fixedWidth is not used here.
        int width = total - specWidth;

        for(int i = this.getChildCount() - 1; i >= 0; --i) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE && canShrinkChild(child.getLayoutParams().width)) {
                int childWidth = child.getMeasuredWidth();
                // Once the overflow is used up, earlier shrinkable children lose any shrunk width
                // and keep their measured width.
                if (width == 0) {
                    child.setTag(R.integer.shrinked_width_key, null);
                } else {
                    // For example, with an overflow of 50 and a minimum of 20, a last child of 40
                    // becomes 20 and leaves 30. The next child of 100 becomes 70, and the overflow
                    // reaches 0.
                    int newWidth = Math.max(childWidth - width, this.m_minChildWidth);
                    child.setTag(R.integer.shrinked_width_key, newWidth);
                    child.measure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                            spec);
                    baseLineMap().remove(i);
                    width -= childWidth - newWidth;
                    // A zero rate marks the row as shrunk, so a later distribute pass clears these
                    // tags.
                    this.shrinkRate(0.0D);
                }
            }
        }

    }

    /**
     * Turns a null attribute name into an empty string, so the equals check in init is never
     * called on null.
     */
    public static String notNull(String s) {
        return s == null ? "" : s;
    }
}
