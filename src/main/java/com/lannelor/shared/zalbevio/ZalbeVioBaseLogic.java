/*
 * Keeps a table model in step with a server-side portfolio subscription for the current account.
 * subscribeData queues subscribeDataUI on the UI thread, which clears the table, looks up the
 * account and its ZalbeVio, registers m_portfolioListener and sends one viewport request with
 * sorting, preloading, theme and capability values. Listener callbacks hop to the UI thread and
 * either rebuild the whole table from a snapshot (processPortfolioInUI) or patch single rows, the
 * latter only once m_snapshotReceived is set. Sorting and viewport changes are sent to the live
 * ZalbeVio, while type and account changes tear the subscription down and build it again. The
 * expanded row key and a pending symbol search outlive reloads and are reapplied after each
 * snapshot.
 */
package com.lannelor.shared.zalbevio;

import account.Account;
import account.IAccountListener;

import amc.datamodel.portfolio.IZalbevioTableModel;
import amc.datamodel.portfolio.PortfolioBaseRow;
import amc.table.ArTableRow;
import amc.table.ListState;

import android.widget.Toast;

import com.lannelor.shared.activity.partitions.PartitionedPortfolioLogic;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.IBaseTableModelAdapter;
import com.lannelor.shared.util.TwsThemeUtils;
import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.Collection;

import mktdata.FlagsHolder;

import portfolio.Partition;
import portfolio.Position;

import zalbevio.BaseZalbeVioListener;
import zalbevio.IUPortfolioListener;
import zalbevio.ZalbeVio;
import zalbevio.ZalbeVioSorting;
import zalbevio.ZalbeVioType;
import zalbevio.ZalbeVioUpdate;

import utils.S;

public class ZalbeVioBaseLogic extends BasePortfolioLogic {

	/**
	 * Sort settings sent with every subscribe request; sortingTypeChanged compares new values
	 * against these to skip no-op changes.
	 */
	public boolean m_absSorted;
	public boolean m_sortAscending;
	public ZalbeVioSorting m_sortingType;
	/**
	 * A regular type is replaced by BaseClient.regularPortfolioType() when subscribing, so this
	 * can differ from the constructor argument.
	 */
	public ZalbeVioType m_portfolioType;
	/**
	 * Gate for incremental callbacks: false from each clear until the next snapshot is applied, so
	 * row updates against an empty or stale table are dropped.
	 */
	public boolean m_snapshotReceived;
	/**
	 * Non-null exactly while subscribed; subscribed() reads it and unsubscribeData resets it.
	 */
	public Account m_account;
	public final BaseTableModel m_tableModel;
	/**
	 * True only while processPortfolioInUI rebuilds the table, so that non-forced viewport moves
	 * triggered by its scroll are not sent to the server.
	 */
	public boolean m_scrollBlocked;
	/**
	 * Replaced on each subscribe and nulled on unsubscribe; queued listener tasks compare their
	 * source against it to discard events from an old instance.
	 */
	public ZalbeVio m_portfolio;
	public final IZalbevioTableModel m_model;
	public final Integer m_preloadingInterval;
	public final Integer m_preloadingSize;
	/**
	 * Symbol kept until a subscription with a loaded snapshot exists; processPortfolioInUI replays
	 * it.
	 */
	public String m_searchToBeDone;
	/**
	 * Row index from a symbol search whose row could not be expanded yet; the next
	 * forceViewportMove expands it.
	 */
	public Integer m_pendingExpandAfterSearch;
	public final int m_viewportHeight;
	/**
	 * Matched against each row's expanderSubscriptionKeyString to restore expansion after a
	 * reload.
	 */
	public String m_expandedRowKey;

	public ZalbeVioBaseLogic(IZalbevioTableModel portfolioModel, ZalbeVioType portfolioType, ZalbeVioSorting sortingType,
							   boolean sortAscending, boolean absSorted, int viewportHeight, int viewportPosition, Integer preloadingSize, Integer preloadingInterval) {
		this.m_model = portfolioModel;
		this.m_tableModel = portfolioModel.tableModel();

		this.m_snapshotReceived = false;
		this.m_portfolioType = portfolioType;
		this.m_sortingType = sortingType;
		this.m_sortAscending = sortAscending;
		this.m_absSorted = absSorted;
		this.m_viewportPosition = viewportPosition;
		// Inclusive last visible row, e.g. position 20 with height 10 gives 29.
		m_viewportEndPosition  = viewportPosition + viewportHeight - 1;
		m_preloadingInterval = preloadingInterval;
		m_preloadingSize = preloadingSize;
		m_viewportHeight = viewportHeight;
 	}

