/*
 * Brings a child view on screen inside an AppBarLayout. It collapses the bar, then requests the
 * child's drawing rectangle extended by the height of the bottom padding view.
 */
package com.lannelor.shared.activity.orders;

import android.graphics.Rect;
import android.view.View;

import com.google.android.material.appbar.AppBarLayout;

public class ScrollController {

    public final AppBarLayout m_appBarLayout;
    public final View m_bottomPadding;

    public ScrollController(AppBarLayout appBarLayout, View bottomPadding) {
        m_appBarLayout = appBarLayout;
        m_bottomPadding = bottomPadding;
    }

    public boolean requestChildOnScreen(View child)
    {
        Rect r = new Rect();
        child.getDrawingRect(r);

        // Height is read at call time, so a padding view that has not been laid out adds 0.
        r.bottom += m_bottomPadding.getHeight();

        m_appBarLayout.setExpanded(false);
        return child.requestRectangleOnScreen(r, false);
    }
}
