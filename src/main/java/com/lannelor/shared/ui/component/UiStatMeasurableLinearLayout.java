/*
 * Adds optional pass counters and an on-screen overlay to the abstract MeasurableLinearLayout.
 * Draw, measure, layout and invalidate each run between enter and exit on their own counter, and
 * the counters are painted over the children. Nothing is counted if stats were disabled when the
 * view was created.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.lannelor.shared.ui.table.MeasurableLinearLayout;

public abstract class UiStatMeasurableLinearLayout extends MeasurableLinearLayout {

    /**
     * Field initializers run after the superclass constructor returns, so these fields still hold
     * their default values if an overridden method is called during that constructor.
     */
    public final UiStatDataNano m_stat = UiStatDataNano.get(Color.RED);

    /**
     * Because it is false until the initializer runs, passes that happen during superclass
     * construction are skipped instead of dereferencing a null m_stat.
     */
    public final boolean m_countStat = m_stat != null;

    public UiStatMeasurableLinearLayout(final Context aContext, final AttributeSet anAtts) {
        super(aContext, anAtts);
    }

    @Override
    public void onDraw(final Canvas aCanvas) {
        // Calling enter before super and exit after makes the counter cover the whole inherited
        // pass.
        if (m_countStat) {
            m_stat.m_drawStat.enter();
        }
        super.onDraw(aCanvas);
        if (m_countStat) {
            m_stat.m_drawStat.exit();
        }
    }

    @Override
    public void dispatchDraw(final Canvas aCanvas) {
        // The overlay is painted after the children so it stays on top of them.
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
