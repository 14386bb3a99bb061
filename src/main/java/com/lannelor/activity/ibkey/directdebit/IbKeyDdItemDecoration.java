/*
 * Draws a horizontal divider above a list row when that row and the row before it, in adapter
 * order, both have view types that allow it. getItemOffsets and onDraw use the same isDecorate
 * test, so the gap reserved at the top of a row matches where the divider is painted. The divider
 * is the theme's listDivider drawable, read once in the constructor. If that drawable is missing,
 * rows get no offset and nothing is drawn.
 */
package com.lannelor.activity.ibkey.directdebit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import utils.S;

public class IbKeyDdItemDecoration extends RecyclerView.ItemDecoration {
	
	////////////////////////////////////////////////////////////////////////
	// constants
	
	public static final int[] ATTRS = new int[] { android.R.attr.listDivider };
	
	////////////////////////////////////////////////////////////////////////
	// members
	
	public Drawable mDivider;
	public final Rect mBounds = new Rect();
	
	////////////////////////////////////////////////////////////////////////
	// methods
	
	public IbKeyDdItemDecoration(final Context context) {
		// Read the system's divider Drawable by its attribute.
		TypedArray a = context.obtainStyledAttributes(ATTRS);
		// If the theme has no listDivider, mDivider stays null and both onDraw and getItemOffsets
		// become no-ops.
		if((mDivider = a.getDrawable(0)) == null) {
			S.warning("@android:attr/listDivider was not set in the theme used for this IbKeyDdItemDecoration. Please set that attribute all call setDrawable()");
		}
		// The TypedArray must be recycled once the drawable is read, and must not be used after
		// this.
		a.recycle();
	}
	
	/**
	 * A divider sits between two positions only when the earlier type may be followed by one and
	 * the later type may be preceded by one. Example: type 8 then type 0 gives isDecorateAfter(8)
	 * true and isDecorateBefore(0) true, so a divider is drawn; type 0 then type 1 fails because
	 * isDecorateAfter(0) is false.
	 */
	public final boolean isDecorate(final int position1, final int position2, final RecyclerView.Adapter adapter) {
		return isDecorateAfter(adapter.getItemViewType(position1)) &&
			isDecorateBefore(adapter.getItemViewType(position2));
	}
	
	public final boolean isDecorate(final View child, final RecyclerView parent, final RecyclerView.Adapter adapter) {
		final int position2 = parent.getChildAdapterPosition(child);
		// Position 0 has no predecessor, and a child no longer bound to the adapter reports
		// NO_POSITION (-1). Both fail this test and get no divider.
		if(position2 >= 1) {
			final int position1 = position2 - 1;
			if(isDecorate(position1, position2, adapter)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if((parent.getLayoutManager() == null) || (mDivider == null)) return;
		final RecyclerView.Adapter adapter = parent.getAdapter();
		if(adapter == null) return;
		
		// The clip set below is undone in the finally block, so it cannot leak into later drawing
		// on the same canvas.
		c.save();
		try {
			final int left;
			final int right;
			// With clipToPadding, the divider spans only the area inside the horizontal padding.
			// The canvas is clipped so dividers of rows scrolled under the padding do not paint
			// over it.
			if(parent.getClipToPadding()) {
				left = parent.getPaddingLeft();
				right = parent.getWidth() - parent.getPaddingRight();
				c.clipRect(left, parent.getPaddingTop(), right, parent.getHeight() - parent.getPaddingBottom());
			}
			else {
				left = 0;
				right = parent.getWidth();
			}
			
			final int childCount = parent.getChildCount();
			// Starts at 0 because the first visible child may have an off-screen predecessor;
			// isDecorate checks adapter positions.
			for(int i = 0; i < childCount; i++) {
				final View child = parent.getChildAt(i);
				if(isDecorate(child, parent, adapter)) {
					// These bounds include the top offset added by getItemOffsets, so mBounds.top
					// is the top of the reserved gap. A divider of intrinsic height fills that gap
					// exactly, and adding translationY keeps it with rows that are being animated.
					parent.getDecoratedBoundsWithMargins(child, mBounds);
					final int top = mBounds.top + Math.round(child.getTranslationY());
					final int bottom = top + mDivider.getIntrinsicHeight();
					mDivider.setBounds(left, top, right, bottom);
					mDivider.draw(c);
				}
			}
		}
		finally {
			c.restore();
		}
	}
	
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		if(mDivider != null) {
			final RecyclerView.Adapter adapter = parent.getAdapter();
			if((adapter != null) && isDecorate(view, parent, adapter)) {
				// Reserves the divider's intrinsic height above the row; onDraw paints into this
				// gap.
				outRect.set(0, mDivider.getIntrinsicHeight(), 0, 0);
				return;
			}
		}
		// Rows without a divider are explicitly given no extra space.
		outRect.set(0, 0, 0, 0);
	}
	
	// view types that may be followed by a divider
	public final boolean isDecorateAfter(final int itemViewType) {
		boolean ret = false;
		// Types 0 and 2 are absent here, so a row of either type is never followed by a divider.
		if(	(itemViewType == 1) ||
			(itemViewType == 3) ||
			(itemViewType == 9) ||
			(itemViewType == 8) ||
			(itemViewType == 4) ||
			(itemViewType == 10) ||
			(itemViewType == 6) ||
			(itemViewType == 7) ||
			(itemViewType == 5)
		){
			ret = true;
		}
		return ret;
	}
	
	// view types that may be preceded by a divider
	public final boolean isDecorateBefore(final int itemViewType) {
		boolean ret = false;
		// Types 5, 7 and 8 appear only in the after list and type 0 only in this one, so the rule
		// is not symmetric.
		if(	(itemViewType == 1) ||
			(itemViewType == 3) ||
			(itemViewType == 4) ||
			(itemViewType == 9) ||
			(itemViewType == 10) ||
			(itemViewType == 0) ||
			(itemViewType == 6)
		){
			ret = true;
		}
		return ret;
	}
}
