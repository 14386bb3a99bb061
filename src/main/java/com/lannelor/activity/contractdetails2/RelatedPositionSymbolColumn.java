/*
 * Defines the related-positions table column that shows each row's instrument symbol. It is
 * left-aligned, sorted with the string sorter, and requests the SYMBOL and CONTRACT_DESCRIPTION_2
 * market-data fields.
 */
package com.lannelor.activity.contractdetails2;

import android.content.Context;
import android.view.Gravity;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.sort.Sorter;

import mktdata.MktDataField;

public class RelatedPositionSymbolColumn extends BaseRelatedPositionColumn {

    public static final Integer[] MKT_FIELDS = new Integer[]{MktDataField.SYMBOL, MktDataField.CONTRACT_DESCRIPTION_2};
    /**
     * The column's width weight is read from an integer resource once, when the class is loaded.
     */
    public static final int WEIGHT = L.getInteger(R.integer.related_positions_symbol_column_width);

    public RelatedPositionSymbolColumn() {
        super("rp.sy", WEIGHT, Gravity.LEFT, L.getString(R.string.INSTRUMENT));
        cellLayoutId(R.layout.related_positions_symbol_text_cell);
        cellResourceId(R.id.TEXT);
        headerCellLayoutId(R.layout.table_header_cell);
        sorter(Sorter.STRING_SORTER);
    }

    @Override
    public CharSequence getText(RelatedPositionsTableRow row, Context context) {
        // Shows the row's symbol, which is also the text the string sorter compares.
        return row.getSymbol();
    }

    @Override
    public String getAccessibilityDescription() {
        return "SYMBOL";
    }

    @Override
    public Integer[] getMktDataField() {
        return MKT_FIELDS;
    }

}
