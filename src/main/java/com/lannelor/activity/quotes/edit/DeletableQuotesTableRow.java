/*
 * A watchlist quote row as used in the reorder/delete editor. It is keyed by the quote item's
 * unique id and carries a mutable deletion flag that the adapter toggles on click. Rows whose type
 * is hidden show a description built from the stored hidden-row text instead of the symbol.
 */
package com.lannelor.activity.quotes.edit;

import amc.persistent.QuotePersistentItem;

import fenlemex.WatchlistStorageMessage;

import com.lannelor.shared.activity.quotes.QuotesTableRow;
import com.lannelor.shared.activity.quotes.edit.IRow;

import contract.SecType;

//----------------------------------------------------------------------------------------------------------------------
public class DeletableQuotesTableRow extends QuotesTableRow implements IRow
{
	//----------------------------------------------------------------------------------------------------
	@Override
	public String getKey()
	{
		// This key is what the editor compares against the baseline order and returns in the
		// result.
		return quoteItem().uniqueId();
	}

	//----------------------------------------------------------------------------------------------------
	public boolean isHidden()
	{
		// A row counts as hidden when its row type says so, or otherwise when its security type is
		// a hidden one.
		boolean hiddenRow = quoteItem().rowType().isHidden();

		if (!hiddenRow)
		{
			hiddenRow = SecType.hiddenSecType(SecType.get( secType()));
		}

		return hiddenRow;
	}

	@Override
	public String getSymbolString(boolean includeSecType)
	{
		QuotePersistentItem quoteItem = quoteItem();

		WatchlistStorageMessage.WatchlistRowType rowType = quoteItem.rowType();

		// Only the row-type test applies here; a row hidden solely by security type still shows
		// its normal symbol.
		if (rowType.isHidden())
		{
			return rowType.createDescription(quoteItem.hiddenRowDescription());
		}
		else
		{
			return super.getSymbolString(includeSecType);
		}
	}

	//----------------------------------------------------------------------------------------------------
	public DeletableQuotesTableRow(QuotePersistentItem persistentItem, boolean toDelete)
	{
		super(persistentItem);

		// The initial flag comes from the restored delete-flag array, so a row marked before
		// recreation stays marked.
		m_toDelete = toDelete;

	}

	@Override public void toDelete( boolean toDelete )
	{
		m_toDelete = toDelete;
	}

	@Override public boolean toDelete()
	{
		return m_toDelete;
	}

	//------------------------------------------------------------------------------------------------------------------
	public boolean m_toDelete;
}
