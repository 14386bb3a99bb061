/*
 * Lays out children as cells that mirror one another: every touch is taken away from the children,
 * and a copy is sent to each child, shifted so that it falls at the matching spot inside that
 * child. onInterceptTouchEvent routes all input to onTouchEvent. On ACTION_DOWN, onTouchEvent
 * computes one offset per child into m_offsetX and m_offsetY, and later events reuse those
 * offsets. A tap that ends within the touch slop is delivered to children the finger is not over
 * as ACTION_CANCEL.
 */
package com.lannelor.shared.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.lannelor.shared.activity.combo.IOptionChainTableAdapter;

public class SyncEventRelativeLayout extends RelativeLayout {

	/**
	 * System touch slop in pixels, used to tell a tap from a drag.
	 */
	public int m_touchSlop;
	/**
	 * Position of the last ACTION_DOWN, compared with the ACTION_UP position to detect a tap.
	 */
	public float m_lastX;
	public float m_lastY;
	/**
	 * Per-child offsets subtracted from event coordinates; recomputed on every ACTION_DOWN, so
	 * they only match the current child count from that point on.
	 */
	public float m_offsetX[];
	public float m_offsetY[];
	/**
	 * Kept as Object; the setter accepts only an IOptionChainTableAdapter.
	 */
	public Object m_adapter;

	public SyncEventRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	public final void init(Context ctx) {
		m_touchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();
		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			return super.dispatchTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Swallow framework errors raised while dispatching the touch event.
			return true;
		}
	}

	@Override 
	public boolean onTouchEvent(MotionEvent event) { 
		// Multi-pointer events are consumed without reaching any child.
		if (event.getPointerCount() > 1) {
			return true;
		}
		
		float eventX = event.getX();
		float eventY = event.getY();
		// Saved so the original action can be restored after a child is sent ACTION_CANCEL.
		int oldAction = event.getAction();

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			m_lastX = eventX;
			m_lastY = eventY;
			
			m_offsetX = new float[getChildCount()];
			m_offsetY = new float[getChildCount()];
			
			float x = 0;
			float y = 0;
			Rect rect = new Rect();
			// The origin is the hit-rect corner of the last child containing the touch, or (0,0)
			// if none does.
			for (int idx=0; idx < getChildCount(); idx++) {
				getChildAt(idx).getHitRect(rect);
				if (rect.contains((int)eventX, (int)eventY)) {
					x = rect.left;
					y = rect.top;
				}
			}
			
			for (int idx=0; idx < getChildCount(); idx++) {
				getChildAt(idx).getHitRect(rect);
				
				int width = rect.width();
				// Snaps the touch down to a whole number of widths from the origin. With origin 0,
				// width 100 and x 250, the offset is 200, so the child receives x 50.
				m_offsetX[idx] = (width >= (eventX-x)) ? x : ((int)((eventX-x)/width))*width + x;
				
				int height = rect.height();
				m_offsetY[idx] = (height >= (eventY-y)) ? y : ((int)((eventY-y)/height))*height + y;
			}
		}
		
		if ((event.getAction() == MotionEvent.ACTION_UP)
				&& ((int)Math.abs(eventX - m_lastX) < m_touchSlop)
				&& ((int)Math.abs(eventY - m_lastY) < m_touchSlop)) {
			
			Rect rect = new Rect();
			for (int idx=0; idx < getChildCount(); idx++) {
				View child = getChildAt(idx);
				
				child.getHitRect(rect);
				if (!rect.contains((int)eventX, (int)eventY)) {
					// The event cursor has moved outside of the cell.
					event.setAction(MotionEvent.ACTION_CANCEL);
				}
				
				// The shared event is shifted for this child, then restored, so the next child
				// starts from the real coordinates and action.
				event.setLocation(eventX-m_offsetX[idx], eventY-m_offsetY[idx]);
				child.dispatchTouchEvent(MotionEvent.obtainNoHistory(event));
				event.setLocation(eventX, eventY);				
				event.setAction(oldAction);
			}
		}
		else {
			for (int idx=0; idx < getChildCount(); idx++) {
				View child = getChildAt(idx);
				event.setLocation(eventX-m_offsetX[idx], eventY-m_offsetY[idx]);
				child.dispatchTouchEvent(MotionEvent.obtainNoHistory(event));
				event.setLocation(eventX, eventY);
			}
		}
		// Returning true keeps this layout receiving the rest of the gesture.
		return true; 
	}

	public void adapter(IOptionChainTableAdapter adapter) {
		m_adapter = adapter;
	}

	public Object adapter() {
		return m_adapter;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every touch is intercepted, so children get input only through the copies made in
		// onTouchEvent.
		return true;
	}

}
