/*
 * Shows contract-details sections as reorderable rows, each with a check box that marks whether
 * that section is shown. fillAdapter builds the rows in one of two ways. With no initialData, it
 * uses the stored ordered section map. Otherwise it matches each supplied id against every allowed
 * section and restores check states from the saved bundle or intent extras.
 * onSaveInstanceStateGuarded writes the check states in row order, and fillAdapter reads them back
 * by index against initialData. onSaveAndExit writes the rows back to persistent storage in
 * display order, and isChanged compares the rows with the stored order and visibility.
 */
package com.lannelor.activity.contractdetails2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lannelor.activity.quotes.edit.BasePageEditActivity2;
import com.lannelor.activity.quotes.edit.ItemMoveCallback;
import com.lannelor.activity.quotes.edit.PageEditTableAdapter;
import com.lannelor.handydsa.R;
import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.table.DeleteButtonColumn;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Activity to allow users to edit the appearance of contract details page sections
 */
public class CdSectionEditorActivity extends BasePageEditActivity2<CdSectionEditorTableRow>
{
	/* ---------------- PUBLIC MANAGERS------------------- */
	@Override
	public ItemMoveCallback itemMoveCallback()
	{
		// Wraps whatever m_adapter holds at call time, so it is null until fillAdapter has run.
		return new ItemMoveCallback(m_adapter);
	}
	
	/* ---------------- PUBLIC OVERRIDES ------------------- */
	@Override
	public void fillAdapter(Bundle savedInstanceState, String keyColName, String[] initialData,
		boolean[] isRemovable)
	{
		ArrayList<CdSectionEditorTableRow> rows = new ArrayList<>();

		// A fresh start: row order follows the iteration order of the stored map, and sections
		// that are not allowed get no row.
		if (initialData == null)
		{
			Map<CdSectionWrapperId, Boolean> sections = loadAllShownSections();

			for (CdSectionWrapperId section : sections.keySet())
			{
				if (section.isSectionAllowed())
				{
					// The map's Boolean is unboxed here, so a null visibility value throws
					// NullPointerException.
					rows.add(makeRow(section, sections.get(section)));
				}
			}
		}
		else
		{
			// With no saved state, the check states come from the launching intent's extras.
			if (savedInstanceState == null) savedInstanceState = getIntent().getExtras();
			boolean[] selected = savedInstanceState == null ? null : savedInstanceState.getBooleanArray(SELECTED_ITEMS_ID);
			Map<CdSectionWrapperId, Boolean> allPossibleSections = loadAllPossibleSections();

			for  (int i = 0; i < initialData.length; i++)
			{
				String id = initialData[i];
				if (id != null)
				{
					// With no saved array every row starts unchecked; when an array exists it must
					// be at least as long as initialData, because it is indexed by the same i.
					boolean select = selected == null ? false : selected[i];

					// make sure to fill section, it may not exist in our persistent storage
					for (CdSectionWrapperId section : allPossibleSections.keySet())
					{
						// Ids that match no allowed section are dropped, so there can be fewer
						// rows than initialData entries.
						if (section.isSectionAllowed() && BaseUtils.equals(id, section.id()))
						{
							rows.add(makeRow(section, select));
							break;
						}
					}
				}
			}
		}
		// The activity itself is passed as the adapter's row listener.
		m_adapter = new CdSectionEditorAdapter(rows, this);
	}
	@Override
	public String loggerName()
	{
		return "CdSectionEditorActivity";
	}
	@Override
	public void onSaveInstanceStateGuarded(Bundle outState)
	{
		super.onSaveInstanceStateGuarded(outState);
		
		// save state
		boolean[] selected = new boolean[adapter().getItemCount()];
		for (int i = 0; i < selected.length; i ++)
		{
			// One entry per adapter item, in current display order, so the array lines up with the
			// row order at save time.
			selected[i] = ((CdSectionEditorTableRow) adapter().getRowItem(i)).isSelected();
		}
		
		outState.putBooleanArray(SELECTED_ITEMS_ID, selected);
	}
	
