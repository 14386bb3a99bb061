/*
 * Base holder for record-backed market-data columns: subclasses supply getValue, and this class
 * turns a row into text, picks the market-data show mode, and offers helpers for extra width,
 * frozen colour and italic styling.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseQuotesTableRow;
import amc.table.BaseTableRow;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.util.BaseUIUtil;

import control.AbstractRecord;
import control.MktDataAvailability;
import control.Record;

public abstract class RecordMktColumnViewHolder extends BaseMktColumnViewHolder implements IExtraWidthSupport {
	public RecordMktColumnViewHolder(final View container, int textId, int weight) {
		super(container, textId, weight);
	}


	@Override
	public int getMktDataShowMode(BaseTableRow row) {
		// Non-quote or auxiliary rows get mode 3 without consulting the record.
		if (!(row instanceof BaseQuotesTableRow) || row.auxiliary())
			return 3;

		BaseQuotesTableRow mktTableRow = (BaseQuotesTableRow)row;
		// Passing the flag through the overridable forceAcceptDelayedData lets a subclass change
		// it per column.
		return BaseUIUtil.getMktDataShowMode(mktTableRow.record(), mktTableRow.quoteItem().getExchangeOrListingExchange(), forceAcceptDelayedData(mktTableRow));
	}

	public boolean forceAcceptDelayedData(BaseQuotesTableRow mktTableRow) {
		return mktTableRow.forceAcceptDelayedData();
	}

	public abstract String getValue(AbstractRecord record);

	@Override
	public String getText(BaseTableRow row) {
		AbstractRecord record = MktDataColumn.getTableRowRecord(row);
		// Rows without a record give an empty string, and getValue is not called.
		return record == null? "" : getValue(record);
	}


	public void extraWidth(int width) {
		TextView textView = textView();
		// Only FixedColumnTextView supports extra width; other views ignore it.
		if (textView instanceof FixedColumnTextView) {
			((FixedColumnTextView)textView).extraWidth(width);
		}
	}

	public int frozenColorIfNeeded(BaseTableRow row) {
		AbstractRecord record = MktDataColumn.getTableRowRecord(row);
		final String mktDataAvailability = (record != null)? record.mktDataAvailability() : null;
		// Integer.MAX_VALUE is returned when the data is not frozen or the row has no record;
		// otherwise BaseUIUtil picks the colour from the availability and the current text.
		return MktDataAvailability.isFrozen(mktDataAvailability) ? BaseUIUtil.changeTextColor(mktDataAvailability, getText(row), textView().getContext()) : Integer.MAX_VALUE;
	}

	public void makeTextItalicIfRequired(Record record){
		TextView textView = textView();
		// A null typeface with a style uses the default family, switching between italic and
		// normal on each call.
		textView.setTypeface(null, record.hasBaseValueConversion()? Typeface.ITALIC : Typeface.NORMAL);
	}

}
