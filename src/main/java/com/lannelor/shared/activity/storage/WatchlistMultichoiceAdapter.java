/*
 * Checklist of quote pages for watchlist sync, each row backed by a SyncModel. A label gets a
 * truncated note with processed and total counts. Disabled rows, which count as already synced,
 * get an accent-colored suffix and are shown checked and not clickable. A new check is undone when
 * the provider reports that too many watchlists are selected.
 */
package com.lannelor.shared.activity.storage;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.QuotePagePersistentItem;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import java.util.Iterator;
import java.util.List;

public class WatchlistMultichoiceAdapter extends BaseMultichoiceAdapter
{

	public final IWatchlistSyncProvider	m_watchlistSyncProvider;

	public WatchlistMultichoiceAdapter(IWatchlistSyncProvider watchlistSyncProvider, List modelList)
	{
		super(modelList);
		m_watchlistSyncProvider = watchlistSyncProvider;
	}

	@Override
	public String getItemLabel(ModelWrapper wrapper)
	{
		// Each override casts to SyncModel, so the model list must hold only SyncModel objects or
		// a ClassCastException follows.
		return getItemLabel((SyncModel)wrapper);
	}

	public String getItemLabel(SyncModel syncModel)
	{
		String info = null;
		if (syncModel.partiallyProcessed() != null)
		{
			info = L.getString(R.string.TRUNCATED, String.valueOf(syncModel.partiallyProcessed()),
					String.valueOf(syncModel.total()));
			if (!BaseUtils.isNull((CharSequence)null))
			{
				info = (String)null + " " + info;
			}
		}
		String label = ((QuotePagePersistentItem)syncModel.item()).pageName();
		// With no info the label is just the page name; otherwise both are combined with the
		// SYNC_LABEL_WITH_INFO format.
		return (BaseUtils.isNotNull(info)) ? L.getString(R.string.SYNC_LABEL_WITH_INFO, label, info) : label;
	}

	@Override
	public void onCheckChanged(CompoundButton buttonView, ModelWrapper wrapper)
	{
		onCheckChanged(buttonView, (SyncModel)wrapper);
	}

	public void onCheckChanged(CompoundButton buttonView, SyncModel syncModel)
	{
    // setChecked(false) fires the row listener again, which clears selected and calls this method
    // with the box unchecked, so that second call reaches checkMergeStartButtonEnabled.
    if (buttonView.isChecked() && m_watchlistSyncProvider.numWatchlistsExceeded()) {
      syncModel.selected(false);
      buttonView.setChecked(false);
    } else {
      m_watchlistSyncProvider.checkMergeStartButtonEnabled();
    }
	}

	@Override
	public void customLayoutHandle(View root, ModelWrapper wrapper)
	{
		customLayoutHandle(root, (SyncModel)wrapper);
	}

	public void customLayoutHandle(View root, SyncModel syncModel)
	{
		CheckBox cb = (CheckBox)root.findViewById(R.id.check_id);
		if (syncModel.disabled())
		{
			String labelVal = L.getString(R.string.SYNCED_CAPS);
			SpannableString text = new SpannableString(cb.getText() + "  " + labelVal);
			// The span starts after the old text and the two spaces: for a label "Tech" of length
			// 4, it covers the suffix from offset 6.
			int start = cb.getText().length() + 2;
			int color = BaseUIUtil.getColorFromTheme(cb, R.attr.colorAccent);
			text.setSpan(new ForegroundColorSpan(color), start, start + labelVal.length(), 0);
			cb.setText(text);
		}
		cb.setClickable(!syncModel.disabled());
		// This runs after inflate attached the listener, so it overrides the model: disabled rows
		// become selected and enabled rows start unselected, whatever their initial flag was.
		cb.setChecked(syncModel.disabled());
	}

	/**
	 * Ignores disabled rows, which customLayoutHandle always marks as checked.
	 */
	public boolean hasEnabledSelection()
	{
		Iterator it = modelList().iterator();
		while (it.hasNext())
		{
			SyncModel m = (SyncModel)it.next();
			if (!m.disabled() && m.selected())
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public int layoutRes()
	{
		return R.layout.checklist_sync_item;
	}
}
