/*
 * Edits the stored list of local scanners: rows can be checked, removed with the toolbar delete
 * tool and reordered, and saving rebuilds the manager's list in row order. Each row key is a
 * scanner's name and instrument joined by FIELD_SEPARATOR, and getScannerPos splits a key and
 * finds that scanner's index in the manager's current list. On first creation the keys are built
 * from that list and handed to the base class in a bundle, and fillAdapter turns the key array
 * into rows. A modified flag kept in the bundle survives recreation, and isChanged combines it
 * with the base class's order check.
 */
package com.lannelor.activity.scanners;

import amc.table.NonActionableTableRow;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.quotes.edit.BasePageEditActivity2;
import com.lannelor.activity.quotes.edit.ItemMoveCallback;
import com.lannelor.activity.quotes.edit.PageEditTableAdapter;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.quotes.edit.IRow;
import com.lannelor.shared.activity.scanners.AScannersManager;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.DeleteButtonColumn;
import com.connection.util.StringTokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import scanner.LocalScanner;
import scanner.Scanner;
import scanner.ScannerContent;
import scanner.ScannerUtil;
import scanner.ScannersManager;

public class ScannerListEditActivity extends BasePageEditActivity2<ScannerListEditActivity.DeletableScannerTableRow>
{
	@Override
	public ItemMoveCallback itemMoveCallback()
	{
		return new ItemMoveCallback(m_adapter);
	}

