/*
 * Defines the portfolio "Last" price column. It reads the last price from a Position or a Record
 * and requests LAST_PRICE and TICKER market data. Its cells render prices with cash-price, frozen
 * and tick-direction decoration, and they keep the halted colour. configurable() and
 * forPartition() build the same column with different keys and weights taken from integer
 * resources.
 */
package com.lannelor.activity.portfolio;

import amc.datamodel.portfolio.CommonPortfolioRow;
import amc.table.BaseTableRow;

import android.view.View;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.BaseMktColumnViewHolder;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.PriceRenderer;
import com.lannelor.shared.ui.table.portfolio.PortfolioMarketColumn;
import com.lannelor.shared.util.BaseUIUtil;

import control.Record;

import mktdata.MktDataField;

import portfolio.Position;

public class PortfolioLastColumn extends PortfolioMarketColumn {
    public static final int WEIGHT = L.getInteger(R.integer.portfolio_last_width_port);
    public static final int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_last_width_port);

    public PortfolioLastColumn(String keyTitle, int columnWeight) {
        super(keyTitle, columnWeight, R.id.column_1, new String[]{L.getString(R.string.LAST)});
    }

    @Override public String getPositionValue(Position position) {
        return position.lastPrice();
    }

    @Override public String getRecordValue(Record record) {
        return record.lastPrice();
    }

    @Override
    public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view) {
        return new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()) {
            // Each time a value is read, it is also set as the cell view's accessibility
            // description under "LAST_COLUMN".
            @Override public String getValue(Position position) {
                final String value = PortfolioLastColumn.this.getValue(position);
                BaseUIUtil.accessabilityDescription(view, value, "LAST_COLUMN");
                return value;
            }

            // Prepares the text first and then applies frozen decoration by column index. Tick
            // decoration comes from the position's ticker direction, or 0 when the row has no
            // position. The base update runs last. The cast assumes that every row is a
            // CommonPortfolioRow.
            @Override
            public void update(BaseTableRow row, int columnNum) {
                final TextView tw = textView();
                PriceRenderer.prepare(BaseMktColumnViewHolder.getCashPriceSupport(row), tw, getText(row));
                PriceRenderer.prepareFrozenDecorationIfNeeded(tw, columnNum);
                final Position position = ((CommonPortfolioRow) row).position();
                PriceRenderer.prepareTickDecorationIfNeeded(tw, position != null ? position.tickerDirection() : 0);
                super.update(row, columnNum);
            }

            @Override
            public boolean preserveHaltedColor() {
                return true;
            }
        };
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[]{MktDataField.LAST_PRICE,MktDataField.TICKER};
    }

    public static Column configurable() {
        return Column.configurable(
                new PortfolioLastColumn("p.lst", WEIGHT));
    }

    /**
     * Same column with key "pp.lst" and the partition weight instead of "p.lst" and WEIGHT.
     */
    public static Column forPartition() {
        return Column.forPartition(new PortfolioLastColumn("pp.lst", WEIGHT_PARTITION));
        }
}
