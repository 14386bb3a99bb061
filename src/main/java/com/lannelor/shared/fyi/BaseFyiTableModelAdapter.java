/*
 * Table adapter for FYI rows that remembers which row is expanded and in which state, and puts
 * that expansion back after the list data is refreshed. An expand, from a tap on the row's expand
 * control or from expandRowByOrigin, goes through FyiExpandLogic, which flips the row state and
 * records the row's id and state on the FyiListTableModel. When the data set is changed or
 * invalidated, restoreExpandedRow looks that id up in the sorted rows, expands it again, reapplies
 * the saved state and runs the optional callback. m_lastRowsCount gates the restore, so it runs
 * once until cleanup() sets it back to zero.
 */
package com.lannelor.shared.fyi;

import amc.table.BaseTableRow;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.IExpandedRowSubscription;
import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.BaseTableModelAdapter;
import com.lannelor.shared.ui.table.TableExpandLogic;
import com.lannelor.shared.ui.table.ViewHolder;
import com.connection.util.BaseUtils;

import java.util.List;

import utils.S;

/**
 * Handles interaction of expanded FYIs (e.g. restoring/storing) in between table rows.
 */
public abstract class BaseFyiTableModelAdapter extends BaseTableModelAdapter {

	/**
	 * Source of an expand request; it selects the branch taken in expandRowByOrigin.
	 */
	public static enum Origin {
		ON_RESUME_NOTIFICATION, ROW_CLICK,
		/**
		 * FYI page is refreshed after the user's request to show the disclaimer message.
		 */
		USER_REQUESTED_DISCLAIMER
	}

	public final BaseFyiListLogic m_fyiLogic;
	/**
	 * Only stored and read through the expandLatestUnreadFyi pair; volatile, so a write from one
	 * thread is seen by reads on another.
	 */
	public volatile boolean m_expandLatestUnreadFyi;
	/**
	 * Row count seen at the last successful restore; zero means a restore is still due.
	 */
	public int m_lastRowsCount = 0;
	/**
	 * Optional hook, set through expandRowCallback, that runs after restoreExpandedRow has
	 * expanded a row again.
	 */
	public Runnable m_restoreExpandRowCallback;

