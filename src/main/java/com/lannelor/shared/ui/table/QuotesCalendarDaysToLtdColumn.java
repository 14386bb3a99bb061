/*
 * Column showing the calendar days to the last trading date from a record; it requests only that
 * market-data field and sorts numerically when made configurable. Its holder reads the value
 * through obtainRecordValue, sets an accessibility description, and after each update computes the
 * cash-price pips for the text view.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.sort.Sorter;
import com.lannelor.shared.util.BaseUIUtil;

import control.AbstractRecord;
import control.Record;

import mktdata.MktDataField;

public class QuotesCalendarDaysToLtdColumn extends MktDataColumn {

	/**
	 * Width weight from resources, used by configurable().
	 */
	public static final int WEIGHT = L.getInteger(R.integer.quotes_calendar_day_to_ltd_weight);
	
	public static Column configurable() {
		return Column.configurable(new QuotesCalendarDaysToLtdColumn(WEIGHT), Sorter.DOUBLE_SORTER);
	}	
	
	public QuotesCalendarDaysToLtdColumn(int width) {
		super("q.cldr.days", width, Gravity.RIGHT, R.id.COLUMN_6, L.getString(R.string.CALENDAR_DAYS_TO_LTD_LONG));
	}

	@Override
	public String shortTitle() {
		return L.getString(R.string.CALENDAR_DAYS_TO_LTD_SHORT);
	}
	
	@Override
	public Integer[] getMktDataField() {
		return new Integer[] { MktDataField.CALENDAR_DAYS_TO_LTD };
	}
	

	@Override
	public String obtainRecordValue(AbstractRecord record) {
		return ((Record)record).calendarDaysToLtd();
	}
	
	@Override
	public ViewHolder createViewHolder(View container) {
		int cellResourceId = cellResourceId();
		
		return new RecordMktColumnViewHolder(container, cellResourceId, weight()) {
			@Override
			public String getValue(AbstractRecord record) {
				// Reads through the column's obtainRecordValue, so overriding that method changes
				// both the displayed text and this description.
				String s = QuotesCalendarDaysToLtdColumn.this.obtainRecordValue(record);
				BaseUIUtil.accessabilityDescription(container, s, "QUOTES_CALENDAR_DAYS_TO_LTD_COLUMN");

				return s;
			}
			
			@Override public void update(BaseTableRow mktTableRow, int colorIfFrozen) {
				super.update(mktTableRow, colorIfFrozen);
				// The pip count is derived from the row's text via getText and the row's
				// cash-price support, then set on the text view if it supports it.
				PriceRenderer.prepare(getCashPriceSupport(mktTableRow), textView(), getText(mktTableRow));
			}
		};
	}	

	
}