	@Override
	public void onSaveAndExit(Intent result)
	{
		// build map of cd section and if section is visible
		Map<CdSectionWrapperId, Boolean> orderedCdSectionIds = new LinkedHashMap<>();
		// The rows are in their current order after any drags, and the LinkedHashMap keeps that
		// order for storage.
		for (CdSectionEditorTableRow row : (ArrayList<CdSectionEditorTableRow>) m_adapter.rows())
		{
			// If two rows held the same section, the entry would keep the first row's position but
			// take the last row's selection.
			orderedCdSectionIds.put(row.section(), row.isSelected());
		}
		
		// save
		IUserPersistentStorage storage = UserPersistentStorage.instance();
		// Without storage nothing is persisted, but the activity still returns RESULT_OK and
		// finishes.
		if (storage != null)
		{
			storage.orderedCdSectionIds(orderedCdSectionIds);
		}
		
		// A null result is replaced with an empty Intent so the caller still receives one.
		setResult(RESULT_OK, result == null ? new Intent() : result);
        finish();
	}
	@Override
	public boolean isChanged()
	{
		Map<CdSectionWrapperId, Boolean> remainingSections = new LinkedHashMap<>(loadAllPossibleSections());
		// Index of the next row to compare; for example, stored A, then B (not allowed), then C,
		// against rows A and C compares A with row 0 and C with row 1.
		int rowIndex = 0;
		Map<CdSectionWrapperId, Boolean> shownSections = loadAllShownSections();
		// Walks stored order and rows side by side; any difference in section at a position, or in
		// selection against the stored visibility, counts as a change.
		for (CdSectionWrapperId section : shownSections.keySet())
		{
			// A stored section that is not allowed has no row, so it is skipped.
			if (!section.isSectionAllowed()) continue;
			CdSectionEditorTableRow row = (CdSectionEditorTableRow) adapter().getRowItem(rowIndex++);
			if (!row.section().equals(section))
			{
				return true;
			}
			// Stored visibility is unboxed from Boolean for the comparison.
			if (row.isSelected() != shownSections.get(section))
			{
				return true;
			}
			remainingSections.remove(section);
		}
		// Reached only when every stored section matched; any checked row beyond the stored
		// sections then reports a change.
		for (int i = rowIndex; i < adapter().getDataSize(); i++)
		{
			if (((CdSectionEditorTableRow) adapter().getRowItem(i)).isSelected())
			{
				return true;
			}
		}
		// When neither loop finds a difference, the decision falls to the base class.
		return super.isChanged();
	}
	@Override
	public PageEditTableAdapter adapter()
	{
		return m_adapter;
	}
	@Override
	public boolean needSaveConfirmation()
	{
		return false;
	}
	@Override
	public int titleResId()
	{
		return R.string.SECTIONS;
	}
	/* ---------------- PRIVATE MANAGERS ------------------- */

	private static final String SELECTED_ITEMS_ID = "com.lannelor.selected_items";

	/**
	 * Assigned in fillAdapter; adapter() and itemMoveCallback() return or wrap this instance.
	 */
	private CdSectionEditorAdapter m_adapter;

	private static CdSectionEditorTableRow makeRow(CdSectionWrapperId section, boolean isSelected)
	{
		return new CdSectionEditorTableRow(section, isSelected);
	}
	private Map<CdSectionWrapperId, Boolean> loadAllPossibleSections()
	{
		return CdSectionWrapperId.allAllowedValues();
	}
	private Map<CdSectionWrapperId, Boolean> loadAllShownSections()
	{
		IUserPersistentStorage storage = UserPersistentStorage.instance();
		// Unlike onSaveAndExit, which tolerates missing storage, loading fails hard here.
		if (storage == null) throw new IllegalStateException("User persistent storage not initialized");

		Map<CdSectionWrapperId, Boolean> map = storage.orderedCdSectionIds();
		// When BaseUtils.isNull judges the stored map absent, every allowed section is used with
		// its default visibility.
		return BaseUtils.isNull(map) ? loadAllPossibleSections() : map;
	}
	/* ---------------- PUBLIC OVERRIDES ------------------- */

	@Override
	public boolean supportsTheming()
	{
		return true;
	}
	@Override
	public int contentRes()
	{
		return R.layout.quote_page_edit;
	}
	@Override
	public int customTitleLayoutId()
	{
		return R.layout.window_title_column_edit_tools;
	}
	/**
	 * Adapter for edit model
	 */
	public static class CdSectionEditorAdapter extends PageEditTableAdapter
	{
		/**
		 * Constructor
		 * @param data list of data for each row
		 */
		public CdSectionEditorAdapter(ArrayList<CdSectionEditorTableRow> data, RowListener listener)
		{
			super(data, listener);
		}
		@Override
		public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// The row is not attached here, because the RecyclerView adds the holder's view
			// itself.
			View listRow = inflater.inflate(R.layout.column_editor_row, parent, /* attach_to_parent */
				false);
			return new CdSectionEditorAdapter.NormalRowViewHolder(listRow, listener());
		}
		@Override
		public void onBindViewHolder(RowViewHolder holder, int position)
		{
			((NormalRowViewHolder) holder).bind((CdSectionEditorTableRow) getRowItem(position));
		}
		/**
		 * Swiping is ignored, so a swipe never removes a section row.
		 */
		@Override
		public void onRowSwiped(int position, RowViewHolder viewHolder)
		{
			// don't do anything
		}
		/**
		 * View holder for normal section rows
		 */
		public class NormalRowViewHolder extends RowViewHolder
		{
			public NormalRowViewHolder(View listRow, RowListener listener)
			{
				super(listRow, listener);
				m_caption = listRow.findViewById(R.id.row_text);
				m_checkBox = listRow.findViewById(R.id.check_id);
			}
			public TextView m_caption;
			public CheckBox m_checkBox;
			/* ---------------- PUBLIC OVERRIDES ------------------- */
			public void bind(CdSectionEditorTableRow row)
			{
				super.bind(row);
				m_caption.setText(row.getCaption());
				// Non-removable rows do not set the check state, so a recycled view may keep an
				// old state, but the box is hidden for them.
				if (row.removable())
					m_checkBox.setChecked(row.isSelected());

				// INVISIBLE rather than GONE keeps the box's space, so captions stay aligned
				// across rows.
				m_checkBox.setVisibility(row.removable() ? View.VISIBLE : View.INVISIBLE);
			}
			@Override
			public void rowClick(DeleteButtonColumn.IDeletableRow row)
			{
				super.rowClick(row);

				// toggle the check box
				m_checkBox.setChecked(!m_checkBox.isChecked());
			}
		}
	}
}
