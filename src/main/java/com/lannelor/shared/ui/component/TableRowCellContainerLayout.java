/*
 * Caches this row cell's measured size per pair of measure specs, so a repeated onMeasure with the
 * same specs sets the stored size without measuring the children again. Every add or remove of a
 * child clears the cache. The clear then passes up through parents that implement
 * IMeasureCacheInvalidate; where a parent does not, requestLayout is called. The static switches
 * turn caching off for every instance at once. The static counters and timers are updated only
 * while PerformanceStatMgr.s_countStat is set, and resetStat zeroes them.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.lannelor.shared.ui.table.MeasurableLinearLayout;
import com.connection.util.StatDataNano;

import java.util.HashMap;
import java.util.Map;

public class TableRowCellContainerLayout extends MeasurableLinearLayout implements IMeasureCacheInvalidate
{
    /**
     * Shared across all instances; s_measureStat times the whole onMeasure and s_superMeasureStat
     * only the real measure passes.
     */
    public static StatDataNano s_measureStat = new StatDataNano();
    public static StatDataNano s_superMeasureStat  = new StatDataNano();
    public static int s_sameMeasuredDim;
    public static int s_diffMeasuredDim;
    public static int s_measureSkipped;
    public static boolean s_optimizeMeasure = true;
    public static boolean s_muteOptimize;

    /**
     * Starting at -1 makes the first measured size count as different.
     */
    public int m_lastMeasuredWidth = -1;
    public int m_lastMeasuredHeight = -1;

    /**
     * Maps a key from buildMeasureKey to the measured Point.
     */
    public Map m_measureMap = new HashMap();

    public TableRowCellContainerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (PerformanceStatMgr.s_countStat)
            s_measureStat.enter();

        if (s_optimizeMeasure && !s_muteOptimize) {
            // For example, specs 100 and 200 give the key "100_200".
            String measureKey = buildMeasureKey(widthMeasureSpec, heightMeasureSpec);
            // If the public map has been set to null, every call measures through super and
            // nothing is cached.
            if (m_measureMap == null) {
                superMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                Point pt = (Point) m_measureMap.get(measureKey);
                if (pt == null) {
                    superMeasure(widthMeasureSpec, heightMeasureSpec);
                    pt = new Point(getMeasuredWidth(), getMeasuredHeight());
                    m_measureMap.put(measureKey, pt);
                } else {
                    // Children are not measured on this path, so a size change inside a child that
                    // does not go through the add or remove overrides keeps the old size until
                    // invalidateMeasureCache is called.
                    setMeasuredDimension(pt.x, pt.y);
                    if (PerformanceStatMgr.s_countStat)
                        s_measureSkipped++;
                }
            }

            if (PerformanceStatMgr.s_countStat) {
                int measuredWidth = getMeasuredWidth();
                int measuredHeight = getMeasuredHeight();
                // Counts whether this pass gave the same size as the previous counted pass of this
                // instance.
                if ((measuredWidth == m_lastMeasuredWidth) && (measuredHeight == m_lastMeasuredHeight)) {
                    s_sameMeasuredDim++;
                } else {
                    s_diffMeasuredDim++;
                    m_lastMeasuredWidth = measuredWidth;
                    m_lastMeasuredHeight = measuredHeight;
                }
            }
        } else {
            superMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        if (PerformanceStatMgr.s_countStat)
            s_measureStat.exit();
    }

    /**
     * Adds timing around the real LinearLayout measure.
     */
    public void superMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (PerformanceStatMgr.s_countStat)
            s_superMeasureStat.enter();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (PerformanceStatMgr.s_countStat)
            s_superMeasureStat.exit();
    }

    public static String buildMeasureKey(int widthMeasureSpec, int heightMeasureSpec)
    {
        return widthMeasureSpec + "_" + heightMeasureSpec;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Invalidation runs after the child is attached here, while the other overrides invalidate
        // before calling super.
        super.addView(child, index, params);
        invalidateMeasureCache();
    }

    @Override
    public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
        invalidateMeasureCache();
        return super.addViewInLayout(child, index, params);
    }

    @Override
    public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        invalidateMeasureCache();
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    @Override
    public void removeView(View view) {
        invalidateMeasureCache();
        super.removeView(view);
    }

    @Override
    public void removeViewInLayout(View view) {
        invalidateMeasureCache();
        super.removeViewInLayout(view);
    }

    @Override
    public void removeViewsInLayout(int start, int count) {
        invalidateMeasureCache();
        super.removeViewsInLayout(start, count);
    }

    @Override
    public void removeViews(int start, int count) {
        invalidateMeasureCache();
        super.removeViews(start, count);
    }

    @Override
    public void removeAllViewsInLayout() {
        invalidateMeasureCache();
        super.removeAllViewsInLayout();
    }

    /**
     * The cache is cleared first; a parent that implements the interface then takes over
     * invalidation and relayout, otherwise requestLayout is called here.
     */
    @Override
    public void invalidateMeasureCache() {
        m_measureMap.clear();
        ViewParent parent = getParent();
        if (parent instanceof IMeasureCacheInvalidate) {
            ((IMeasureCacheInvalidate) parent).invalidateMeasureCache();
        } else {
            requestLayout();
        }
    }

    /**
     * Only the static counters are reset; each instance's last measured width and height are left
     * as they are.
     */
    public static void resetStat()
    {
        s_measureStat.reset();
        s_superMeasureStat.reset();
        s_sameMeasuredDim = 0;
        s_diffMeasuredDim = 0;
        s_measureSkipped = 0;
    }
}
