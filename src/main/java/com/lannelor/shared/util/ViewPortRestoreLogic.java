package com.lannelor.shared.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import com.lannelor.shared.ui.table.ScrollControlListView;

/**
 * Logic to save and restore the scroll position of a list or scroll view
 * (e.g. when the activity is re-created).
 */
public class ViewPortRestoreLogic {
	
	private static final String VIEW_PORT_POSITION = "viewport_position";
	private static final String VIEW_PORT_POSITION_X = "viewport_position_x";
	private static final String VIEW_PORT_POSITION_Y = "viewport_position_y";

	/**
	 * View whose scroll position is saved and restored.
	 */
	public final View m_view;
	

	/**
	 * Constructor.
	 */
	public ViewPortRestoreLogic(final View target) {
		m_view = target;
	}
	
	/**
	 * Initialize saved state.
	 */
	public void restore(final Bundle bundle) {
		if(bundle == null) {
			return;
		}
		// Only a ScrollControlListView or ScrollView is handled; for any other view this does
		// nothing. Keys missing from the bundle read as 0, which is treated as "nothing to
		// restore".
		if (m_view instanceof ScrollControlListView) {
			final int pos = bundle.getInt(VIEW_PORT_POSITION);
			if (pos!=0) 
			{
				((ScrollControlListView)m_view).scrollToAfterLayout(Integer.valueOf(pos));
			}
		} else if (m_view instanceof ScrollView) {
			final ScrollView scrollView = (ScrollView)m_view;
			final int posX = bundle.getInt(VIEW_PORT_POSITION_X);
			final int posY = bundle.getInt(VIEW_PORT_POSITION_Y);
			if (posX!=0 || posY!=0) { // don't scroll in case both scroll coordinates are 0
				scrollView.scrollTo(posX, posY);
			}
		}
	}
	
	/**
	 * Save state to bundle.
	 */
	public void save(final Bundle bundle) {
		if (bundle == null) {
			return;
		}
		if (m_view instanceof ScrollControlListView) {
			bundle.putInt(VIEW_PORT_POSITION, viewPortPos());
		} else if (m_view instanceof ScrollView){
			final ScrollView scrollView = (ScrollView)m_view; 
			final int posX = scrollView.getScrollX();
			final int posY = scrollView.getScrollY();
			bundle.putInt(VIEW_PORT_POSITION_X, posX);
			bundle.putInt(VIEW_PORT_POSITION_Y, posY);
		}
	}
	
	/**
	 * Same keys as save(Bundle), so extras from this intent can be passed to restore as a Bundle.
	 */
	public void save(final Intent intent) {
		if (intent == null) {
			return;
		}
		if (m_view instanceof ScrollControlListView) {
			intent.putExtra(VIEW_PORT_POSITION, viewPortPos());
		} else if (m_view instanceof ScrollView){
			final ScrollView scrollView = (ScrollView)m_view; 
			final int posX = scrollView.getScrollX();
			final int posY = scrollView.getScrollY();
			intent.putExtra(VIEW_PORT_POSITION_X, posX);
			intent.putExtra(VIEW_PORT_POSITION_Y, posY);
		}
	}

	/**
	 * Pending scroll position of the list, or its first visible position if none is pending.
	 */
	public int viewPortPos() {
		// Throws ClassCastException unless the view is a ScrollControlListView; callers check the
		// type first.
		final ScrollControlListView list = (ScrollControlListView)m_view;
		// A restore that is still pending wins over the visible position, so saving again before
		// layout does not lose it.
		final Integer pos = list.scrollToAfterLayout();
		return pos==null ? list.getFirstVisiblePosition() : pos;
	}
}
