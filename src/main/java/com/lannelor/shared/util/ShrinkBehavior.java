/*
 * Shrinks the child's height so it fits between an app bar and a bottom sheet, using either the
 * sheet's full height when expanded or its peek height otherwise. Each measure or
 * dependency-change callback uses locateDependencies to fill the four fields from the parent's
 * dependency list, reads them, then calls clearDependencies. The fields therefore hold references
 * only during a single callback.
 */
package com.lannelor.shared.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;

/**
 * Coordinator behavior that shrinks the child view so it fits between the AppBar and the
 * bottom sheet (expanded height or peek height).
 */
public class ShrinkBehavior extends AppBarLayout.ScrollingViewBehavior {

	private AppBarLayout m_appBarLayout;
	private AppBarLayout.Behavior m_appBarBehavior;
	private View m_bottomSheet;
	private BottomSheetBehavior m_bottomSheetBehavior;

	/**
	 * View resize behavior.
	 *
	 * @param context context
	 * @param attrs   set of attributes (from XML)
	 */
	public ShrinkBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Keeps the first app bar and the first bottom sheet found, never replacing a field that is
	 * already set, and stops scanning once both are set.
	 */
	private void locateDependencies(List<View> dependencies) {
		for (int i = 0, size = dependencies.size(); i < size; i++) {
			View dep = dependencies.get(i);
			CoordinatorLayout.Behavior behavior =
				((CoordinatorLayout.LayoutParams) dep.getLayoutParams()).getBehavior();

			if (m_appBarBehavior == null && behavior instanceof AppBarLayout.Behavior)
			{
				m_appBarBehavior = (AppBarLayout.Behavior) behavior;
				m_appBarLayout = (AppBarLayout) dep;
				if (m_bottomSheetBehavior != null) {return;}
			}
			else if (m_bottomSheetBehavior == null && behavior instanceof BottomSheetBehavior)
			{
				m_bottomSheetBehavior = (BottomSheetBehavior) behavior;
				m_bottomSheet = dep;
				if (m_appBarBehavior != null) {return;}
			}
		}
	}

	@Override
	public boolean layoutDependsOn (CoordinatorLayout parent, View child, View dependency) {
		// Bottom sheets are added as dependencies so that moving the sheet triggers
		// onDependentViewChanged for this child.
		return ((CoordinatorLayout.LayoutParams) dependency.getLayoutParams()).getBehavior() instanceof BottomSheetBehavior
			|| super.layoutDependsOn(parent, child, dependency);
	}
	
	@Override
	public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec
	, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
		if (super.onMeasureChild(parent, child, parentWidthMeasureSpec, widthUsed
			, parentHeightMeasureSpec, heightUsed))
		{
			List<View> dependencies = parent.getDependencies(child);
			locateDependencies(dependencies);
			// If either view is missing or not yet laid out, the height measured by super is kept
			// unchanged.
			if (m_appBarLayout != null && m_bottomSheet != null && m_appBarLayout.isLaidOut() && m_bottomSheet.isLaidOut()) {
				int height = child.getMeasuredHeight();
				// A zero offset means the app bar is not scrolled, so its scroll range is also
				// removed. For example, measured 1000 with range 150 and a collapsed sheet with
				// peek 200 gives 650.
				if (m_appBarBehavior.getTopAndBottomOffset() == 0)
					height -= m_appBarLayout.getTotalScrollRange();
				height -= (m_bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
					? m_bottomSheet.getMeasuredHeight() : m_bottomSheetBehavior.getPeekHeight();
				// A MATCH_PARENT child is forced to exactly the reduced height; any other child
				// gets it as an upper bound.
				parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed
					, View.MeasureSpec.makeMeasureSpec(height, child.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT
					? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST), heightUsed);
				clearDependencies();
				return true;
			}
			clearDependencies();
			return true;
		}
		return false;
	}

	/**
	 * Uses laid-out heights, not measured ones, and reads all four located fields. For example,
	 * parent 1200, app bar 200, nonzero offset with range 150, and an expanded sheet of 400 gives
	 * 1200-200+150-400 = 750.
	 */
	private int calculateHeight(int parentHeight) {
		int height = parentHeight - m_appBarLayout.getHeight();
		if (m_appBarBehavior.getTopAndBottomOffset() != 0)
			height += m_appBarLayout.getTotalScrollRange();
		height -= (m_bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
			? m_bottomSheet.getHeight() : m_bottomSheetBehavior.getPeekHeight();
		return height;
	}
	
	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, View child
	, View dependency) {
		int height = child.getLayoutParams().height;
		// Children with a fixed height skip the resize check and go straight to super.
		if (height == ViewGroup.LayoutParams.MATCH_PARENT || height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			List<View> dependencies = parent.getDependencies(child);
			locateDependencies(dependencies);
			if (m_bottomSheetBehavior != null)
			{
				final int calculatedHeight = calculateHeight(parent.getHeight());
				if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
					// When the height differs, requestLayout makes onMeasureChild recompute it.
					// False is returned because the child is not moved here.
					if (calculatedHeight != child.getHeight()) {
						child.requestLayout();
						clearDependencies();
						return false;
					}
				} else
					throw new UnsupportedOperationException("Child with WRAP_CONTENT is not supported by ShrinkBehavior. It should be implemented if needed.");
			}
			clearDependencies();
		}
		return super.onDependentViewChanged(parent, child, dependency);
	}

	private void clearDependencies() {
		m_appBarLayout = null;
		m_appBarBehavior = null;
		m_bottomSheet = null;
		m_bottomSheetBehavior = null;
	}
}
