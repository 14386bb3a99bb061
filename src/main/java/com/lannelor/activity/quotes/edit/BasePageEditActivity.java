/*
 * Generic editor for a page's list of rows. On creation it reads the row texts, delete flags and
 * an original-order snapshot from saved state or intent extras, lets the subclass fill the
 * adapter, and wires a ListEditorView whose clicks toggle row selection and report back through
 * notifyActivity. The snapshot is compared with the current rows when the user goes back, to
 * choose between a save confirmation, a direct save, or leaving unchanged. Saving returns the
 * texts of rows not marked deleted in the result intent; the same arrays are written to the bundle
 * so edits survive recreation.
 */
package com.lannelor.activity.quotes.edit;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import logging.AppLog;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.common.ActivityGuard;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.lists.editing.EditableRow;
import com.lannelor.shared.resources.ResourceUtils;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.ui.table.RowAdapter;
import com.lannelor.shared.util.AppUtils;
import com.connection.util.CharSequenceUtils;
import data.rows.RowModel;

import java.util.ArrayList;

public abstract class BasePageEditActivity<RowType extends RowModel> extends BaseActivity
	implements ListEditorView.RowSelectionListener
{
	/**
	 * Bundle keys written in onSaveInstanceStateGuarded and read back in onCreateGuarded.
	 */
	private static final String	ITEMS_TO_DELETE = "ITEMS_TO_DELETE";
	private static final String	ITEMS_ORIGINAL_ORDER = "ITEMS_ORIGINAL_ORDER";

	private String 			m_pageIdOrName;
	/**
	 * Row texts as they were when editing began; saved with the instance state so edits made
	 * before a restart still count as changes.
	 */
	private String[] 		m_originalOrder;
	private ListEditorView 	m_list;

	private int				m_selectionTitleBGColor;		// title bg color when selection
	private int				m_normalTitleBGColor;			// normal title bg color
	private int				m_selectionTintColor;			// tint of navigation and notification icons when selection
	private int				m_normalTintColor;				// normal tint of navigation and notification icons
	private int				m_selectionTitleColor;			// title text color when selection
	private int				m_normalTitleColor;				// normal title text color
	
	public EditableRow getRow(int nIdx) {
		// Assumes every adapter row implements EditableRow.
		return (EditableRow)adapter().rowAt(nIdx);
	}

	protected void originalOrder(String[] original) {
		m_originalOrder = original;
	}
	
	protected ListEditorView list() {
		return m_list;
	}
	
	@Override
	public void signalRowSelection() {
		notifyActivity();
	}

	@Override
	protected boolean showNavMenu() {
		return true;
	}
	
	@Override
	protected boolean isTransparent() {
		return true;
	}
	
	@Override
	protected int customTitleLayoutId() {
		return R.layout.window_title_default_back;
	}
	
	protected abstract void fillAdapter(Bundle savedInstanceState, String pageIdOrName, String[] urlOrig, boolean[] checked);
	protected abstract RowAdapter<RowType> adapter();
	protected abstract void notifyActivity();

	protected int contentRes() {
		return R.layout.list_editor;
	}
	
	protected int titleResId() {
		return R.string.EDIT;
	}
	
	protected boolean needSaveConfirmation() {
		return true;
	}

	
	protected void setStatusBarColor(int reference, boolean selection) {
		// compute a status bar color slightly darker
		float hsv[] = new float[3];
		Color.colorToHSV(reference, hsv);
		// Scales HSV brightness by 0.8, e.g. a value of 0.5 becomes 0.4.
		hsv[2] *= 0.8f; // value in [0; 1]
		tintStatusBar(Color.HSVToColor(hsv), selection);
	}

	
	@Override
	protected void onCreateGuarded(Bundle savedInstanceState)
	{
		// Saved state is preferred over the intent so restored edits replace the initial content.
		Bundle bundle = (savedInstanceState != null) ? savedInstanceState : getIntent().getExtras();
		String[] urlArr = null;
		boolean[] checkedArr = null;
		if (bundle != null){
			urlArr = bundle.getStringArray("com.lannelor.form.quotes.quotesPageContent");
			checkedArr = bundle.getBooleanArray(ITEMS_TO_DELETE);
			m_originalOrder = bundle.getStringArray(ITEMS_ORIGINAL_ORDER);
			// On first launch no snapshot is stored, so the incoming list becomes the baseline.
			if (m_originalOrder == null) 
				m_originalOrder = urlArr;
		}
		m_pageIdOrName = ( bundle == null ) ? null 
				: bundle.getString("com.lannelor.form.quotes.id_or_name");
			
		fillAdapter(savedInstanceState, m_pageIdOrName, urlArr, checkedArr);
		
		// Theme colors are resolved once here and switched between in handleToolBarUIForSelection.
		m_selectionTitleBGColor =  AppUtils.resolveColor(this, R.attr.colorAccent);
		m_normalTitleBGColor =  AppUtils.resolveColor(this, R.attr.windowTitleBG);
		m_selectionTintColor = AppUtils.resolveColor(this, R.attr.editor_title_fg);
		m_normalTintColor = AppUtils.resolveColor(this, R.attr.toolIconTint);
		m_selectionTitleColor = ResourceUtils.getColor(R.color.primary_text_dark);
		m_normalTitleColor =  AppUtils.resolveColor(this, R.attr.primary_text);

		
		setContentView(contentRes());
		
		m_list = (ListEditorView)findViewById(R.id.list_editor);
		// fillAdapter above must already have populated adapter().
		m_list.setAdapter(adapter());

		m_list.setRowSelectionListener(this);
		
		m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Toggling selection triggers signalRowSelection, which calls notifyActivity.
				m_list.toggleRowSelected(position);
			}
		});

		TwsToolbar toolbar = getTwsToolbar();
		toolbar.setTitleText(ResourceUtils.getString(titleResId()));
		toolbar.getNavigationView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressedSecured();
			}
		});
	}
	
	@Override
	protected void onResumeGuarded() {
		super.onResumeGuarded();
		notifyActivity();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Rows are refreshed whenever the window regains focus, before the framework handles
			// it.
			adapter().refresh();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 4 is the save prompt, with save and discard buttons paired with SAVE_CHANGES and
		// CANCEL_CHANGES.
		if (id == 4) {
			return ActivityGuard.createConfirmDialog(this, ResourceUtils.getString(R.string.SAVE_CHANGES), R.string.SAVE, R.string.DISCARD, 
					SAVE_CHANGES, CANCEL_CHANGES);
		} else {
			return super.onCreateDialog(id);
		}
	}

	// back button management
	protected void onBackPressedSecured() {
		// If isChanged throws IllegalStateException, the message is logged and the activity stays
		// open.
		try {
			if (isChanged()) {
				// Subclasses returning false from needSaveConfirmation save without asking.
				if (needSaveConfirmation()) showDialog(4);
				else SAVE_CHANGES.run();
			} else {
				// not changed
				CANCEL_CHANGES.run();
			}
		} catch (IllegalStateException e) {
			AppLog.g("BasePageEditActivity.isChanged " + e.getMessage());
		}
	}

	@Override
	public boolean onKeyDown(int nKeyCode, KeyEvent event) {
		// Back is always routed through the change check and consumed, so the framework never
		// finishes the activity directly.
		if (nKeyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressedSecured();
			return true;
		}
		return super.onKeyDown(nKeyCode, event);
	}

	@Override
	protected void onSaveInstanceStateGuarded(Bundle outState) {
		super.onSaveInstanceStateGuarded(outState);
		
		String[] items = getItemsArr();
		boolean[] checked = getDeleteItemsArr();
		outState.putStringArray("com.lannelor.form.quotes.quotesPageContent", items);
		outState.putBooleanArray(ITEMS_TO_DELETE, checked); 
		
		outState.putStringArray(ITEMS_ORIGINAL_ORDER, m_originalOrder);
		// The page id or name is stored only when it has text.
		if ( CharSequenceUtils.hasText((CharSequence) m_pageIdOrName) )
			outState.putString("com.lannelor.form.quotes.id_or_name", m_pageIdOrName);
	}
	
	protected String[] getItemsArr(){
		// Covers every adapter row, including rows marked deleted; deletion is tracked separately
		// in getDeleteItemsArr.
		int count = adapter().getCount();
		String[] items = new String[count];
		for ( int i = 0; i < count; ++i ) {
			EditableRow row = getRow(i);
			items[i] = row.getText();
		}
		return items;
	}
	
	protected boolean[] getDeleteItemsArr(){
		int count = adapter().getCount();
		boolean[] checked = new boolean[count];
		for ( int i = 0; i < count; ++i ) {
			EditableRow row = getRow(i);
			checked[i] = row.isDeleted();
		}
		return checked;
	}

	/**
	 * Leaving without saving still reports RESULT_OK, but with no data intent.
	 */
	protected Runnable CANCEL_CHANGES = new Runnable() {
		@Override
		public void run() {
			setResult(RESULT_OK);
			finish();
		}
	};
	
	private Runnable SAVE_CHANGES = new Runnable() {
		@Override
		public void run() {
			onSaveAndExit(null);
		}
	};
	
	protected boolean isChanged() {
		int count = adapter().getCount();
		// Walks the snapshot positions only. Example: original [A,B,C], current [A,C]; at i=1 the
		// row is C, not B, so it reports a change. Null snapshot entries are skipped, and rows
		// beyond the snapshot length are never examined.
		for ( int i=0; i<m_originalOrder.length; ++i ) {
			EditableRow row = (i >= count) ? null : getRow(i);
			// was deleted
			if (row != null && row.isDeleted()) {
				return true;
			}
			// moved or renamed
			if ( m_originalOrder[i] != null 
					&& ( row == null  
							|| (!m_originalOrder[i].equals(row.getText()))
							)) {
				return true;
			}
		}
		return false;
	}
	
	protected void handleToolBarUIForSelection(boolean haveSelection) {
		TwsToolbar toolbar = getTwsToolbar();
		int backgroundColor = (haveSelection) ? m_selectionTitleBGColor: m_normalTitleBGColor;
		toolbar.setBackgroundColor(backgroundColor);

		// The second argument is true only in the light theme with no selection.
		setStatusBarColor(backgroundColor, !haveSelection && !AppUtils.isDarkTheme());
				
		toolbar.setTitleColor(haveSelection ? m_selectionTitleColor : m_normalTitleColor);
		
		int tintColor = (haveSelection) ? m_selectionTintColor : m_normalTintColor; 
		toolbar.setNotificationTintColor(tintColor);
		toolbar.setNavigationTintColor(tintColor);
	}
	
	/**
	 * @return if some order was changed.
	 */
	protected boolean isOrderChanged() {
		// Same position-by-position comparison as isChanged, but without the deleted-row check.
		int count = adapter().getCount();
		for ( int i=0; i<m_originalOrder.length; ++i ) {
			EditableRow row = (i >= count) ? null : getRow(i);
			
			// moved or renamed
			if (m_originalOrder[i] != null
					&& ( row == null  
							|| (!m_originalOrder[i].equals(row.getText()))
							)
					) {
				return true;
			}
		}
		
		return false;
	}

	protected void onSaveAndExit(Intent resultData) {
		setResultIntentOnSave(resultData);
		finish();
	}
	
	protected void setResultIntentOnSave(Intent resultData) {
		int count = adapter().getCount();
		ArrayList<String> quotesList = new ArrayList<String>();
		for ( int i = 0; i < count; ++i ) {
			// Rows marked deleted are left out, e.g. rows A (deleted) and B yield [B].
			if ( !getRow(i).isDeleted() ) {
				EditableRow row = getRow(i);
				quotesList.add(row.getText());
			}
		}

		// A caller-supplied intent is reused so extras already placed on it are returned together
		// with the list.
		Intent data = (resultData != null) ? resultData : new Intent();
		data.putExtra("com.lannelor.form.quotes.quotesPageContentModified", 
				(String[])quotesList.toArray(new String[quotesList.size()]));
		setResult(RESULT_OK, data);
	}
}
