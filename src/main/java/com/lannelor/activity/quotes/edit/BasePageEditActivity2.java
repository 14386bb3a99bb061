/*
 * Base screen for editing a list of rows in a RecyclerView. The user can drag rows into a new
 * order and mark rows for deletion, and the keys of the rows that remain are returned as the
 * activity result. onCreateGuarded reads the content keys, the baseline order and the page id from
 * the saved state or, on first launch, from the intent extras. It passes them to the subclass's
 * fillAdapter and attaches an ItemTouchHelper built from the subclass's ItemMoveCallback. The
 * adapter calls back through RowListener: requestDrag starts a drag, and signalRowSelection
 * forwards to notifyActivity. Back navigation compares the current rows against m_originalOrder to
 * choose between saving, asking first, or leaving without changes.
 */
package com.lannelor.activity.quotes.edit;

import amc.table.BaseTableRow;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.quotes.edit.IRow;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.TwsThemeUtils;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import java.util.ArrayList;

import utils.NamedLogger;

/**
 * base activity for reordering quote pages or symbols
 */
public abstract class BasePageEditActivity2<RowType extends BaseTableRow> extends BaseActivity implements PageEditTableAdapter.RowListener
{
	/**
	 * Bundle keys that only this class writes, in onSaveInstanceStateGuarded, so that the baseline
	 * order and the deletion flags survive recreation.
	 */
	private static final String ITEMS_ORIGINAL_ORDER = "ITEMS_ORIGINAL_ORDER";
	private static final String ITEMS_TO_DELETE = "ITEMS_TO_DELETE";

	private RecyclerView m_recyclerView;

	private int m_selectionTitleBGColor;
	private int m_normalTitleBGColor;
	private int m_selectionTitleColor;
	private int m_normalTitleColor;
	private int m_selectionTintColor;
	private int m_normalTintColor;

	private ItemTouchHelper m_touchHelper;
	/**
	 * Keys in the order they had when editing began, used as the baseline by isChanged and
	 * isOrderChanged; while it is null both methods return false.
	 */
	private String[] m_originalOrder;
	private String m_pageIdOrName;
	/**
	 * Field initializers run before the subclass's fields are set, so the subclass's loggerName
	 * must not depend on its own instance state.
	 */
	private final ILog m_logger = new NamedLogger(loggerName() + '@' + hashCode());

	//----------------------------------------------------------------------------------------------------
	@Override
	public void signalRowSelection()
	{
		notifyActivity();
	}


	/**
	 * handle back button
	 */
	public void onBackPressedSecured()
	{
		// Only IllegalStateException is caught; it is logged and the activity stays open without
		// saving or finishing.
		try
		{
			final boolean isChanged = isChanged();

			if (isChanged)
			{
				// Subclasses that return false from needSaveConfirmation save and exit with no
				// dialog.
				if (needSaveConfirmation())
				{
					//do we want to save? (save changes dialog)
					showDialog(4);
				}
				else
				{
					SAVE_CHANGES.run();
				}
			}
			else
			{
				CANCEL_CHANGES.run();
			}
		}
		catch (IllegalStateException e)
		{
			logger().err(".isChanged " + e.getMessage());
		}
	}

	/**
	 * Calculate a dark version of current selection color
	 */
	public void setStatusBarColor(int color, boolean use_lte_m_icons)
	{
		final float[] hsv = new float[3];

		Color.colorToHSV(color, hsv);
		// Scales brightness to 80%, so a value of 1.0 becomes 0.8, giving a darker shade of the
		// same hue for the status bar.
		hsv[2] *= 0.8f; // value component

		color = Color.HSVToColor(hsv);
		tintStatusBar(color, use_lte_m_icons);
	}


	public IRow getRow(int position)
	{
		// Every adapter row must implement IRow, or this cast throws.
		return (IRow)(adapter().getRowItem(position));
	}

