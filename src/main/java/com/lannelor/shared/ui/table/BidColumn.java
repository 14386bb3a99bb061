/*
 * Market-data column that requests the bid price field and reads its text from Record.bidPrice().
 * Its view holder binds to the configured cell id or R.id.bid_price and prepares cash-price
 * rendering before each update. It can show " - " for a null-like combo value in portrait, and can
 * color its text with the theme's buy_blue_100 attribute. forRelatedPositions builds the colored
 * variant with its own cell layout and a double sorter.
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

public class BidColumn extends MktDataColumn {
    /**
     * When true the cell text uses the theme's buy_blue_100 color in place of the default
     * foreground color.
     */
    public boolean m_colorCell;

    public BidColumn(final int weightPercent) {
        this("q.bid", weightPercent);
    }

    public BidColumn(final String id, final int weightPercent) {
        this(id, weightPercent, false);
    }

    public BidColumn(final String id, final int weightPercent, final boolean colorCell) {
        super(id, weightPercent, Gravity.RIGHT, R.id.COLUMN_5, new String[]{L.getString(R.string.BID)});
        m_colorCell = colorCell;
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[]{MktDataField.BID_PRICE};
    }

    @Override
    public String obtainRecordValue(final AbstractRecord r) {
        // Needs a Record row; the cast is not checked.
        return ((Record) r).bidPrice();
    }

    public static Column configurable() {
        return Column.configurable(new BidColumn(MktDataColumn.CONFIGURABLE_WEIGHT), Sorter.DOUBLE_SORTER);
    }

    @Override
    public ViewHolder createViewHolder(final View view) {
        final int cellResourceId = cellResourceId();
        // A configured cell resource id above 0 takes precedence over R.id.bid_price.
        return new RecordMktColumnViewHolder(view, (cellResourceId > 0) ? cellResourceId :
                R.id.bid_price, weight()) {
            @Override
            public String getValue(final AbstractRecord r) {
                final String val = BidColumn.this.obtainRecordValue(r);

                // The accessibility description is set on the row view from the raw value, before
                // any " - " substitution.
                BaseUIUtil.accessabilityDescription(view, val, "BID_COLUMN");

                final ConidEx conidEx = r.conidExchObj();

                // Example: a value that BaseUtils.isNull accepts, on a combo contract in portrait,
                // displays as " - "; the same value in landscape or on a non-combo contract is
                // returned unchanged.
                return BaseUtils.isNull(val) && SharedFactory.getUIUtil().inPortraitNow(view.getContext()) &&
                        conidEx != null && conidEx.isCombo() ? " - " : val;
            }

            @Override
            public void update(BaseTableRow r, int bkgType) {
                // Rendering is prepared before the base update, using this row's cash-price
                // support (null for rows without it) and its text.
                PriceRenderer.prepare(BaseMktColumnViewHolder.getCashPriceSupport(r), textView(), getText(r));
                super.update(r, bkgType);
            }

            @Override
            public int getFgColor(BaseTableRow r) {
                if (BidColumn.this.m_colorCell) {
                    return BaseUIUtil.getColorFromTheme(textView(), R.attr.buy_blue_100);
                } else {
                    return super.getFgColor(r);
                }
            }
        };
    }

    public static Column forRelatedPositions() {
        final Column col = new BidColumn("rp.bid",
                L.getInteger(R.integer.related_positions_bid_column_width), true);
        // R.id.TEXT is a positive resource id, so createViewHolder uses it instead of
        // R.id.bid_price.
        col.cellResourceId(R.id.TEXT);
        col.cellLayoutId(R.layout.related_pos_text_cell);
        col.sorter(Sorter.DOUBLE_SORTER);
        return col;
    }
}