	public Control control() { return Control.instance(); }

	@Override
	public Collection getColumnsMktDataField() {
		return BaseLayoutManager.getPortfolioLayout().getColumnsMktDataField();
	}

	public void subscribeData(final boolean subscribeAccount) {
		// Subscribing runs on the UI thread, the same thread as the listener tasks that read and
		// write the table and these fields.
		m_model.runInUIThread(new Runnable() {
			@Override
			public void run() {
				subscribeDataUI(subscribeAccount);
			}
			public String toString() {return "ZalbeVioBaseLogic.subscribeData";}
		});
	}
	private void subscribeDataUI(boolean subscribeAccount) {
		// Clearing comes first so the table shows the loading state even when the account check
		// below returns early.
		clearModelAndShowLoading();
		m_snapshotReceived = false;
		m_account = control().account();

		if (m_account == null) {
			S.log("subscribeDataUI ignored - no account (unsubscribed).", true);
			return; // we got unsubscribed while waiting for queued subscribing task
		}

		// Callers pass false when the account listener is already registered, as accountSelected
		// does, so it is not added twice.
		if (subscribeAccount)
		{
			control().addAccountListener(m_accountListener);
		}
		// Without full-portfolio access the row types and both theme values are sent as null.
		boolean allowFullPortfolio = Control.instance().allowedFeatures().allowFullPortfolio();
		if (m_portfolioType.isRegularPortfolio()) {
			m_portfolioType = BaseClient.regularPortfolioType();
		}
		m_portfolio = control().zalbeVio(m_account,
				m_portfolioType
		);
		m_portfolio.addPortfolioListener(m_portfolioListener);

		String clientPortfolioCapabilities = getClientPortfolioCapabilities();
		Boolean comboPositions = displayComboPositions();
		String rowTypes =allowFullPortfolio? PartitionedPortfolioLogic.getDefaultRowTypesFlags():null;
		Integer themeId = allowFullPortfolio ? Integer.valueOf(TwsThemeUtils.getApplicationTheme(m_tableModel.context())):null;
		String themeIdDefault = allowFullPortfolio ? "DFLT":null;
		// Recorded so processPortfolioInUI can compare the position the server returns against the
		// one asked for.
		m_lastRequestedViewportPosition = m_viewportPosition;
		requestPortfolio(
				m_portfolio,
				positionDataFlags(),
				m_viewportHeight,
				m_viewportPosition,
				m_sortingType,
				m_sortAscending,
				m_absSorted,
				m_preloadingSize,
				m_preloadingInterval,
				rowTypes,
				null,
				themeIdDefault,
				themeId,
				clientPortfolioCapabilities,
				comboPositions 
		);

		if (S.debugEnabled())
			S.debug("ZalbeVio: Subscribed for portfolio. Account is " + m_account);
	}

	/**
	 * Each capability helper appends one token, prefixed with FixUtils.FLD_SEP only when the
	 * builder is not empty, so zero positions shown plus cash rows gives "z=1", separator, "C"; a
	 * helper whose condition fails appends nothing.
	 */
	public static  void getZeroPositionsCapability(StringBuilder capabilities) {
		if( UserPersistentStorage.instance() != null ) {
			if (capabilities.length() > 0) capabilities.append(FixUtils.FLD_SEP);
			capabilities.append(Config.INSTANCE.showZeroPositions() ? "z=1" : "z=0");
		}
	}

	public static void getCashRowCapability(StringBuilder capabilities) {
		IUserPersistentStorage userPersistentStorage = UserPersistentStorage.instance();
		if( userPersistentStorage != null &&  userPersistentStorage.displayCashRows() ) {
			if (capabilities.length() > 0) capabilities.append(FixUtils.FLD_SEP);
			capabilities.append("C");
		}

	}
	public static void getMetalsRowCapability(StringBuilder capabilities) {
		if( Control.instance().allowedFeatures().allowPhysicalDelivery() ) {
			if (capabilities.length() > 0) capabilities.append(FixUtils.FLD_SEP);
			capabilities.append("M");
		}
	}

