/*
 * Checklist model for one quote page. The processed and total counts stay null unless they are
 * set, and the label shows a truncated note only when the processed count is set.
 */
package com.lannelor.shared.activity.storage;

import com.lannelor.shared.persistent.QuotePagePersistentItem;

public class SyncModel extends BaseMultichoiceAdapter.ModelWrapper
{

	public Integer	m_partiallyProcessed;
	public Integer	m_total;

	public SyncModel(QuotePagePersistentItem item, boolean selected, boolean disabled)
	{
		super(item, selected, disabled);
	}

	public Integer partiallyProcessed()
	{
		return m_partiallyProcessed;
	}

	public void partiallyProcessed(Integer partiallyProcessed)
	{
		m_partiallyProcessed = partiallyProcessed;
	}

	public Integer total()
	{
		return m_total;
	}

	public void total(Integer total)
	{
		m_total = total;
	}
}
