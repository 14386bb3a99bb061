/*
 * Turns raw touches on a view into list-item clicks. A down records the touch point, and a move
 * beyond the tolerance cancels it. An up near the recorded point walks up the parents to the
 * enclosing ListView and passes the item's position to the subclass's handleClick. The recorded
 * coordinates also serve as the armed state.
 */
package com.lannelor.shared.columnchooser;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public abstract class WebAppColumnTouchHandler implements View.OnTouchListener {
    /**
     * -1 in either coordinate means no tap is pending; ACTION_DOWN arms it and a move that strays
     * too far resets both.
     */
    public float m_downX = -1;
    public float m_downY = -1;

    public abstract void handleClick(final ListView listView, final int position);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // down
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            m_downX = event.getX();
            m_downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // moved too far away: stop listening
            if (isListening() && !closeToTouchPoint(event)) {
                m_downX = -1;
                m_downY = -1;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // up
            if (activeAndCloseToTouchPoint(event) ) {
                onClick(v);
            }
        }
        // Returning true consumes every event, which keeps the view receiving the move and up
        // events that follow a down.
        return true;
    }

    public final boolean activeAndCloseToTouchPoint(MotionEvent event) {
        return isListening() && closeToTouchPoint(event);
    }

    public final boolean closeToTouchPoint(MotionEvent event) {
        return closeToTouchPoint(event.getX(), event.getY());
    }

    public final boolean closeToTouchPoint(float x, float y) {
        // The tolerance is under 10 pixels on each axis separately: with a down at (100,100), an
        // up at (109,95) clicks, but an up at (110,100) does not.
        return (Math.abs(x - m_downX) < 10.0F
                    && Math.abs(y - m_downY) < 10.0F);
    }

    public final boolean isListening() {
        return m_downX != -1 && m_downY != -1;
    }

    // Walks up the view hierarchy until the enclosing ListView is found
    public final void onClick(View v) {
        final ViewGroup vg = v.getParent() instanceof ViewGroup ? (ViewGroup) v.getParent() : null;
        if (vg == null) {
            return;
        }
        if (vg instanceof ListView) {
            ListView listView = (ListView) vg;
            int position = listView.getPositionForView(v);
            if (position != ListView.INVALID_POSITION) {
                handleClick(listView, position);
            }
        } else {
            // Recurses one parent at a time; reaching a parent that is not a ViewGroup ends
            // without a click.
            this.onClick(vg);
        }
    }
}
