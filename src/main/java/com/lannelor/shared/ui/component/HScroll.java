/*
 * A horizontal scroll view that watches the same touch stream it scrolls with to detect edge
 * swipes and to repace a table adapter. Both onInterceptTouchEvent and onTouchEvent pass each
 * event to onMotionEvent before the normal scroll handling. A down event records the starting
 * finger x and scroll x. An up event compares finger travel, net of content scrolling, against
 * TOLERANCE. A swipe reaches the listener only if the content cannot scroll or began near the
 * matching edge. Every event also goes to paceAdapterIfNecessary.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.table.BaseTableAdapter;
import com.lannelor.shared.util.BaseUIUtil;

import control.Control;

import utils.S;

public class HScroll extends HorizontalScrollView {
	/**
	 * Computed once at class load as a quarter of the screen's shortest side; for example, 1080 px
	 * gives 270 px of net finger travel before a swipe counts.
	 */
	public static final float TOLERANCE = (float)(0.25 * BaseUIUtil.screenShortestSide(SharedFactory.getTwsApp().instance()));
	/**
	 * Float.MAX_VALUE is the "no gesture started" marker; onUp restores it, so the next MOVE can
	 * start a gesture without a DOWN.
	 */
	public float m_touchXStart = Float.MAX_VALUE;
	public int m_scrollXStart;
	public BaseTableAdapter m_paceAdapter;
	/**
	 * m_pace is applied on up or outside, and m_scrollPace while pressing or moving; a zero m_pace
	 * turns pacing off entirely.
	 */
	public long m_pace;
	public long m_scrollPace;
	public IHScrollListener m_listener;
	
	public interface IHScrollListener {
		void onSwipe(boolean toRight);
	}
	
	public HScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		onMotionEvent(e);
		// The event is only observed here; the interception decision stays with the superclass.
		return super.onInterceptTouchEvent(e);
	};
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		try {
			onMotionEvent(e);
			return super.onTouchEvent(e);
		} catch (IllegalArgumentException e1) {
			// HorizontalScrollView.onTouchEvent may throw; the event is treated as consumed
			return true;
		}
	}	

	public final void onMotionEvent(MotionEvent e) {
		final int action = e.getAction();
		final int masked = action & MotionEvent.ACTION_MASK;
		switch (masked) {
		case MotionEvent.ACTION_UP:
			onUp(e);
			break;
		case MotionEvent.ACTION_MOVE:
			// Covers gestures whose DOWN was never seen here, so the first MOVE becomes the start
			// point.
			if (m_touchXStart == Float.MAX_VALUE) {
				onStart(e);
			}
			break;
		case MotionEvent.ACTION_DOWN:
			onStart(e);
			break;
		}
		paceAdapterIfNecessary(e);
	}

	public void onStart(MotionEvent e) {
		m_touchXStart = e.getX();
		m_scrollXStart = getScrollX();
		if (Control.logAll()) log("Start delta: txS:" + m_touchXStart + " scrlxS:" + m_scrollXStart);
	}

	public final void onUp(MotionEvent e) {
		float x = e.getX();
		int scrollx = getScrollX();
		float horizontalScroll = (m_scrollXStart - scrollx); 
		// The content's own scrolling is subtracted from the finger travel. Example: touch starts
		// at x=500 with scrollX 0 and ends at x=100 with scrollX 400; horizontalScroll is -400, so
		// delta = 100-500+400 = 0 and no swipe fires.
		float delta = x - m_touchXStart - horizontalScroll;
		final float tolerance = TOLERANCE;
		int max = getScrollMax();
		int chldwdt = getChildWidth();
		
		if (Control.logAll()) {
			log("UP delta:" + delta + " tolerance:" + tolerance + " max:" + max + " chld:" + chldwdt + " tx:" + x + " txS:" + m_touchXStart + " scrlx:" + scrollx + " scrlxS:" + m_scrollXStart);
		}
		
		if (delta > tolerance) {
			// Finger moved right: report only if nothing scrolls (max < 1) or the start scroll was
			// within 10% of the child width from the left. With a 1000 px child, scrollX must
			// start below 100.
			if (max < 1 || Math.abs(m_scrollXStart) < chldwdt * 0.1) {
				notify(false);
			}
		} else //keep this else here!
		 if (delta < -tolerance) {
			// Finger moved left: report only if the start scroll was within 10% of the child width
			// from max.
			if (max < 1 || Math.abs(m_scrollXStart - max) < chldwdt * 0.1) {
				notify(true);
			}
		}
		m_touchXStart = Float.MAX_VALUE;
	}
	
	public final void notify(boolean right) {
		IHScrollListener l = m_listener;
		if (l != null) {
			l.onSwipe(right);
		}
	    if (Control.logAll()) log("Swipe right:" + right);
	}
	
	public final void paceAdapterIfNecessary(final MotionEvent e) {
		final BaseTableAdapter pacer = m_paceAdapter;
		if (pacer != null && m_pace != 0) {
			final int action = e.getAction();
			final int masked = action & MotionEvent.ACTION_MASK;
			switch (masked) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_OUTSIDE:
				pacer.pace(m_pace);
				break;				
			case MotionEvent.ACTION_DOWN:				
			case MotionEvent.ACTION_MOVE:
				pacer.pace(m_scrollPace);
				break;	
			}
		}		
	}	
	
	public int getScrollMax() {
		int chldwdt = getChildWidth();
		// Scroll range is the child width minus the inner width. A 1500 px child in a 1000 px view
		// without padding gives 500. No child or a zero-width child gives -1, which onUp treats
		// like "cannot scroll".
		return chldwdt > 0 ? chldwdt - (getWidth() - getPaddingLeft() - getPaddingRight()) : -1;
	}

	private int getChildWidth() {
		View c = this.getChildAt(0);
		return c != null ? c.getWidth() : -1;
	}
	
	public final void log(String msg) {
		if (Control.logAll()) {
			S.log("HScroll:" + msg, true);
		}		
	}
	
	public void setHScrollListener(IHScrollListener l) {
		m_listener = l;
	}
}