	/**
	 * Create UI
	 */
	@Override
	public void onCreateGuarded( final Bundle savedInstanceState )
	{
		//retrieve from state
		final Bundle rememberedState;

		// The saved state takes precedence so that edits made before a rotation are not replaced
		// by the launch extras.
		if ( savedInstanceState != null )
		{
			//here we will get info if we are restoring from saved state
			rememberedState = savedInstanceState;
		}
		else
		{
			//first creation: take the intent extras
			rememberedState = getIntent().getExtras();

		}

		if (rememberedState != null)
		{
			String [] originalOrder = rememberedState.getStringArray(
				"com.lannelor.form.quotes.quotesPageContent");

			// After recreation the stored baseline is preferred over the content array, because
			// that array now holds the user's reordered keys; on first launch the launch content
			// itself becomes the baseline.
			m_originalOrder = rememberedState.getStringArray(ITEMS_ORIGINAL_ORDER);

			if (m_originalOrder == null)
			{
				m_originalOrder = originalOrder;
			}
		}

		// The page id may be null; onSaveInstanceStateGuarded writes it back only when it is not
		// null.
		m_pageIdOrName = rememberedState != null?
			rememberedState.getString("com.lannelor.form.quotes.id_or_name")
			: null;

		fillAdapter( savedInstanceState, rememberedState );

		// init UI colors
		m_selectionTitleBGColor = BaseUIUtil.getColorFromTheme( this, R.attr.colorAccent );
		m_normalTitleBGColor = BaseUIUtil.getColorFromTheme( this, R.attr.windowTitleBG );
		m_selectionTintColor = BaseUIUtil.getColorFromTheme( this, R.attr.editor_title_fg );
		m_normalTintColor = BaseUIUtil.getColorFromTheme( this, R.attr.toolIconTint );

		m_selectionTitleColor = L.getColor( R.color.primary_text_dark );
		m_normalTitleColor = BaseUIUtil.getColorFromTheme( this, R.attr.primary_text );

		// setup main layout.
		setContentView( contentRes() );

		// recycler view
		m_recyclerView = findViewById( R.id.recyclerView );

		//define callback && set adapter
		setAdapterCallback();

		// By this point the touch helper has been attached, which required m_recyclerView to be
		// assigned first, and adapter() must return the adapter that fillAdapter populated.
		m_recyclerView.setAdapter( adapter() );

		{
			TwsToolbar toolbar = getTwsToolbar();
			toolbar.setTitleText(L.getString(titleResId()));
			// The toolbar's navigation icon goes through the same change check as the hardware
			// back key.
			toolbar.getNavigationView().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onBackPressedSecured();
				}
			});
		}
	}

	/**
	 * On first launch to_delete is normally null, since this class stores the flags only when
	 * saving state; after recreation it runs parallel to content by index.
	 */
	public void fillAdapter( Bundle savedInstanceState, Bundle rememberedState )
	{
		String [] content = null;

		boolean[] to_delete = null;

		if ( rememberedState != null )
		{
			content = rememberedState.getStringArray(
				"com.lannelor.form.quotes.quotesPageContent" );

			to_delete = rememberedState.getBooleanArray(ITEMS_TO_DELETE);
		}

		fillAdapter(savedInstanceState, m_pageIdOrName, content, to_delete);
	}

	public void setAdapterCallback()
	{
		final ItemMoveCallback callback = itemMoveCallback();

		m_touchHelper = new ItemTouchHelper( callback );
		m_touchHelper.attachToRecyclerView( m_recyclerView );

	}
	@Override
	public void requestDrag( RecyclerView.ViewHolder viewHolder )
	{
		m_touchHelper.startDrag( viewHolder );
	}

	/**
	 * Subclasses build their rows here; content and to_delete may be null, and when both are
	 * present they are indexed alike.
	 */
	public abstract void fillAdapter( Bundle savedInstanceState,String pageIdOrName, String [] content, boolean [] to_delete );

	@Override
	public void onResumeGuarded()
	{
		super.onResumeGuarded();

		// Refreshes dependent UI on every resume, including after recreation with restored delete
		// flags.
		notifyActivity();
	}

	/**
	 * intended to refresh UI after reorder
	 */
	public void notifyActivity()
	{

	}

	@Override public Dialog onCreateDialog( int id )
	{
		// Dialog 4 is the one onBackPressedSecured shows; SAVE runs SAVE_CHANGES and DISCARD runs
		// CANCEL_CHANGES.
		if ( id == 4 )
		{
			//ask confirmation
			return BaseUIUtil.createOKCancelDialog(
				this,
				L.getString( R.string.SAVE_CHANGES ),
				R.string.SAVE,
				R.string.DISCARD,
				SAVE_CHANGES,
				CANCEL_CHANGES );
		}
		else
		{
			return super.onCreateDialog( id );
		}
	}

	@Override public boolean isTransparent()
	{
		return true;
	}

	@Override public int customTitleLayoutId()
	{
		return R.layout.window_title_default_back;
	}

	@Override public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		// Consuming the back key keeps the default finish from running, so the change check in
		// onBackPressedSecured decides what happens.
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			onBackPressedSecured();

			return true;
		}
		else
		{
			return super.onKeyDown( keyCode, event );
		}
	}


	/**
	 * called when activity going to be destroyed, on rotating etc.
	 * is not called when activity is finishing because of buck presing, or back button
	 */
	@Override public void onSaveInstanceStateGuarded( Bundle outState )
	{
		super.onSaveInstanceStateGuarded( outState );

		// Both arrays are read row by row, so index i in each describes the same row, matching
		// what fillAdapter expects on restore.
		final String items[] = getItemsArr();
		final boolean delete_items [] = getDeleteItemsArr();

		outState.putStringArray( "com.lannelor.form.quotes.quotesPageContent", items );

		outState.putBooleanArray(ITEMS_TO_DELETE, delete_items);

		outState.putStringArray( ITEMS_ORIGINAL_ORDER, m_originalOrder );

		if ( BaseUtils.isNotNull( m_pageIdOrName ))
		{
			outState.putString( "com.lannelor.form.quotes.id_or_name", m_pageIdOrName );
		}
	}

	public String[] getItemsArr()
	{
		final int count = adapter().getDataSize();
		final String [] items = new String[count];

		for (int i = 0; i < count; ++i)
		{
			items[i] = getRow(i).getKey();
		}

		return items;
	}

	public boolean[] getDeleteItemsArr()
	{
		final int count = adapter().getDataSize();
		final boolean [] items = new boolean[count];

		for (int i = 0; i < count; ++i)
		{
			items[i] = getRow(i).toDelete();
		}

		return items;
	}

	public void originalOrder(String[] strings)
	{
		m_originalOrder = strings;
	}

	//------------------------------------------------------------------------------------------------------------------
	public boolean isChanged()
	{
		// Walks only the baseline's length. For baseline [A,B] and rows [B,A], index 0 gives B not
		// equal to A, so the method returns true. A row marked for deletion, or a missing row,
		// also returns true. Rows beyond the baseline length and null baseline entries are not
		// compared.
		if (m_originalOrder != null)
		{
			int count = adapter().getDataSize();

			for (int i = 0; i < m_originalOrder.length; ++i)
			{
				IRow row = i < count? getRow(i) : null;

				if (row != null && row.toDelete())
				{
					return true;
				}

				String ci = m_originalOrder[i];

				if (ci != null && (row == null || !ci.equals(row.getKey())))
				{
					return true;
				}
			}
		}

		return false;
	}

	//------------------------------------------------------------------------------------------------------------------
	public boolean needSaveConfirmation()
	{
		return true;
	}

	public void handleToolBarUIForSelection( boolean selection )
	{
		TwsToolbar toolbar = getTwsToolbar();
		// Light status bar icons are requested only in normal mode on a light theme; in selection
		// mode the accent colours apply.
		int color = selection ? m_selectionTitleBGColor : m_normalTitleBGColor;
		toolbar.setBackgroundColor( color );
		setStatusBarColor( color, !selection && !TwsThemeUtils.isDarkTheme(this));
		toolbar.setTitleColor( selection ? m_selectionTitleColor : m_normalTitleColor );
		color = selection ? m_selectionTintColor : m_normalTintColor;
		toolbar.setNotificationTintColor( color );
		toolbar.setNavigationTintColor( color );
		toolbar.setFeedbackTintColor( color );
		toolbar.setOptionMenuTintColor( color );

		toolbar.highlightNotificationDot(selection);
	}

	//----------------------------------------------------------------------------------------------------
	/**
	 * check if items order was changed - items can be added or removed
	 */
	public boolean isOrderChanged()
	{
		// Unlike isChanged, this ignores delete flags. For baseline [A,B,C] and rows [A,B], index
		// 2 has no row, so it returns true; extra rows after the baseline are not detected.
		if (m_originalOrder != null)
		{
			int count = adapter().getDataSize();

			for (int i = 0; i < m_originalOrder.length; ++i)
			{
				IRow row = i < count? getRow(i) : null;

				if (row == null)
				{
					return true;
				}

				String ci = m_originalOrder[i];

				if (ci != null && !ci.equals(row.getKey()))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Finishes with RESULT_OK but attaches no modified-content extra, so the caller can tell that
	 * nothing was saved.
	 */
	protected Runnable CANCEL_CHANGES = new Runnable()
	{
		@Override public void run()
		{
			setResult(RESULT_OK);

			finish();
		}
	};

	public void onSaveAndExit(Intent intent)
	{
		setResultIntentOnSave(intent);

		finish();
	}

	public void setResultIntentOnSave( Intent intent )
	{
		// Keeps the current drag order and skips rows marked for deletion: rows A (marked), B and
		// C produce [B,C]. A caller-supplied intent is reused so that it can carry extra data.
		final int count = adapter().getDataSize();
		ArrayList<String> items = new ArrayList<>();

		for (int i = 0; i < count; ++i)
		{
			if (getRow(i).toDelete() == false)
			{
				items.add(getRow(i).getKey());
			}
		}

		if (intent == null)
		{
			intent = new Intent();
		}

		intent.putExtra(
			"com.lannelor.form.quotes.quotesPageContentModified",
			items.toArray(new String[0]));

		setResult(RESULT_OK, intent);
	}

	private Runnable SAVE_CHANGES = new Runnable()
	{
		@Override
		public void run()
		{
			// Passing null makes setResultIntentOnSave create a fresh Intent.
			onSaveAndExit(null);
		}
	};

	public RecyclerView recyclerView()
	{
		return m_recyclerView;
	}

	public int titleResId()
	{
		return R.string.EDIT;
	}

	public ILog logger()
	{
		return m_logger;
	}
	//----------------------------------------------------------------------------------------------------
	// abstract
	//
	public abstract int contentRes();
	public abstract ItemMoveCallback itemMoveCallback();
	public abstract String loggerName();
	public abstract PageEditTableAdapter adapter();
}
