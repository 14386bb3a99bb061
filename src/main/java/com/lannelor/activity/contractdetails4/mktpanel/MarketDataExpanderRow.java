/*
 * Table row that pairs a web-app column with a record and serves FIX field values by tag from that
 * record.
 */
package com.lannelor.activity.contractdetails4.mktpanel;

import amc.table.BaseTableRow;

import com.lannelor.shared.columnchooser.FixFieldDataProviderParams;
import com.lannelor.shared.columnchooser.WebAppColumn;
import com.lannelor.shared.interfaces.IFixFieldDataProvider;

import control.Record;

public class MarketDataExpanderRow extends BaseTableRow implements IFixFieldDataProvider
{
	public final WebAppColumn m_webAppColumn;
	public final Record m_record;
	
	public MarketDataExpanderRow(WebAppColumn webAppColumn, Record record)
	{
		m_webAppColumn = webAppColumn;
		m_record = record;
	}

	@Override public String getFixValue(int fixField, FixFieldDataProviderParams params) {
		// A row built without a record answers null for every field.
		return m_record != null ? m_record.getValueByFixTag(fixField) : null;
	}

	public WebAppColumn webAppColumn() { return m_webAppColumn; }
}
