/*
 * A regular portfolio fragment base that turns list scrolling into viewport position updates.
 * ScrollListener reports the first visible row minus one on each scroll. During a fling it holds
 * back and reports once when scrolling goes idle. scrollTo adds one to match that offset.
 * viewportSynch passes the first visible row unshifted to the model, together with its force flag.
 */
package com.lannelor.activity.portfolio;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.FixedColumnTableLayoutManager;
import com.lannelor.shared.ui.table.Layout;
import com.lannelor.shared.util.BaseUIUtil;

public abstract class BaseRegularPortfolioFragment<BPFS extends BasePortfolioFragmentSubscription> extends BasePortfolioFragment<BPFS> {

	private int m_viewportRowsCount;

	public class ScrollListener extends RecyclerView.OnScrollListener {
		public boolean m_blocked = false;
		public boolean m_flingBlock;
		public int m_lastState;

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			m_lastState = newState;
			// A fling held back in onScrolled is reported here once it goes idle, so the final
			// position is still delivered.
			if (m_flingBlock && newState == RecyclerView.SCROLL_STATE_IDLE) {
				m_flingBlock = false;
				onScroll(recyclerView);
			}
		}

		@Override
		public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
			// While m_blocked is true, every scroll report is dropped.
			if (m_blocked) return;
			// While SETTLING, each frame only marks the fling, so intermediate positions are not
			// reported.
			if (m_lastState == RecyclerView.SCROLL_STATE_SETTLING) { // non touch fling
				m_flingBlock = true;
				return;
			}
			m_flingBlock = false;
			onScroll(recyclerView);
		}

		private void onScroll(RecyclerView recyclerView) {
			final FixedColumnTableLayoutManager manager = (FixedColumnTableLayoutManager)recyclerView.getLayoutManager();
			final int firstVisibleRow = manager.firstVisibleRow();
			onViewportPositionChanged(firstVisibleRow - 1);
		}
	}
	public abstract BaseRegularPortfolioAdapter regularPortfolioAdapter();

	@Override
	public Layout getColumnLayout() {
		return BaseLayoutManager.getPortfolioLayout();
	}

	@Override
	public int getViewportRowsCount() {
		// The cached count is recomputed while it is below 12. A starting value of 0 is therefore
		// computed from the longest screen side on the first call.
		if (m_viewportRowsCount < 12) {
			final int screenSideBar = BaseUIUtil.screenLongestSide(getContext());
			m_viewportRowsCount = BaseUIUtil.calcPortfolioViewportRowsCount(screenSideBar, true);
		}
		return m_viewportRowsCount;
	}

	@Override
	public void viewportSynch(final boolean force) {
		final FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager)getRecyclerView().getLayoutManager();
		final int firstVisibleRow = lm.firstVisibleRow();
		regularPortfolioAdapter().regularPortfolioModel().onViewportPositionChanged(firstVisibleRow, force);
	}

	@Override
	public void scrollTo(final int position) {
		// Adds one to undo the -1 that onScroll applies to row positions.
		super.scrollTo(position + 1);
	}
}
