/*
 * Watches touches passing through the chart container without consuming them. When a drag proves
 * horizontal, it tells the nearest enclosing XScroll to stop scrolling until the finger lifts or
 * the gesture is cancelled. m_touchX, m_touchY and m_scrollStopped carry state across the down,
 * move and up events of one gesture.
 */
package com.lannelor.shared.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * @Purpose:
 *  - This container class is needed for TradingView Chart to allow the scrolling through the chart to turn off the parent's
 *  scrolling
 */
public class TradingViewChartContainer extends FrameLayout
{
    public float m_touchX, m_touchY;
    public static int m_touchSlop;
    public boolean m_scrollStopped;

    public TradingViewChartContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Touch slop is the platform distance a finger may move before the motion counts as a
        // drag.
        m_touchSlop	= ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Without a Handler the view is not attached to a window, so every event is intercepted
        // and children get none.
        if (getHandler() == null)
        {
            return true;
        }

        processNonInteractive(event);

        return super.onInterceptTouchEvent(event);
    }

    public void processNonInteractive(MotionEvent e)
    {
        int action = e.getActionMasked();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                m_touchX = e.getX();
                m_touchY = e.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                if ( ! m_scrollStopped)
                {
                    float totalX		= e.getX();
                    float totalY		= e.getY();
                    float deltaX		= Math.abs(totalX - m_touchX);
                    float deltaY		= Math.abs(totalY - m_touchY);
                    // A move counts as horizontal only if x movement dominates and exceeds the
                    // slop: dx 30, dy 10 with slop 16 stops the parent, while dx 10, dy 30 does
                    // not.
                    boolean hScroll		= (deltaX > deltaY) && (deltaX > m_touchSlop);

                    if (hScroll)
                    {
                        stopScroll(1, true);
                        m_scrollStopped = true;
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (m_scrollStopped)
                {
                    stopScroll(1, false);
                }

                // Reset on every up or cancel so the next gesture starts fresh; scrolling is
                // re-allowed only if this gesture stopped it.
                m_scrollStopped = false;

                break;
        }
    }

    /**
     * Walks up the view tree to the first XScroll ancestor and stops or allows it with the given
     * id; nothing happens if there is none.
     */
    public void stopScroll(long scrollID, boolean stop)
    {
        ViewParent parent = getParent();
        while (parent != null)
        {
            if (parent instanceof XScroll)
            {
                XScroll xScroll	= (XScroll)parent;
                if (stop)
                {
                    xScroll.stopScroll(scrollID);
                }
                else
                {
                    xScroll.allowScroll(scrollID);
                }

                break;
            }
            parent = parent.getParent();
        }
    }
}
