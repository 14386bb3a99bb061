/*
 * Provides a right-aligned in-the-money column that shows Record.inTheMoney through
 * BaseUIUtil.doubleToString. When its view holder updates a row, it prepares price rendering. It
 * then paints the theme's in-the-money color behind cells that have a value and clears the
 * background otherwise.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.sort.Sorter;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.AbstractRecord;
import control.Record;

import mktdata.MktDataField;

public class InTheMoneyColumn extends MktDataColumn {
	
	@Override
	public String shortTitle() {
		return L.getString(R.string.IN_THE_MONEY_SHORT);
	}
	
	public InTheMoneyColumn(int weight) {
		super("q.in.the.money", weight, Gravity.RIGHT, R.id.COLUMN_6, L.getString(R.string.IN_THE_MONEY));
	}

	public static Column configurable() {
		return Column.configurable(new InTheMoneyColumn(CONFIGURABLE_WEIGHT), Sorter.DOUBLE_SORTER);
	}

	@Override
	public Integer[] getMktDataField() {
		return new Integer[] { MktDataField.IN_THE_MONEY };
	}

	@Override
	public String obtainRecordValue(AbstractRecord record) {
		// The double is converted to text here, and the holder's highlight test checks that text.
		return BaseUIUtil.doubleToString(((Record)record).inTheMoney());
	}

	@Override
	public ViewHolder createViewHolder(View root) {
		final int cellResourceId = cellResourceId();
        final int weight = weight();
        // Resolved once per holder from the cell's own context. The cell must be a TextView, or
        // the cast fails.
        int itmColor = BaseUIUtil.getColorFromTheme(((TextView) root.findViewById(cellResourceId)).getContext(), R.attr.in_the_money);
        return new RecordMktColumnViewHolder(root, cellResourceId, weight) {
            
            @Override
            public String getValue(AbstractRecord record) {
            	String value = InTheMoneyColumn.this.obtainRecordValue(record);
            	BaseUIUtil.accessabilityDescription(root, value, "IN_THE_MONEY_COLUMN");
            	return value;
            }
            
            @Override
            public void update(BaseTableRow row, int position) {
            	super.update(row, position);
                PriceRenderer.prepare(BaseMktColumnViewHolder.getCashPriceSupport(row), textView(), getText(row));
                AbstractRecord tableRowRecord = MktDataColumn.getTableRowRecord(row);

                // Highlights only when the row has a record and a value. Otherwise color 0, which
                // is transparent on Android, clears any highlight left from a previous row bound
                // to this cell.
                if (tableRowRecord != null && BaseUtils.isNotNull(getValue(tableRowRecord))) {
                    setBackgroundColor(itmColor);
                } else {
                    setBackgroundColor(0);
                }
                
            }
        };
	}
}