	@Override
	public void onCreateGuarded(Bundle savedState)
	{
		// A non-null saved state means recreation and is reused as is; otherwise a fresh bundle is
		// filled with one key per scanner.
		Bundle inputState = savedState;
		if (inputState == null) {
			inputState = new Bundle();
			String[] list = new String[scanners().size()];
			for (int i = 0; i < list.length; ++i) {
				// Every scanner is cast to LocalScanner. For example, a scanner named "Top" with
				// instrument "STK" gets the key "Top", FIELD_SEPARATOR, "STK".
				ScannerContent scannerContent = ((LocalScanner)scanners().get(i)).scannerContent();
				list[i] = scannerContent.name() + FIELD_SEPARATOR + scannerContent.instrument();
			}
			inputState.putStringArray("com.lannelor.form.quotes.quotesPageContent", list);
		}

		super.onCreateGuarded(inputState);

		// The toolbar and its delete tool are looked up defensively; a click removes the checked
		// rows.
		View tools = getTwsToolbar();
		if (tools != null) {
			m_deleteTool = tools.findViewById(R.id.deleteTool);
			if (m_deleteTool != null) {
				m_deleteTool.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						handleDeleteClick();
					}
				});
			}
		}

		// Read from inputState, so the flag is false on first launch (fresh bundle) and restored
		// after recreation.
		m_dataEdited = inputState.getBoolean("com.lannelor.form.quotes.quotesPageContentModifiedFlag", false);
	}

	@Override
	public void onResumeGuarded()
	{
		super.onResumeGuarded();
		notifyActivity();
	}

	@Override
	public void fillAdapter(Bundle savedInstanceState, String title, String[] symbolsList, boolean[] saveIfPresent)
	{
		ArrayList<DeletableScannerTableRow> arr = new ArrayList<>();
		if (symbolsList != null) {
			for (int i = 0 ; i < symbolsList.length; i ++) {
				if (symbolsList[i] == null) {
					continue;
				}

				arr.add(new DeletableScannerTableRow(symbolsList[i], saveIfPresent != null ? saveIfPresent[i] : false));
			}
		}
		m_adapter = new ScannerListEditAdapter(arr, this);
	}

	@Override
	public final void notifyActivity()
	{
		// With two rows checked the title becomes "2 " plus the SELECTED text and the delete tool
		// shows; with none it falls back to the screen title and the tool is hidden.
		int selectedCount = getSelectedRowCount();
		String title = selectedCount > 0 ? selectedCount + " " + L.getString(R.string.SELECTED) : L.getString(titleResId());
		getTwsToolbar().setTitleText(title);
		m_deleteTool.setVisibility(selectedCount > 0 ? View.VISIBLE : View.GONE);

		handleToolBarUIForSelection(selectedCount > 0);
	}

	private void handleDeleteClick()
	{
		// Unchecked rows are kept in their order and checked ones are dropped, marking the data
		// edited. The manager itself is not touched until onSaveAndExit.
		if (getSelectedRowCount() > 0) {
			ArrayList arr = m_adapter.rows();
			ArrayList<DeletableScannerTableRow> filtered = new ArrayList<>();
			for (int i = 0; i < arr.size(); i ++) {
				DeletableScannerTableRow item = (DeletableScannerTableRow) arr.get(i);
				if (!item.toDelete()) {
					filtered.add(item);
				}
				else {
					m_dataEdited = true;
				}
			}
			notifyWithRows(filtered);
		}
	}

	private int getSelectedRowCount()
	{
		int count = 0;
		ArrayList<DeletableScannerTableRow> rows = m_adapter.rows();
		for (DeletableScannerTableRow item : rows) {
			if (item.toDelete()) {
				count++;
			}
		}
		return count;
	}

	private void notifyWithRows(ArrayList<DeletableScannerTableRow> rows)
	{
		// The adapter's own list is cleared and refilled rather than replaced, so the adapter
		// keeps the same list object. After that the views and the toolbar are refreshed.
		m_adapter.rows().clear();
		m_adapter.rows().addAll(rows);
		m_adapter.notifyDataSetChanged();

		notifyActivity();
	}

	@Override
	public void onSaveInstanceStateGuarded(Bundle outState)
	{
		super.onSaveInstanceStateGuarded(outState);

		// isChanged is stored instead of m_dataEdited, so a reorder also counts as modified after
		// recreation.
		outState.putBoolean("com.lannelor.form.quotes.quotesPageContentModifiedFlag", isChanged());
	}

	@Override
	public boolean isChanged()
	{
		return m_dataEdited || isOrderChanged();
	}

	@Override
	public void onSaveAndExit(Intent data)
	{
		// Delete flags are first cleared on every row, so rows that are still checked but were not
		// removed with the delete tool are kept.
		List<Scanner> newList = new CopyOnWriteArrayList<>();

		int totalCount = adapter().getItemCount();

		for (int i = 0; i < totalCount; i ++) {
			IRow p = getRow(i);
			p.toDelete(false);
		}

		for (int i = 0; i < totalCount; i ++) {
			IRow p = getRow(i);
			if (p.toDelete()) {
				continue;
			}
			String key = p.getKey();
			// A key that no longer matches a scanner gives a negative index and is dropped. Lookup
			// must happen before removeAll because getScannerPos searches the live list.
			int scannerIndex = getScannerPos(key);
			if (scannerIndex >= 0) {
				newList.add(scanners().get(scannerIndex));
			}
		}

		// The manager's list is replaced by the collected scanners at their row positions and then
		// persisted with save.
		mgr().removeAll();
		for (int i = 0; i < newList.size(); i ++) {
			mgr().addScanner((LocalScanner) newList.get(i), i);
		}
		mgr().save();

		setResult(RESULT_OK, new Intent());
		finish();

	}

	private static ScannersManager mgr()
	{
		return AScannersManager.instance();
	}

	private static List<Scanner> scanners()
	{
		return mgr().scanners();
	}


	/**
	 * The caption is looked up once, when the row is built, from the current scanner list, and is
	 * empty if the key matches no scanner.
	 */
	public static class DeletableScannerTableRow extends NonActionableTableRow implements IRow
	{
		public boolean m_toDelete;
		public final String m_key;
		public final String m_caption;
		
		public DeletableScannerTableRow(String key, boolean toDelete)
		{
			super();
			m_toDelete = toDelete;
			m_key = key;

			int index = getScannerPos(key);
			m_caption = index >= 0 ? scanners().get(index).text() : "";
		}

		public String getCaption()
		{
			return m_caption;
		}
		
		@Override
		public String getKey()
		{
			return m_key;
		}
		
		@Override
		public void toDelete(boolean delete)
		{
			m_toDelete = delete;
		}
		
		@Override
		public boolean toDelete()
		{
			return m_toDelete;
		}
	}

	/**
	 * The key must be in the name, separator, instrument form built in onCreateGuarded; callers
	 * treat a negative result as not found.
	 */
	private static int getScannerPos(String key)
	{
		StringTokenizer tz = new StringTokenizer(key, FIELD_SEPARATOR);
		return ScannerUtil.scannerIndex(scanners(), tz.nextToken(), tz.nextToken());
	}

	public static class ScannerListEditAdapter extends PageEditTableAdapter
	{
		public ScannerListEditAdapter(ArrayList rows, RowListener listener)
		{
			super(rows, listener);
		}

		@Override
		public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.scanner_edit_row_layout, parent, false);
			return new NormalRowViewHolder(view, listener());
		}

		@Override
		public void onBindViewHolder(RowViewHolder viewHolder, int position)
		{
			viewHolder.bind(getRowItem(position));
		}

		@Override
		public void onRowSwiped(int position, RowViewHolder viewHolder)
		{

		}

		public class NormalRowViewHolder extends RowViewHolder
		{
			public TextView m_caption;
			public CheckBox m_checkBox;

			public NormalRowViewHolder(View view, RowListener listener)
			{
				super(view, listener);
				m_caption = view.findViewById(R.id.caption);
				m_checkBox = view.findViewById(R.id.check_id);
			}

			@Override
			public void bind(DeleteButtonColumn.IDeletableRow row)
			{
				bind((DeletableScannerTableRow) row);
			}

			public void bind(DeletableScannerTableRow item)
			{
				super.bind(item);

				m_caption.setText(item.getCaption());
				// The checkbox mirrors the row's delete flag on every bind.
				m_checkBox.setChecked(item.toDelete());
			}

			@Override
			public void rowClick(DeleteButtonColumn.IDeletableRow row)
			{
				rowClick((DeletableScannerTableRow) row);
			}

			public void rowClick(DeletableScannerTableRow row)
			{
				super.rowClick(row);

				// After the base click handling, the checkbox is toggled directly so it updates
				// without a rebind.
				m_checkBox.setChecked(!m_checkBox.isChecked());
			}
		}
	}

	@Override
	public String loggerName()
	{
		return "ScannerListEditActivity";
	}

	@Override
	public boolean supportsTheming()
	{
		return true;
	}

	@Override
	public int customTitleLayoutId()
	{
		return R.layout.window_title_scanner_edit_tools;
	}

	@Override
	public int titleResId()
	{
		return R.string.MANAGE_SCANNERS;
	}

	@Override
	public int contentRes()
	{
		return R.layout.quote_page_edit;
	}

	@Override
	public PageEditTableAdapter adapter()
	{
		return m_adapter;
	}

	private ScannerListEditAdapter m_adapter;
	/**
	 * Becomes true once any row is removed, or is restored from the saved bundle.
	 */
	private boolean m_dataEdited;
	private View m_deleteTool;

	// Row keys are the scanner name and instrument joined by this separator
	public static String FIELD_SEPARATOR = "\ufffc";
}
