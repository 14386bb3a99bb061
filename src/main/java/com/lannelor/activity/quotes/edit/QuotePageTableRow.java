/*
 * A row for the page editor, wrapping a persisted quote page with a mutable deletion flag. Its key
 * is the page id, or the page name when there is no id, and it is used for baseline comparison and
 * for the returned result. The caption and description show the page name and, for watchlists, the
 * number of visible contracts.
 */
package com.lannelor.activity.quotes.edit;

import amc.table.NonActionableTableRow;

import com.lannelor.activity.quotes.QuotesAdapter;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.quotes.QuotePageType;
import com.lannelor.shared.activity.quotes.edit.IRow;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.QuotePagePersistentItem;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

/**
 * row class for quote pages reorder/delete editor
 */
public class QuotePageTableRow extends NonActionableTableRow implements IRow
{

	@Override
	public String getKey()
	{
		// Falls back to the name when the id is null, so pages without an id are keyed by name.
		return BaseUtils.isNotNull(m_quotePage.pageId()) ? m_quotePage.pageId() : m_quotePage.pageName();
	}

	public QuotePageTableRow(QuotePagePersistentItem quotePage, boolean toDelete)
	{
    m_quotePage = quotePage;

		m_toDelete = toDelete;
	}

	public String getCaption()
  {
    // A page with no name is captioned with the localized NONAME text.
    return BaseUtils.isNotNull(m_quotePage.pageName()) ? m_quotePage.pageName() : NONAME ;
  }

  public String getDesc()
  {
    if ( m_quotePage.pageType() == QuotePageType.WATCHLIST )
    {
      // Only contracts that pass the visible-quote filter are counted, for example "Watchlist (3
      // contracts)".
      return WATCHLIST + " (" +
          BaseUIUtil.filterList(m_quotePage.quotes(), QuotesAdapter.VISIBLE_QUOTE_ITEM_FILTER).size() +
          " " + CONTRACTS + ")";
    }
    else
    {
      return SCANNER;
    }
  }

	public QuotePagePersistentItem quotePage()
	{
		return m_quotePage;
	}

	@Override public void toDelete( boolean toDelete )
	{
		m_toDelete = toDelete;
	}

	@Override public boolean toDelete()
	{
		return m_toDelete;
	}

	public boolean m_toDelete;

  public QuotePagePersistentItem m_quotePage;

	/**
	 * These strings are resolved once, when the class loads, so a later change of language will
	 * not update them.
	 */
	public static final String NONAME = L.getString(R.string.NONAME);
	public static final String CONTRACTS = L.getString(R.string.CONTRACTS);
	public static final String SCANNER = L.getString(R.string.SCANNER);
	public static final String WATCHLIST = L.getString(R.string.WATCHLIST);
}