	public static void  getFxPortfolioCapability(StringBuilder capabilities) {
		if (BaseClient.requestFXPortfolioAllowed()) {
			if (capabilities.length() > 0) capabilities.append(FixUtils.FLD_SEP);
			capabilities.append("FX");
		}
	}

	public Boolean displayComboPositions()
	{
		return Config.INSTANCE.comboPositionsEnabled();
	}

	/**
	 * Static pass-through with a changed argument order: a null is inserted fourth, and
	 * comboPositionsEnabled is passed before clientPortfolioCapabilities; subscribeDataUI passes
	 * null as themeId and its Integer theme as applyTheme.
	 */
	public static void requestPortfolio(ZalbeVio portfolio, FlagsHolder flags, int m_viewportHeight, int m_viewportPosition,
								 ZalbeVioSorting m_sortingType, Boolean m_sortAscending, Boolean m_absSorted,
								 Integer preloadingSize, Integer preloadingInterval,
								 String rowTypes, String themeId, String themeIdDefault, Integer applyTheme, String clientPortfolioCapabilities,
								 Boolean comboPositionsEnabled ) {
		portfolio.requestPortfolio(flags, m_viewportHeight, m_viewportPosition, null, m_sortingType,
				m_sortAscending, m_absSorted, preloadingSize, preloadingInterval,
				rowTypes, themeId, themeIdDefault, applyTheme, comboPositionsEnabled, clientPortfolioCapabilities);
	}

	private void clearModelAndShowLoading() {
		m_tableModel.listState(ListState.LOADING, null);
		clearModel();
	}

	/**
	 * Resetting the snapshot flag makes row callbacks be ignored until the next full snapshot
	 * arrives.
	 */
	public final void clearModel() {
		m_tableModel.removeAll();
		m_snapshotReceived = false;
	}

    public void unsubscribeData(boolean removeAccountListener) {
		if (removeAccountListener)
		{
			control().removeAccountListener(m_accountListener);
		}
		// The portfolio listener exists only after a subscribe got past the account check;
		// clearModel runs either way.
		if( m_account != null ) {
			m_portfolio.removePortfolioListener(m_portfolioListener);

			if (S.debugEnabled())
				S.debug("ZalbeVio: unsubscribed from portfolio.");

			m_account = null;
			m_portfolio = null;
		}
		clearModel();
	}

    @Override
	public void resubscribeData() { resubscribeData(false); }

    public void resubscribeData(boolean resetViewport)
	{
		unsubscribeData();
		// True restarts at the top row; otherwise the new subscription asks for the last viewport
		// position.
		if( resetViewport ) m_viewportPosition = 0;
		subscribeData();
	}

    public void subscribeData() {
		subscribeData(true);
	}

	public void unsubscribeData() {
		unsubscribeData(true);
	}

	/**
	 * The parameter shadows the field, hence this.m_portfolioType. A type change needs a different
	 * ZalbeVio, so it resubscribes from row 0 instead of sending a request to the current one.
	 */
	public void portfolioTypeChanged(ZalbeVioType m_portfolioType) {
		if (!subscribed()) return;
		if (m_portfolioType == this.m_portfolioType) return;
		unsubscribeData();
		this.m_portfolioType = m_portfolioType;
		m_viewportPosition = 0;
		subscribeData();
	}

	/**
	 * forced re-sends even unchanged settings. The same ZalbeVio is kept and asked to re-sort; the
	 * viewport and snapshot flag reset so updates in the old order are dropped until a new
	 * snapshot arrives.
	 */
	public void sortingTypeChanged(ZalbeVioSorting sorting, boolean sortAscending, boolean absSorted, boolean forced) {
		if (!subscribed()) return;
		if (!forced && sorting == m_sortingType && m_sortAscending == sortAscending && m_absSorted == absSorted) return;

		m_sortAscending = sortAscending;
		m_sortingType = sorting;
		m_absSorted = absSorted;
		m_snapshotReceived = false;
		m_viewportPosition = 0;
		m_lastRequestedViewportPosition = 0;
		m_portfolio.requestSortingChange(sorting, sortAscending, absSorted);
		clearModelAndShowLoading();
	}

