/*
 * RecyclerView decoration that paints the theme's listDivider drawable under each visible child
 * except the last, drawing after the items so the line sits over them. Children that implement
 * INeedPaintDivider and return false are skipped.
 */
package com.lannelor.shared.ui.table;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration
{
	public static final int[] ATTRS = new int[] { android.R.attr.listDivider };
	public Drawable m_divider;
	
	public interface INeedPaintDivider 
	{
		public boolean needPaintDivider();
	}

	public DividerItemDecoration(Context context)
	{
		// ATTRS holds a single entry, so index 0 is the listDivider drawable; the TypedArray is
		// recycled right after it is read.
		final TypedArray a = context.obtainStyledAttributes(ATTRS);
		m_divider = a.getDrawable(0);
		a.recycle();
	}

	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state)
	{
		// The divider spans the parent's width inside its left and right padding.
		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();

		int childCount = parent.getChildCount();
		// Stopping at childCount - 1 leaves no divider after the last visible child; with zero or
		// one child nothing is drawn.
		for (int i = 0; i < childCount - 1; i++) 
		{
			View child = parent.getChildAt(i);
			if ((child instanceof INeedPaintDivider) && !((INeedPaintDivider) child).needPaintDivider())
				continue;

			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			// For example, a child bottom of 200 with a 4 px bottom margin and a 2 px intrinsic
			// height gives a divider from 204 to 206.
			int top = child.getBottom() + params.bottomMargin;
			int bottom = top + m_divider.getIntrinsicHeight();

			m_divider.setBounds(left, top, right, bottom);
			m_divider.draw(c);
		}
	}
	
	public Drawable divider()
	{
		return m_divider;
	}

}
