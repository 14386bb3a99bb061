/*
 * Paints a solid background behind a cell's text, narrowed to the text's width instead of filling
 * the whole cell. draw takes padding and gravity from the TextView that the IRealWidthTextView
 * owner supplies, and the text width from textWidth(). It then shrinks the bounds toward the
 * aligned edge, mirrored for right-to-left layouts. The color comes from background(), and 0 means
 * nothing is drawn.
 */
package com.lannelor.shared.ui.table;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.TextView;

import com.lannelor.shared.ui.BaseDrawable;
import com.lannelor.shared.util.BaseUIUtil;

public class MktDataColumnDrawable extends BaseDrawable {

    public final IRealWidthTextView m_parent;
    public final Rect m_bounds = new Rect();
    public Boolean m_isInRtl;
    public int m_background;

    public MktDataColumnDrawable(final IRealWidthTextView t) {
        m_parent = t;
    }

    @Override
    public void draw(Canvas canvas) {
        // Layout direction is read only on the first draw and then cached, so later direction
        // changes are not picked up.
        if (m_isInRtl == null) m_isInRtl = BaseUIUtil.isInRtl();
        // A color of 0 counts as "no background", so the rect is never drawn.
        if (m_background == 0) return;
        copyBounds(m_bounds);

        if (m_parent != null) {
            final IRealWidthTextView parent = m_parent;
            if (parent.getTextViewForBg() != null) {
                final TextView t = parent.getTextViewForBg();

                m_bounds.right -= t.getPaddingRight();
                m_bounds.left += t.getPaddingLeft();
                m_bounds.bottom -= t.getPaddingBottom();
                m_bounds.top += t.getPaddingTop();

                // END alignment means the text sits at the trailing edge. In LTR with bounds
                // 0..200, padding 10 on each side and textWidth 50, the rect becomes left 140,
                // right 190. In RTL the trailing edge is the left one, so right = left + width.
                // START mirrors this.
                if ((t.getGravity() & Gravity.END) == Gravity.END) {
                    if (m_isInRtl) {
                        m_bounds.right = Math.max((int) (m_bounds.left + parent.textWidth()), 0);
                    } else {
                        m_bounds.left = Math.max((int) (m_bounds.right - parent.textWidth()), 0);
                    }
                } else if ((t.getGravity() & Gravity.START) == Gravity.START) {
                    if (m_isInRtl) {
                        m_bounds.left = Math.max((int) (m_bounds.right - parent.textWidth()), 0);
                    } else {
                        m_bounds.right = Math.max((int) (m_bounds.left + parent.textWidth()), 0);
                    }
                }

                // Large padding can invert the rect: a 20px cell with 15px padding on each side
                // gives left 15, right 5. These lines collapse it to zero size instead.
                if (m_bounds.right < m_bounds.left) m_bounds.right = m_bounds.left;
                if (m_bounds.bottom < m_bounds.top) m_bounds.bottom = m_bounds.top;
            }
        }

        PAINT.setColor(m_background);
        canvas.drawRect(m_bounds, PAINT);
    }

    public void background(int color) {
        m_background = color;
    }

    public interface IRealWidthTextView {

        TextView getTextViewForBg();

        float textWidth();
    }
}