	public void viewportPositionChanged(int viewportPosition, boolean forced) {
		if (!subscribed()) return;
		// Non-forced moves are skipped when the position is unchanged or while a snapshot is being
		// applied; forced moves always go out. With position 40 and height 15 the end becomes 54.
		if (!forced && (m_viewportPosition == viewportPosition || m_scrollBlocked)) return;
		m_viewportPosition = viewportPosition;
		m_lastRequestedViewportPosition = viewportPosition;
		m_viewportEndPosition  = viewportPosition + m_viewportHeight - 1;
		m_portfolio.requestMoveViewport(viewportPosition, forced);
	}

	public void searchSymbol(String symbol) {
		// A search needs a live subscription and a loaded snapshot; otherwise the symbol is
		// stored, and a later call that does send it clears the stored one.
		if (subscribed() && snapshotReceived()) {
			m_portfolio.requestSymbolSearch(m_viewportPosition, symbol);
			m_searchToBeDone = null;
		} else {
			m_searchToBeDone = symbol;
		}
	}	

	public final void processPortfolioInUI(Position[] portfolio, int positionToScroll) {
		m_scrollBlocked = true;
		m_snapshotReceived = true;
		m_tableModel.removeAll();

		int positionsLength = portfolio.length;
		ArTableRow rows = new ArTableRow(positionsLength);
		int expandedPosition = -1;
		String expandedKey = null;
		PortfolioBaseRow expanded = null;
		// Only the first row whose key matches m_expandedRowKey is marked expanded.
		for( int i = 0; i < positionsLength; i++ ) {
			PortfolioBaseRow row = m_model.createPortfolioRow(portfolio[i]);
			rows.add( row );
			if (m_expandedRowKey != null && expanded == null && BaseUtils.equals(row.expanderSubscriptionKeyString(), m_expandedRowKey))
			{
				expanded = row;
				expandedPosition = i;
				row.expanded(true);
				expandedKey = row.expanderSubscriptionKeyString();
			}
		}

		m_tableModel.listState(rows.isEmpty() ? ListState.EMPTY : ListState.LOADED, null);

		m_tableModel.addAll(rows);
		int rowForScroll = positionToScroll;
		// The server may answer with a start row different from the one requested. If it starts
		// earlier and the requested row lies within its frame, the requested row is kept:
		// requested 50, returned 45, height 10 gives rangeEnd 55, so scroll to 50; returned 30
		// gives rangeEnd 40, so scroll to 30.
		if (rowForScroll != m_lastRequestedViewportPosition)
		{
			int rangeEnd = rowForScroll + m_viewportHeight;
			S.log("iserver returns different viewportPosition=" + rowForScroll + " than requested m_lastRequestedViewportPosition=" + m_lastRequestedViewportPosition, true);
			S.log(" m_viewportPosition=" + m_viewportPosition + "; m_viewportEndPosition=" + m_viewportEndPosition + "; m_viewportHeight=" + m_viewportHeight, true);
			if (rowForScroll < m_lastRequestedViewportPosition &&
					m_lastRequestedViewportPosition <= rangeEnd)
			{
				S.log("m_lastRequestedViewportPosition=" + m_lastRequestedViewportPosition + " is inside of returned by iserver positions frame [" + rowForScroll + "..." + rangeEnd + "] - scroll to requested position", true);
				rowForScroll = m_lastRequestedViewportPosition;
			}
		}
		S.log("processPortfolioInUI positionToScroll=" + rowForScroll, true);
		m_tableModel.fireScrollTo(rowForScroll);
		// An expanded key that no longer matches any row is dropped and the model notified;
		// otherwise the model restores the row at its new index.
		if (BaseUtils.isNotNull(m_expandedRowKey))
		{
			if (expanded == null)
			{
				m_expandedRowKey = null;
				m_model.fireExpandedKeyDeleted();
			}
			else
			{
				m_model.fireRestoreExpandedRow(expandedKey, expandedPosition);
			}
		}

		m_tableModel.onData();
		// Cleared only after the scroll and onData, so viewport changes caused by the rebuild are
		// not sent as user scrolls.
		m_scrollBlocked = false;

		// The snapshot flag is now set, so a subscribed replay is sent and clears the pending
		// symbol.
		if (m_searchToBeDone != null) {
			searchSymbol(m_searchToBeDone);
		}
		m_model.onPortfolio();
	}

