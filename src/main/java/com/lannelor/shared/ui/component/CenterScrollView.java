package com.lannelor.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that scrolls once to a default position (top, center or bottom) after its
 * first layout with a child. {@link #reset()} allows to repeat it on the next layout.
 */
public class CenterScrollView extends ScrollView
{
    public static enum ScrollPosition
    {
        TOP, CENTER, BOTTOM;
    }

    public ScrollPosition m_defaultScrollPosition = ScrollPosition.CENTER;
    public boolean m_scrolledOnce;

    public CenterScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Clears the flag and requests layout so the default scroll repeats on the next pass.
     */
    public void reset()
    {
        m_scrolledOnce = false;
        requestLayout();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Waits for a child to exist, so a layout before content is added does not use up the
        // single scroll.
        if (!m_scrolledOnce && getChildAt(0) != null)
        {
            m_scrolledOnce = true;
            switch (m_defaultScrollPosition)
            {
            case TOP:
                scrollTo(0, 0);
                break;
            case CENTER:
                // Half the max scroll is the middle; ScrollView clamps it to a valid value.
                scrollTo(0, maxScrollY() / 2);
                break;
            case BOTTOM:
                scrollTo(0, maxScrollY());
                break;
            }
        }
    }

    /** The child height minus the visible height: the max scroll, which ScrollView clamps to a valid value. */
    private int maxScrollY()
    {
        return getChildAt(0).getHeight() - getHeight() + getPaddingTop() + getPaddingBottom();
    }

    /**
     * Sets the position to which the view will be scrolled at creation.
     * @param position Scroll position.
     */
    public void scrollPosition(ScrollPosition position)
    {
        m_defaultScrollPosition = position;
    }
}
