/*
 * Edit screen for one watchlist page, built on BasePageEditActivity2. fillAdapter turns the given
 * row ids into rows backed by the page's stored quotes. The adapter shows each row as a symbol, a
 * description and a delete check box. Marking rows switches the toolbar title to a count and
 * reveals the delete tool, which drops the marked rows from the adapter's list. m_dataEdited
 * records deletions and is kept across recreation in the saved state. isChanged combines it with
 * the base class's check for a changed order.
 */
package com.lannelor.activity.quotes.edit;

import amc.persistent.QuotePersistentItem;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.QuotePagePersistentItem;
import com.lannelor.shared.ui.table.DeleteButtonColumn;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import java.util.ArrayList;

/**
 * Edit screen for the symbols of one watchlist page: rows can be reordered, and the rows marked
 * with their check box are removed with the toolbar's delete tool.
 */
public class QuotesPageEditActivity extends BasePageEditActivity2<DeletableQuotesTableRow>
{
	private QuotesPageEditAdapter m_adapter;
	private boolean m_dataEdited;
	private View m_deleteTool;

	@Override
	public ItemMoveCallback itemMoveCallback()
	{
		// Built with the current m_adapter, which stays null until fillAdapter has run.
		return new ItemMoveCallback(m_adapter);
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState)
	{
		super.onCreateGuarded(savedInstanceState);

		m_deleteTool = getTwsToolbar().findViewById(R.id.deleteTool);
		// If the toolbar layout has no delete tool, no listener is set and marked rows cannot be
		// deleted.
		if (m_deleteTool != null) {
			m_deleteTool.setOnClickListener(v -> deleteMarkedRows());
		}
		// The flag survives a rotation through the saved state.
		Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		// On a first start the flag may also come from the launching intent's extras under the
		// same key. It is false when neither bundle holds it.
		m_dataEdited = state != null && state.getBoolean("com.lannelor.form.quotes.quotesPageContentModifiedFlag", false);
	}

	@Override
	public void onSaveInstanceStateGuarded(Bundle bundle)
	{
		super.onSaveInstanceStateGuarded(bundle);
		// Saves isChanged() rather than m_dataEdited alone, so a reorder also counts as an edit
		// after recreation.
		bundle.putBoolean("com.lannelor.form.quotes.quotesPageContentModifiedFlag", isChanged());
	}

	/**
	 * Ids with no matching quote on the page are dropped.
	 */
	@Override
	public void fillAdapter(Bundle bundle, String pageIdOrName, String[] rows, boolean[] deleteFlags)
	{
		ArrayList<DeletableQuotesTableRow> data = new ArrayList<>();
		if (rows != null) {
			for (int i = 0; i < rows.length; ++i) {
				// rows and deleteFlags are parallel arrays, so when deleteFlags is given it must
				// be at least as long as rows. Null ids are skipped, and a kept row takes the mark
				// at its own index.
				QuotePersistentItem quoteItem = rows[i] != null ? findQuote(rows[i], pageIdOrName) : null;
				if (quoteItem != null) {
					data.add(new DeletableQuotesTableRow(quoteItem, deleteFlags != null && deleteFlags[i]));
				}
			}
		}
		m_adapter = new QuotesPageEditAdapter(data);
	}

	@Override
	public void notifyActivity()
	{
		int selectedCount = selectedRowCount();
		// For example, 3 marked rows give "3 " followed by the localized SELECTED text. With none
		// marked, the screen's own title comes back.
		getTwsToolbar().setTitleText(selectedCount > 0 ? selectedCount + " " + L.getString(R.string.SELECTED) : L.getString(titleResId()));
		BaseUIUtil.visibleOrGone(m_deleteTool, selectedCount > 0);
		handleToolBarUIForSelection(selectedCount > 0);
	}

	/**
	 * Rows still in the list are kept on save, so their marks are cleared first.
	 */
	@Override
	public void onSaveAndExit(Intent intent)
	{
		for (int i = 0; i < m_adapter.getDataSize(); i++) {
			getRow(i).toDelete(false);
		}
		super.onSaveAndExit(intent);
	}