	/**
	 * Each entry carries its own row index; out-of-range indexes are skipped, but the update fires
	 * with every index from upd.
	 */
	public final void processMultiplePositionsUpdateInUI(ZalbeVioUpdate upd) {
		int positionsLength = upd.size();
		ArTableRow rows = m_tableModel.rows();
		for (int i = 0; i < positionsLength; ++i) {
			Position position = upd.positionCopy(i);
			int posIndex = upd.index(i);
			if (posIndex >= 0 && posIndex < rows.size()) ((PortfolioBaseRow) rows.gett(posIndex)).position(position);
		}
		m_tableModel.fireRowUpdated(upd.indexes());
	}

	/**
	 * Replaces the Position of one existing row and redraws only that row; an index at or beyond
	 * the row count is ignored.
	 */
	public final void processPositionUpdateInUI(Position pos, int position) {
		ArTableRow rows = m_tableModel.rows();
		if (position < rows.size())
		{
			((PortfolioBaseRow) rows.gett(position)).position(pos);
			m_tableModel.fireRowUpdated(position);
		}
	}
	public final void processPositionAddInUI(Position pos, int position) {
		ArTableRow rows = m_tableModel.rows();
		// Index rows.size() is allowed and appends; the list state is recomputed and a full table
		// change fired.
		if (position >= 0 && position <= rows.size()) {
			rows.insertElementAt(m_model.createPortfolioRow(pos), position);
			m_tableModel.listState(rows.size() == 0 ? ListState.EMPTY : ListState.LOADED, null);
			m_tableModel.fireTableChanged();
		}
	}

