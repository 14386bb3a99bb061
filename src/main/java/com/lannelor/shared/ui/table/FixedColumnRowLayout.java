/*
 * Lays out one table row that has a fixed part and a horizontally scrolling part. Visible children
 * not marked scrollable close a vertical band, and the band's height is the tallest child seen
 * since the previous band. Scrollable children sit at the current band's top, after the fixed
 * width. The owner feeds m_fixedWidth, m_horizontalOffset and m_parentWidth through setters.
 * onMeasure sizes the row from these values and caches the RTL direction, and onLayout then places
 * children from that direction and the same values. m_fixedView is picked in both passes and gives
 * getFixedWidth its value; the query methods read positions left by the last layout.
 */
package com.lannelor.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.shared.ui.component.IFixedColumnsWrapperLayout;
import com.lannelor.shared.util.BaseUIUtil;

// Wraps one or multiple views which should be in the same row.
// Non-scrollable views are stacked vertically, scrollable ones are placed after the fixed width.
public class FixedColumnRowLayout extends ViewGroup implements IFixedColumnsWrapperLayout, DividerItemDecoration.INeedPaintDivider {
	public FixedColumnRowLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FixedColumnRowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

    /**
     * When a child is added with other params, ViewGroup swaps them for one made by
     * generateLayoutParams(p), so converted children start with fixed and scrollable both false.
     */
    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
         return p instanceof LayoutParams;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    public LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }
    
    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
     }

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The direction is read once and cached; on every measure it is applied again to this view
		// and to each child.
		if (m_isInRtl == null) {  
			m_isInRtl = BaseUIUtil.isInRtl();
		}
		setLayoutDirection(m_isInRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
		
		int childCount = getChildCount();
        boolean onlyFixed = isOnlyFixed();
        // Unspecified width is the default spec, used for scrollable children and for fixed
        // children whose width is WRAP_CONTENT or 0.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	    // A zero parent width means the owner never set it, so the screen width is used and kept
	    // for later passes.
	    if (m_parentWidth == 0) {
	    	m_parentWidth = BaseUIUtil.getScreenWidth(getContext());
	    }
		int fullWidthSpec = View.MeasureSpec.makeMeasureSpec(m_parentWidth, View.MeasureSpec.EXACTLY);
        int fixedWidth = 0, fixedHeight = 0, maxRowHeight = 0, scrollableViewsMaxWidth = 0;
        for (int i = 0; i < childCount; i ++) {
			View view = getChildAt(i);
			view.setLayoutDirection(m_isInRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        	if (view.getVisibility() != View.GONE) {
	    	    LayoutParams lp = (LayoutParams)view.getLayoutParams();
	    	    boolean viewIsScrollableHorizontally = lp.scrollable();
	    	    int viewWidthSpec = widthSpec;
	    	    if (!viewIsScrollableHorizontally) {
	        	    if (lp.width > 0) {
	        	    	viewWidthSpec = View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY);
	        	    } else if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
	        	    	viewWidthSpec = fullWidthSpec;
	        	    }
	    	    } 
	    		// Only a positive height is exact; MATCH_PARENT and WRAP_CONTENT both measure
	    		// unbounded.
	    		int viewHeightSpec = lp.height > 0 ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY) :
	        		View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	        	view.measure(viewWidthSpec, viewHeightSpec);
	    		int totalViewWidth = view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
	    		int totalViewHeight = view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
	    	    if (viewIsScrollableHorizontally) {
	    	    	scrollableViewsMaxWidth = Math.max(totalViewWidth, scrollableViewsMaxWidth);
				} else {
					// fixed, or it was the first, or the one that was marked specially
			    	if (m_fixedView == null) {
			    		m_fixedView  = view;
			    	} else {
			    	   	if (lp.fixed()) {
				    		m_fixedView  = view;
			    	   	}
			    	} 
	    			fixedWidth = Math.max(totalViewWidth, fixedWidth);
	    		}
			    // Example: a scrollable child of height 40, then fixed children of 30 and 50, give
			    // bands of 40 and 50, so the height is 90. Scrollable children after the last
			    // fixed one add no height.
			    maxRowHeight = Math.max(totalViewHeight, maxRowHeight);
				// for rows, that do not have any scrollable view - add to the total height
			    if (!viewIsScrollableHorizontally) {
			    	fixedHeight += maxRowHeight;
			    	maxRowHeight = 0;
			    }
        	}
        }
		int width, height;
		// Example: fixed-only content 300 wide with a parent width of 1080 measures 1080; with
		// m_fixedWidth 200 and a widest scrollable child of 900 it measures 1100, before
		// resolveSize applies the parent's spec.
		if (onlyFixed) {
			width = Math.max(fixedWidth, m_parentWidth);
		} else {
			width = m_fixedWidth + scrollableViewsMaxWidth; 
		}
		width = View.resolveSize(width, widthMeasureSpec);
		height = View.resolveSize(fixedHeight, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
	    int childCount = getChildCount();
	    // l0 is the start edge: paddingStart in LTR, or width minus paddingStart in RTL. x below
	    // is measured from it toward the end.
	    int l0 = m_isInRtl ? getWidth() - getPaddingStart() : getPaddingStart();
	    int fixedWidth = m_fixedWidth;
	    int offset = m_horizontalOffset;
	    boolean onlyFixed = isOnlyFixed();
	    int top = 0, maxRowHeight = 0;
	    int fixedLeftMargin = getPaddingStart();
	    for (int i = 0; i < childCount;  i ++) {
	        View view = getChildAt(i);
	        if (view.getVisibility() != View.GONE) {
	    	    LayoutParams lp = (LayoutParams)view.getLayoutParams();
	    		int w = view.getMeasuredWidth();
	    		int left, right;
	    		int viewHeight = view.getMeasuredHeight();
	    	    boolean viewIsScrollableHorizontally = lp.scrollable();
	    	    // Non-scrollable MATCH_PARENT children are widened at layout to at least
	    	    // m_parentWidth.
	    	    if (!viewIsScrollableHorizontally && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
	    	    	w = Math.max(w, m_parentWidth);
	    	    }
	    		if (m_isInRtl) {
	    			// RTL mirrors LTR: right = l0 - rightMargin - x, so a positive offset moves
	    			// fixed children toward the end edge rather than the start.
	    			int x = (viewIsScrollableHorizontally ? fixedWidth + fixedLeftMargin : (onlyFixed ? 0 :  offset));
	    			right = l0 - lp.rightMargin - x; 
	    			left =  right - w; 
	    		} else {
	    			// In LTR with no padding or margins, m_fixedWidth 200 and offset 50, a fixed
	    			// child starts at -50 and a scrollable one at 200; when only fixed children
	    			// exist the offset is ignored.
	    			int x = (viewIsScrollableHorizontally ? (fixedWidth + fixedLeftMargin) : (onlyFixed ? 0 :  -offset));
	    			left = l0 + lp.leftMargin + x;
	    			right = left + w;
	    		}
	    		// Vertical placement uses the same banding as onMeasure, so heights agree with the
	    		// measured total.
	    		int topForChild = top + lp.topMargin;
	    	    view.layout(left, topForChild, right, topForChild + viewHeight);
	    	    maxRowHeight = Math.max(viewHeight + lp.topMargin + lp.bottomMargin, maxRowHeight);
	    		// for rows, that do not have any scrollable view - add to the total height and reset the row height
	    	    if (!viewIsScrollableHorizontally) {
					// Same selection rule as in onMeasure, repeated here.
					if (m_fixedView == null) {
						m_fixedView = view;
					} else {
						if (lp.fixed()) {
							m_fixedView = view;
						}
					}
	    	    	top += maxRowHeight;
	    	    	maxRowHeight = 0;
	    	    }
	        }
	    }
	}

	/**
	 * Returns true when no non-GONE child is scrollable, including when there are no children.
	 */
	public boolean isOnlyFixed() {
        boolean onlyFixed = true;
        for (int i = getChildCount() - 1; i >= 0; i --) {
			View view = getChildAt(i);
        	if (view.getVisibility() != View.GONE) {
        	    if (((LayoutParams)view.getLayoutParams()).scrollable()) {
            	    onlyFixed = false;
            	    break;
        	    }
        	}
        }
        return onlyFixed;
	}
	
	/**
	 * scrollable sends a child to the scrolling part; fixed marks the preferred m_fixedView among
	 * non-scrollable children. Both default to false.
	 */
	static public class LayoutParams extends MarginLayoutParams {
	    public LayoutParams(Context c, AttributeSet attrs) {
	        super(c, attrs);
	    }
	    
	    public LayoutParams(ViewGroup.LayoutParams p) {
	        super(p);
	    }

    	public void fixed(boolean value) {
    		m_fixed = value;
    	}

	    public boolean fixed() {
	    	return m_fixed;
	    }

    	public void scrollable(boolean value) {
    		m_scrollable = value;
    	}

	    public boolean scrollable() {
	    	return m_scrollable;
	    }
	    
	    public boolean m_fixed, m_scrollable;
	}
	
	public int getFixedWidth() {
		// Returns 0 until a fixed view has been chosen by a measure or layout pass.
		return m_fixedView != null ? m_fixedView.getMeasuredWidth() : 0; 
	}

	/**
	 * Shifts the laid-out non-scrollable children directly without requesting layout; the next
	 * onLayout places them again from m_horizontalOffset.
	 */
	public void moveFixedHorizontally(int horizontalOffset) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i ++) {
			View view = getChildAt(i);
        	if (view.getVisibility() != View.GONE) {
        	    if (!((LayoutParams)view.getLayoutParams()).scrollable()) {
            	    view.offsetLeftAndRight(horizontalOffset);
        	    }
        	}
        }
	}

	@Override
	public void showShadow(boolean value) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i ++) {
			View view = getChildAt(i);
        	// INVISIBLE children are skipped as well as GONE ones.
        	if (view.getVisibility() == View.VISIBLE) {
        		if (view instanceof IFixedColumnsWrapperLayout) {
        			((IFixedColumnsWrapperLayout)view).showShadow(value);
        		}
        	}
        }
	}

    /**
     * Uses the laid-out width plus margins of the widest scrollable child, or 0 when there is
     * none.
     */
    public int getHorizontalScrollRange() {
    	int x = 0;
        for (int i = getChildCount() - 1; i >= 0; i --) {
			View view = getChildAt(i);
        	if (view.getVisibility() != View.GONE) {
	    	    LayoutParams lp = (LayoutParams)view.getLayoutParams();
	    	    if (lp.scrollable()) {
	    	    	x = Math.max(view.getWidth() + lp.leftMargin + lp.rightMargin, x);
	    	    }
        	}
        }
    	return x;
    }

    // helpers to make sure that 'fixed' property is properly set
	static public void markAsScrollable(View child) {
		((LayoutParams)child.getLayoutParams()).scrollable(true);
	}

	/**
	 * Children with other params are left unchanged rather than cast.
	 */
	static public void markAsFixed(View child) {
		// the view may carry other LayoutParams, so make sure it's our LayoutParams here
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params instanceof LayoutParams) {
			((LayoutParams)params).fixed(true);
		}
	}

    /**
     * LTR returns the largest right edge plus margin among scrollable children, or -1 if there are
     * none. RTL returns the smallest left edge minus margin, or m_parentWidth + 1 if there are
     * none.
     */
    public int getScrollableEnd() {
        int layoutDirection = getLayoutDirection();
    	boolean reversed = layoutDirection == View.LAYOUT_DIRECTION_RTL;
    	int end = reversed ? m_parentWidth + 1 : -1;
    	for (int i = getChildCount() - 1; i >= 0; i --) {
			View child = getChildAt(i);
        	if (child.getVisibility() != View.GONE) {
        	    LayoutParams lp = (LayoutParams)child.getLayoutParams();
        	    if (lp.scrollable()) {
        	    	int x;
        	    	if (reversed) {
        	    		x = child.getLeft() - lp.leftMargin;
        	    	} else {
        	    		x = child.getRight() + lp.rightMargin;
        	    	}
        	    	if (reversed) {
        	    		end = Math.min(x, end);
        	    	} else { 
        	    		end = Math.max(x, end);
        	    	}
        	    }
        	}
        }
		return end;
    }

	/**
	 * These setters only store values; they take effect at the next measure or layout pass.
	 */
	public void fixedWidth(int value) {
		m_fixedWidth = value;
	}
	
	public void horizontalOffset(int value) {
		m_horizontalOffset = value;
	}

	public void needPaintDivider(boolean value) {
		m_needPaintDivider = value;
	}

	@Override
	public boolean needPaintDivider() {
		return m_needPaintDivider;
	}

	public void parentWidth(int value) {
	    m_parentWidth = value;
    }

	public Paint m_debugPaint = null;
	public int m_fixedWidth;
	public int m_horizontalOffset;
	public int m_parentWidth;
	public boolean m_needPaintDivider = true;
	public View m_fixedView;
	/**
	 * Null until the first onMeasure.
	 */
	public Boolean m_isInRtl;
}