	public BaseFyiTableModelAdapter(Activity screen, BaseFyiListLogic fyiLogic, int lrcResId, BaseFyiTableColumn columnControl, BaseTableModel model) {
		super(screen, model, lrcResId, columnControl);
		m_fyiLogic = fyiLogic;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// The listener is attached again on every getView call so it captures this call's
		// position, because a recycled view can be shown at a different position.
		view.findViewById(R.id.fyi_expand_details).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				expandRow(position);
			}
		});
		return view;
	}

	@Override
	public TableExpandLogic initExpandLogic() {
		return new FyiExpandLogic();
	}

	@Override
	public BaseTableModel createTableModel(BaseTableModelAdapter adapter) {
		return new FyiListTableModel(this);
	}

	@Override
	public void showExpanderGui(BaseTableRow rowObject, View rowView) {
	}

	/**
	 * Flips the state of the row that is expanded among rows, stores the new state on the model
	 * and refreshes; it does nothing when no row is expanded.
	 */
	public void switchStateInRow(List rows) {
		FyiTableRow row = (FyiTableRow) getExpandedRow(rows);
		if (row != null) {
			row.switchRowState();
			saveExpandedRow(row);
			notifyChange();
		}
	}

	@Override
	public void notifyDataSetInvalidated() {
		// Every data refresh tries to restore the saved expansion; restoreExpandedRow returns at
		// once after its first successful run.
		super.notifyDataSetInvalidated();
		restoreExpandedRow();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		restoreExpandedRow();
	}

	/**
	 * Linear search of the sorted rows by record id; returns null when no row matches.
	 */
	public FyiTableRow getRowById(String id) {
		for (FyiTableRow row : (List<FyiTableRow>) getSortedRows()) {
			if (row.dataRecord().id().equals(id)) {
				return row;
			}
		}
		return null;
	}

	public int getPositionByRowId(String id) {
		List<FyiTableRow> currentRows = (List<FyiTableRow>) getSortedRows();
		for (int i = 0; i < currentRows.size(); i++) {
			FyiTableRow row = currentRows.get(i);
			if (row.dataRecord().id().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	public void expandRowByOrigin(Origin origin, String data) {
		switch (origin) {
			// ROW_CLICK expands the row at once, using its current position in the sorted list.
			case ROW_CLICK:
				int position = getPositionByRowId(data);
				expandRow(position);
				break;
			// This branch only stores the id with the OPENED state on the model; the row is
			// expanded later, when a refresh reaches restoreExpandedRow while a restore is still
			// due and the id is among the rows.
			case ON_RESUME_NOTIFICATION:
				S.log("FyiListLogic: requested to expand FYI with ID=" + data);
				FyiListTableModel model = (FyiListTableModel) tableModel();
				model.expandedRowKey(data);
				model.expandedRowState(FyiTableRow.FyiRowState.OPENED);
				notifyChange();
				break;
			case USER_REQUESTED_DISCLAIMER:
				notifyChange();
				break;
		}
	}

	private void restoreExpandedRow() {
		if (m_lastRowsCount > 0) { // restore only once until cleanup() resets the counter
			return;
		}
		List<FyiTableRow> rows = (List<FyiTableRow>) getSortedRows();
		int rowsCount = rows.size();
		if (rowsCount > 0) {
			FyiListTableModel model = (FyiListTableModel) tableModel();
			String expandedRowKey = model.expandedRowKey();
			FyiTableRow.FyiRowState expandedRowState = model.expandedRowState();
			int rowIdx = -1;
			// Finds the saved id among the sorted rows. For example, key "b" in rows a, b, c gives
			// rowIdx 1, while a null key or an absent id leaves -1 and nothing is expanded.
			if (BaseUtils.isNotNull(expandedRowKey)) {
				for (int i = 0; i < rowsCount; i++) {
					if (BaseUtils.equals(rows.get(i).id(), expandedRowKey)) {
						rowIdx = i;
						break;
					}
				}
			}
			// Set before the expand, so any refresh that the expand below sets off returns at the
			// guard instead of restoring a second time.
			m_lastRowsCount = rowsCount;
			if (rowIdx > -1) {
				expandRow(rowIdx);
				// expandRow through FyiExpandLogic can flip the state, so the result is compared
				// with the state read earlier and flipped back when the two differ.
				if (((FyiTableRow) expandedRow()).rowState() != expandedRowState) {
					switchStateInRow(rows);
				}
				Runnable callback = m_restoreExpandRowCallback;
				if (callback != null) {
					callback.run();
				}
			}
		}
	}

	/**
	 * Stores the row's id and current state on the table model, where restoreExpandedRow reads
	 * them later.
	 */
	public void saveExpandedRow(FyiTableRow row) {
		FyiListTableModel model = (FyiListTableModel) tableModel();
		model.expandedRowKey(row.id());
		model.expandedRowState(row.rowState());
	}

	public void cleanup() {
		m_lastRowsCount = 0;
	}

	public void expandLatestUnreadFyi(boolean expandFyi) {
		m_expandLatestUnreadFyi = expandFyi;
	}

	public boolean expandLatestUnreadFyi() {
		return m_expandLatestUnreadFyi;
	}

	public void expandRowCallback(Runnable callback) {
		m_restoreExpandRowCallback = callback;
	}

	/**
	 * Expand logic that builds FYI expander views and keeps the model's saved expansion in step
	 * with each expand.
	 */
	public class FyiExpandLogic extends TableExpandLogic {

		public ViewHolder createExpanderViewHolder(View view, BaseTableRow row) {
			return new BaseFyiTableColumn.BaseFyiViewHolder(view, m_fyiLogic.subscription());
		}

		@Override
		public ViewHolder createExpanderViewHolder(View view, int position) {
			return new BaseFyiTableColumn.BaseFyiViewHolder(view, m_fyiLogic.subscription());
		}

		@Override
		public IExpandedRowSubscription expandedRowSubscription() {
			return new ExpandedRowSubscription();
		}

		@Override
		public void notifyChange() {
			BaseFyiTableModelAdapter.this.notifyChange();
		}

		@Override
		public boolean expandRow(int row, List<BaseTableRow> rows) {
			// super.expandRow returns true when the row is to close; otherwise the row's state is
			// switched. In both cases the row at that index is saved as the expanded one.
			boolean shallClose = super.expandRow(row, rows);
			if (!shallClose) {
				switchStateInRow(rows);
			}
			saveExpandedRow((FyiTableRow) rows.get(row));
			return shallClose;
		}
	}

	/**
	 * Subscription with no effect: subscribe, unsubscribe and forceUpdate do nothing, both
	 * converters return null, and the key is the name of the OPENED state.
	 */
	public static class ExpandedRowSubscription implements IExpandedRowSubscription {
		@Override
		public void subscribe(Object internalTableKey, Object externalTableKey) {

		}

		@Override
		public void unsubscribe(Object internalTableKey, boolean destroyed) {

		}

		@Override
		public void forceUpdate(Object internalTableKey) {

		}

		@Override
		public String key() {
			return FyiTableRow.FyiRowState.OPENED.name();
		}

		@Override
		public String rowToParam(BaseTableRow row) {
			return null;
		}

		@Override
		public String strToKey(String strParam) {
			return null;
		}
	}
}