	/**
	 * Most callbacks post to the UI thread and check the source ZalbeVio there; fail and
	 * forceViewportMove skip that check, and onPortfolioSort and onPortfolioCollapsed run on the
	 * calling thread.
	 */
	public final IUPortfolioListener m_portfolioListener = new BaseZalbeVioListener() {
		@Override
		public void onPortfolio(final ZalbeVio portfolio, final Position[] zalbeVioCopy, final int viewportPosition, boolean wasPositionListCollapsed) {
			// This visibility request is made on the calling thread before the snapshot is queued.
			if (wasPositionListCollapsed) {
				Partition partition = control().partitionStorage().getSinglePartition();
				if (partition != null) {
					portfolio.requestVisibilityToggle(partition.partitionRowId(), PartitionedPortfolioLogic.getDefSectionFlags());
				}
			}

			m_model.runInUIThread(new Runnable() {
				@Override
				public void run() {
					if (portfolio != m_portfolio) return;
					processPortfolioInUI(zalbeVioCopy, viewportPosition);
				}
				public String toString() {return "ZalbeVioBaseLogic.onPortfolio";}
			});
		}

		@Override
		public void onPositionChanged(ZalbeVio portfolio, final Position pos, final int position) {
			m_model.runInUIThread(new Runnable() {
				@Override
				public void run() {
					if (portfolio != m_portfolio) return;
					// Changes before the first snapshot are dropped; the snapshot itself replaces
					// the whole table.
					if (m_snapshotReceived) processPositionUpdateInUI(pos, position);
				}
				public String toString() {return "ZalbeVioBaseLogic.onPositionChanged index" + position;}
			});
		}

		@Override
		public void onPositionAdded(ZalbeVio portfolio, final Position pos, final int position) {
			m_model.runInUIThread(new Runnable() {
				@Override
				public void run() {
					if (portfolio != m_portfolio) return;
					if (m_snapshotReceived) processPositionAddInUI(pos, position);
				}
				public String toString() {return "ZalbeVioBaseLogic.onPositionAdded index" + position;}
			});
		}

		@Override
		public void onPositionRemoved(ZalbeVio portfolio, final int position) {
			m_model.runInUIThread(new Runnable() {
				@Override
				public void run() {
					if (portfolio != m_portfolio) return;
					if (m_snapshotReceived) {
						// Counted before removal, so a size of 1 means this removal leaves the
						// table empty.
						m_tableModel.listState(m_tableModel.rows().size() == 1 ? ListState.EMPTY : ListState.LOADED, null);
						if (BaseUtils.isNotNull(m_expandedRowKey)) {
							// Reads the row about to be removed to see whether it holds the
							// expanded key.
							PortfolioBaseRow row = (PortfolioBaseRow) m_tableModel.rows().gett(position);
							if (BaseUtils.equals(row.expanderSubscriptionKeyString(), m_expandedRowKey)) {
								m_expandedRowKey = null;
								m_model.fireExpandedKeyDeleted();
							}
						}
						m_tableModel.removeItem(position);
					}
				}
				public String toString() {return "ZalbeVioBaseLogic.onPositionRemoved";}
			});
		}

		@Override
		public void fail(final String failText, final boolean needToast) {
			m_model.runInUIThread(new Runnable() {
				@Override
				public void run() {
					// A toast leaves the table as it is; without one the table switches to the
					// error state showing the text.
					if (needToast) {
						final IBaseTableModelAdapter adapter = m_tableModel.adapter();
						if (adapter != null) Toast.makeText(adapter.activity(), failText, Toast.LENGTH_SHORT).show();
						else S.err("IntZalbeVioListener.fail() can't show the toast. Adapter is missing");
					} else {
						m_tableModel.listState(ListState.ERROR, failText);
						m_tableModel.fireTableChanged();
					}
				}
				public String toString() {return "ZalbeVioBaseLogic.onPositionfail";}
			});
		}

		@Override
		public void symbolSearch(final ZalbeVio portfolio, final Integer rowNumber) {
			// A null row number means nothing to scroll to, so no task is queued.
			if (rowNumber != null) {
				m_model.runInUIThreadQueued(new Runnable() {
					@Override
					public void run() {
						if (portfolio != m_portfolio) return;
						int rnr = S.safeUnbox(rowNumber, 0);
						m_tableModel.fireScrollTo(rnr);
						final IBaseTableModelAdapter adapter = m_tableModel.adapter();
						if (adapter != null)
						{
							// If the adapter cannot expand the row yet, its index waits in
							// m_pendingExpandAfterSearch for forceViewportMove.
							if (adapter.canExpandRowNow(rnr)) {
								adapter.expandRow(rnr);
							} else {
								m_pendingExpandAfterSearch = rnr;
							}

						}
					}
					public String toString() {return "ZalbeVioBaseLogic.symbolSearch";}
				});
			}
		}

		@Override
		public void forceViewportMove(final boolean forceRequestAgain)
		{
			m_model.runInUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_model.forceViewportCheck(forceRequestAgain);
					// The pending index is cleared even when no adapter is present, so a deferred
					// expand is attempted at most once.
					if (m_pendingExpandAfterSearch != null)
					{
						final IBaseTableModelAdapter adapter = m_tableModel.adapter();
						if (adapter != null)
						{
							adapter.expandRow(m_pendingExpandAfterSearch);
						}
						m_pendingExpandAfterSearch = null;
					}
				}

				public String toString()
				{
					return "ZalbeVioBaseLogic.forceViewportMove";
				}
			});
		}


		@Override
		public void onPortfolioSort(ZalbeVio portfolio) {
			// Runs on the calling thread and only clears the loading state.
			m_model.clearLoadingState();
		}

		@Override
		public void fullSynch() {
		}

		@Override
		public void onPartitionChanged(ZalbeVio portfolio, Partition partition) {

		}

		@Override
		public void onPortfolioCollapsed(ZalbeVio portfolio, Partition partition) {
			m_model.fireExpandedKeyDeleted();
		}
	};

	public final IAccountListener m_accountListener = new IAccountListener() {
		@Override
		public void accountSelected(Account account) {
			if (S.debugEnabled())
				S.debug("Portfolio: accountChangeEvent. New account is: " + account);
			m_model.runInUIThread(new Runnable() {
				@Override
				public void run() {
					// The account listener stays registered; resubscription at row 0 happens only
					// while the table has an adapter.
					unsubscribeData(false);
					if (m_tableModel.adapter() != null) {
						m_viewportPosition = 0;
						subscribeData(false);
					}
				}

				public String toString() {
					return "ZalbeVioBaseLogic.accountSelected";
				}
			});
		}
	};

	/**
	 * Takes effect at the next snapshot, where a key that matches no row is cleared.
	 */
	public void expandedRowKey(String rowKey) {
		m_expandedRowKey = rowKey;
	}

	public boolean snapshotReceived() {
		return m_snapshotReceived;
	}

	@Override
	public boolean subscribed() { return m_account != null; }
}
