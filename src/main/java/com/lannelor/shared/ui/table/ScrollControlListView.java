/*
 * A list view that can scroll to a requested item position once a layout pass has finished. The
 * target is held in one of two public Integer fields. After `super.layoutChildren()`,
 * `layoutChildren` posts the matching task, so the task runs against the new child views. An exact
 * request is checked first and wins over an if-needed request, and each task clears its own field
 * when it runs. The view also logs any mismatch between the list's and the adapter's item counts,
 * catches throwables from touch handling, and tags footer views.
 */
package com.lannelor.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.shared.R;

import utils.S;

/**
 * This list view implements the ability to scroll down to an item index as soon as all the views are reloaded.
 */
public class ScrollControlListView extends PaceableListView {
	/**
	 * Pending exact target; `SCROLL_TASK` reads and clears it. Set it through
	 * `scrollToAfterLayout(Integer)`.
	 */
	public Integer m_scrollToAfterLayout;
    /**
     * Pending target that is scrolled to only when it lies outside the visible range; cleared by
     * `SCROLL_IF_NEEDED_TASK`.
     */
    public Integer m_scrollToAfterLayoutIfNeeded;
	public final Runnable SCROLL_TASK = new Runnable() {
		@Override
		public void run() {
            // The field is copied to a local, so the checks below all use one value even if the
            // field is reassigned.
            final Integer scrollToAfterLayout = m_scrollToAfterLayout;
            if (scrollToAfterLayout != null) {
                if (scrollToAfterLayout == getLastVisiblePosition()) {
                    // Shifts the list so the last visible child's bottom meets the view's bottom
                    // edge. Example: height 1000, first child top -20, last child bottom 1050
                    // gives offset -1050 + 1000 - 20 = -70, which moves everything up by 50 so the
                    // last bottom lands at 1000.
                    smoothScrollToPositionFromTop(getFirstVisiblePosition(), -getChildAt(getChildCount() - 1).getBottom() + getHeight() + getChildAt(0).getTop()); }
                if (scrollToAfterLayout == getFirstVisiblePosition()) {
                    // Aligns the first visible item's top with the view's top edge.
                    smoothScrollToPositionFromTop(getFirstVisiblePosition(), 0); }}
			// Cleared even when no scroll happened, so a request fires at most once.
			m_scrollToAfterLayout = null; }};
    public final Runnable SCROLL_IF_NEEDED_TASK = new Runnable() {
        @Override
        public void run() {
            final Integer scrollToAfterLayoutIfNeeded = m_scrollToAfterLayoutIfNeeded;
            if (scrollToAfterLayoutIfNeeded != null) {
                if ((scrollToAfterLayoutIfNeeded < getFirstVisiblePosition()) ||
                        (scrollToAfterLayoutIfNeeded > getLastVisiblePosition())) {
                    // `setSelection` jumps without animation, and only when the target is above
                    // the first or below the last visible position.
                    setSelection(scrollToAfterLayoutIfNeeded); }}
            m_scrollToAfterLayoutIfNeeded = null; }};

	public ScrollControlListView(Context context, AttributeSet attrs) {
		super(context, attrs); }
	
	@Override
	public void layoutChildren() {
		final int itemCount = getCount();
		final int adapterItemCount = getAdapter().getCount();
        // A mismatch is only logged; layout still goes ahead with the counts as they are.
        if (itemCount != adapterItemCount) {
            S.err("ScrollControlListView.layoutChildren() items mismatch: " +
                "listItemCount(" + itemCount + ") != adapterItemCount(" + adapterItemCount + ")");
        }
		super.layoutChildren();
		// Posting defers the scroll until after this layout returns, when the visible positions
		// reflect the new children.
		if (m_scrollToAfterLayout != null) {
			post(SCROLL_TASK); }
        else if (m_scrollToAfterLayoutIfNeeded != null) {
            post(SCROLL_IF_NEEDED_TASK); }}

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // Any `Throwable` from the base touch handling is logged and the event is reported as
            // not handled.
            return super.onTouchEvent(ev); }
        catch (Throwable t) {
        	S.err("onTouchEvent error caught!", t); }
    	return false; }
	
	@Override
	public void addFooterView(View v, Object data, boolean isSelectable) {
		super.addFooterView(v, data, isSelectable);
		// Marks the footer view with a tag of `true` under `is_footer_view_key`.
		v.setTag(R.integer.is_footer_view_key, true); }
	
	public Integer scrollToAfterLayout() {
		return m_scrollToAfterLayout; }
	public void scrollToAfterLayout(Integer scrollToAfterLayout) {
		m_scrollToAfterLayout = scrollToAfterLayout; }
    public void scrollToAfterLayoutIfNeeded(Integer scrollToAfterLayout) {
        m_scrollToAfterLayoutIfNeeded = scrollToAfterLayout; }
}
