/*
 * Adds the same optional pass counters and overlay to TableRowCellContainerLayout. Here the whole
 * draw call is wrapped rather than onDraw, so the draw counter also covers background and child
 * drawing. Nothing is counted if stats were disabled when the view was created.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

public class UiStatTableRowCellContainerLayout extends TableRowCellContainerLayout {

    /**
     * The superclass constructor runs before this initializer, so these fields are still default
     * during construction.
     */
    public final UiStatDataNano m_stat = UiStatDataNano.get(Color.RED);

    /**
     * Being false until initialized, it makes any override called during construction skip
     * counting.
     */
    public final boolean m_countStat = m_stat != null;

    public UiStatTableRowCellContainerLayout(final Context aContext, final AttributeSet anAtts) {
        super(aContext, anAtts);
    }

    @Override
    public void draw(final Canvas aCanvas) {
        // Because draw also calls dispatchDraw, the overlay is painted while the draw counter is
        // still inside enter.
        if (m_countStat) {
            m_stat.m_drawStat.enter();
        }
        super.draw(aCanvas);
        if (m_countStat) {
            m_stat.m_drawStat.exit();
        }
    }

    @Override
    public void dispatchDraw(final Canvas aCanvas) {
        // The overlay is painted after the children so they do not cover it.
        super.dispatchDraw(aCanvas);
        if (m_countStat) {
            m_stat.paintStat(aCanvas, this);
        }
    }

    @Override
    public void onMeasure(final int aWidthMeasureSpec, final int aHeightMeasureSpec) {
        if (m_countStat) {
            m_stat.m_measureStat.enter();
        }
        super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);
        if (m_countStat) {
            m_stat.m_measureStat.exit();
        }
    }

    @Override
    public void onLayout(final boolean isChanged, final int aLeft, final int aTop, final int aRight, final int aBottom) {
        if (m_countStat) {
            m_stat.m_layoutStat.enter();
        }
        super.onLayout(isChanged, aLeft, aTop, aRight, aBottom);
        if (m_countStat) {
            m_stat.m_layoutStat.exit();
        }
    }

    @Override
    public void invalidate() {
        if (m_countStat) {
            m_stat.m_invalidateStat.enter();
        }
        super.invalidate();
        if (m_countStat) {
            m_stat.m_invalidateStat.exit();
        }
    }
}
