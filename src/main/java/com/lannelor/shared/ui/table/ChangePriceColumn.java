/*
 * Table column that shows a Record's price change, sized by orientation, whose header covers two
 * adjacent headers. The cell text comes from changePriceFormatted. Before each update, the raw
 * changePrice string goes to PriceRenderer.prepare together with the row's cash price support and
 * the text view, and only then does the base update run. obtainRecordValue, used outside the
 * holder, returns the unformatted changePrice.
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

public class ChangePriceColumn extends MktDataColumn implements Column.ISpanColumnHeader {
    public static final int WEIGHT = L.getInteger(R.integer.change_price_column_width_percent);
    public static final int WEIGHT_LANDSCAPE = L.getInteger(R.integer.change_price_column_width_percent_landscape);
    
    public final Integer[] MD_FLAGS = { MktDataField.CHANGE_PRICE };

    @Override
    public String shortTitle() {
        return L.getString(R.string.CHG);
    }

    public ChangePriceColumn(boolean portrait) {
        super("q.ch", portrait? WEIGHT : WEIGHT_LANDSCAPE, Gravity.RIGHT, R.id.COLUMN_2, L.getString(R.string.CHANGE_PRICE));
    }

    public static Column configurable() {
        return configurable(new ChangePriceColumn(true), Sorter.DOUBLE_SORTER);
    }

    @Override
    public String obtainRecordValue(AbstractRecord record) {
        return ((Record)record).changePrice();
    }

    @Override
    public ViewHolder createViewHolder(View row) {
        int cellResourceId = cellResourceId();
        // This is the same fallback as the percent column: an unconfigured column's -1 selects
        // R.id.change_price.
        if (cellResourceId <= 0) {
            cellResourceId = R.id.change_price;
        }
        return new BaseChangeColumnViewHolder(row, cellResourceId, weight()) {
            @Override
            public String getValue(AbstractRecord cachedRecord) {
                String value = super.getValue(cachedRecord);
                BaseUIUtil.accessabilityDescription(row, value, "CHANGE_PRICE_COLUMN");
                return value;
            }

            @Override
            public String getRecordValue(Record record) {
                // The text shown is the formatted change, while obtainRecordValue and
                // getChangeValue use the raw changePrice.
                return record.changePriceFormatted();
            }

            @Override
            public void update(BaseTableRow row, int position) {
                // prepare runs before super.update here, whereas CloseColumn calls it after the
                // base update.
                PriceRenderer.prepare(BaseMktColumnViewHolder.getCashPriceSupport(row), textView(), getChangeValue(row));
                super.update(row, position);
            }
            
            public final String getChangeValue(BaseTableRow row) {
                // A row whose record is not a Record yields an empty string, and that empty string
                // is what prepare receives.
                AbstractRecord tableRowRecord = MktDataColumn.getTableRowRecord(row);

                if (tableRowRecord instanceof Record) {
                    Record record = (Record) tableRowRecord;
                    return record.changePrice();
                }
                return "";
            }
        };

    }

    @Override
    public Integer[] getMktDataField() {
        return MD_FLAGS;
    }

    @Override
    public int span() {
        // The header of this column covers itself plus one adjacent header.
        return 2;
    }

}
