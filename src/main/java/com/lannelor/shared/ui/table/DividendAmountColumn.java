/*
 * Market-data column for the dividend amount: it requests the DIVIDEND field, reads the record's
 * dividend string, and renders it through a BaseChangeColumnViewHolder that also sets an
 * accessibility description. configurable() pairs a new instance with Sorter.DOUBLE_SORTER.
 */
package com.lannelor.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.sort.Sorter;
import com.lannelor.shared.util.BaseUIUtil;

import control.AbstractRecord;
import control.Record;

import mktdata.MktDataField;

public class DividendAmountColumn extends MktDataColumn {
	/**
	 * Read from resources once, when the class loads, and used both as the column weight and as
	 * the holder weight.
	 */
	public static final int WEIGHT = L.getInteger(R.integer.dividend_amount_width_percent);

	@Override
	public String shortTitle() {
		return L.getString(R.string.DIVIDEND_AMOUNT_SHORT); 
	}

	public DividendAmountColumn() {
		super("q.dvdnd.amt", WEIGHT, Gravity.RIGHT, R.id.div_amt, new String[] {L.getString(R.string.DIVIDEND_AMOUNT)});
	}

	@Override
	public String obtainRecordValue(AbstractRecord record) {
		// The cast assumes a Record, so any other AbstractRecord throws ClassCastException.
		return ((Record)record).dividend();
	}

	public static Column configurable() {
		return Column.configurable(new DividendAmountColumn(), Sorter.DOUBLE_SORTER);
	}

	@Override
	public Integer[] getMktDataField() {
		return new Integer[]{MktDataField.DIVIDEND};
	}

	@Override
	public ViewHolder createViewHolder(View view) {
		return new BaseChangeColumnViewHolder(view, cellResourceId(), WEIGHT) {
			@Override
			public String getValue(AbstractRecord record) {
				// The superclass produces the displayed value, and this override only attaches it
				// as the accessibility description of the row view.
				String value = super.getValue(record);
				BaseUIUtil.accessabilityDescription(view, value, "DIV_AMOUNT_COLUMN");
				return value;
			}

			@Override
			public String getRecordValue(Record record) {
				// Delegates to the outer column, so the holder and obtainRecordValue always read
				// the same value.
				return DividendAmountColumn.this.obtainRecordValue(record);
			}
		};
	}
}
