/*
 * Ask-price table column: it asks for the ASK_PRICE market data field, reads the price from the
 * record and renders it through PriceRenderer. The view holder also sets an accessibility
 * description, substitutes a dash for missing combo prices, and can paint the cell red for
 * related-position tables.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.table.sort.Sorter;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.ConidEx;

import control.AbstractRecord;
import control.Record;

import mktdata.MktDataField;

public class AskColumn extends MktDataColumn {
    /**
     * When true, the holder's foreground is the theme's common_red_100 colour instead of the
     * default.
     */
    public boolean m_colorCell = false;

    public AskColumn(int weight) {
        this("q.ask", weight);
    }

    public AskColumn(String columnId, int weight) {
        this(columnId, weight, false);
    }

    public AskColumn(String columnId, int weight, boolean colorCell) {
        super(columnId, weight, Gravity.RIGHT, R.id.COLUMN_6, new String[]{L.getString(R.string.ASK)});
        m_colorCell = colorCell;
    }


    public static Column configurable() {
        return configurable(new AskColumn(CONFIGURABLE_WEIGHT), Sorter.DOUBLE_SORTER);
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[]{MktDataField.ASK_PRICE};
    }

    @Override
    public String obtainRecordValue(AbstractRecord record) {
        return ((Record) record).askPrice();
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        int resV = cellResourceId();
        // A non-positive resource id means none was configured, so the default ask_price view is
        // used.
        if (resV <= 0)
            resV = R.id.ask_price;
        return new RecordMktColumnViewHolder(view, resV, weight()) {
            @Override
            public String getValue(AbstractRecord rec) {
                String value = AskColumn.this.obtainRecordValue(rec);
                BaseUIUtil.accessabilityDescription(view, value, "ASK_COLUMN");

                // An empty value stays as it is unless inPortraitNow reports true and the contract
                // is a combo, in which case " - " is shown.
                if (BaseUtils.isNull(value)) {
                    ConidEx conidEx = rec.conidExchObj();
                    boolean land = SharedFactory.getUIUtil().inPortraitNow(view.getContext());
                    return land && (null != conidEx && conidEx.isCombo()) ? " - " : value;
                } else {
                    return value;
                }
            }
            @Override
            public void update(BaseTableRow row, int globalPosition) {
                // The renderer is prepared with the cash-price support and the current text before
                // the base update runs.
                PriceRenderer.prepare(getCashPriceSupport(row), textView(), getText(row));
                super.update(row, globalPosition);
            }

            @Override
            public int getFgColor(BaseTableRow row) {
                if (AskColumn.this.m_colorCell)
                    return BaseUIUtil.getColorFromTheme(textView(), R.attr.common_red_100);
                return super.getFgColor(row);
            }

        };
    }

    public static Column forRelatedPositions() {
        // Related-position variant: id rp.ask, width from the related_positions_bid_column_width
        // resource, red text, a plain TEXT cell and double sorting.
        Column column = new AskColumn("rp.ask", L.getInteger(R.integer.related_positions_bid_column_width), true);
        column.cellResourceId(R.id.TEXT);
        column.cellLayoutId(R.layout.related_pos_text_cell);
        column.sorter(Sorter.DOUBLE_SORTER);
        return column;
    }
}
