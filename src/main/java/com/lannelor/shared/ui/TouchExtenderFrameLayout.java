/*
 * Stretches the touch area of the first child across the whole frame. Every touch is intercepted,
 * then a copy is sent to that child with x clamped into the child's width, so touches beside it
 * land on its nearest edge. The y coordinate is passed through unchanged.
 */
package com.lannelor.shared.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class TouchExtenderFrameLayout extends FrameLayout {

	/**
	 * Reused hit-rect buffer, filled from the first child on each touch.
	 */
	public Rect m_bounds;

	public TouchExtenderFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public final void init() {
		m_bounds = new Rect();
	}
		
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		
		View child = getChildAt(0);
		child.getHitRect(m_bounds);

		MotionEvent newEvent = MotionEvent.obtain(event);
		
		// Clamp the x coordinate into the first child's horizontal bounds.
		if (x < m_bounds.left) {
			newEvent.setLocation(0, y);
		} else if (x > m_bounds.right) {
			newEvent.setLocation(m_bounds.width()-1, y);
		} else {
			newEvent.setLocation(x-m_bounds.left, y);
		}
		
	    child.dispatchTouchEvent(newEvent);
	    // The copy is recycled after dispatch; the original event is left untouched for the
	    // caller.
	    newEvent.recycle();
		
	    return true;
	}
		
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepting every touch ensures the clamping in onTouchEvent applies even to touches
		// inside the child.
		return true;
	}

}