	@Override
	public boolean isChanged()
	{
		return m_dataEdited || isOrderChanged();
	}

	private void deleteMarkedRows()
	{
		// The list returned by rows() is cleared and refilled in place with the unmarked rows,
		// which keep their order. notifyDataSetChanged then redraws every row.
		ArrayList<DeletableQuotesTableRow> rows = m_adapter.rows();
		ArrayList<DeletableQuotesTableRow> kept = new ArrayList<>();
		for (DeletableQuotesTableRow row : rows) {
			if (row.toDelete()) {
				// Only an actual deletion sets the flag; pressing delete with nothing marked
				// leaves it unchanged.
				m_dataEdited = true;
			} else {
				kept.add(row);
			}
		}
		rows.clear();
		rows.addAll(kept);
		m_adapter.notifyDataSetChanged();
		// No marked rows remain, so the title returns to normal and the delete tool is hidden.
		notifyActivity();
	}

	private int selectedRowCount()
	{
		int count = 0;
		for (int i = 0; i < m_adapter.getDataSize(); i++) {
			if (getRow(i).toDelete()) {
				count++;
			}
		}
		return count;
	}

	private static QuotePersistentItem findQuote(String quoteItemId, String pageId)
	{
		// Every page found for the id is searched, and the first quote whose unique id matches is
		// returned. The result is null when nothing matches.
		for (Object page : WatchlistToCcpStorageMgr.findPageById(pageId)) {
			for (Object quote : ((QuotePagePersistentItem) page).quotes()) {
				if (BaseUtils.equals(((QuotePersistentItem) quote).uniqueId(), quoteItemId)) {
					return (QuotePersistentItem) quote;
				}
			}
		}
		return null;
	}

	@Override
	public int customTitleLayoutId()
	{
		return R.layout.window_title_quote_edit_tools;
	}

	@Override
	public int contentRes()
	{
		return R.layout.quote_page_edit;
	}

	@Override
	public String loggerName()
	{
		return "QuotesPageEditActivity";
	}

	@Override
	public PageEditTableAdapter adapter()
	{
		return m_adapter;
	}

	@Override
	public boolean supportsTheming()
	{
		return true;
	}

	public class QuotesPageEditAdapter extends PageEditTableAdapter
	{
		public QuotesPageEditAdapter(ArrayList<DeletableQuotesTableRow> data)
		{
			super(data, QuotesPageEditActivity.this);
		}

		@Override
		public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.quote_edit_row_layout, parent, false);
			return new NormalRowViewHolder(view, listener());
		}

		@Override
		public void onBindViewHolder(RowViewHolder holder, int position)
		{
			holder.bind(getRowItem(position));
		}

		/**
		 * Swiping does nothing; rows are removed only through the delete tool.
		 */
		@Override
		public void onRowSwiped(int position, RowViewHolder viewHolder)
		{
		}

		public class NormalRowViewHolder extends RowViewHolder
		{
			public final TextView m_symbol;
			public final TextView m_description;
			public final CheckBox m_checkBox;

			public NormalRowViewHolder(View view, RowListener listener)
			{
				super(view, listener);
				m_symbol = view.findViewById(R.id.SYMBOL);
				m_description = view.findViewById(R.id.DESCRIPTION);
				m_checkBox = view.findViewById(R.id.check_id);
			}

			@Override
			public void bind(DeleteButtonColumn.IDeletableRow row)
			{
				super.bind(row);
				DeletableQuotesTableRow quoteRow = (DeletableQuotesTableRow) row;
				m_symbol.setText(quoteRow.getSymbolString(true));
				m_description.setText(quoteRow.getDescription());
				// The box is set from the row's mark on every bind, so a recycled view never keeps
				// another row's state.
				m_checkBox.setChecked(quoteRow.toDelete());
			}

			@Override
			public void rowClick(DeleteButtonColumn.IDeletableRow row)
			{
				super.rowClick(row);
				// The base click handling runs first, and the box then shows the row's resulting
				// mark.
				m_checkBox.setChecked(row.toDelete());
			}
		}
	}
}
