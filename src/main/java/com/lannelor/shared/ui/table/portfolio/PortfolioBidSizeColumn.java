/*
 * Defines the portfolio column that shows bid size, read from a Position or a Record and backed by
 * the single bid-size market data field. Its view holder reads the value through the column's
 * getValue and sets an accessibility description on the cell with the same text.
 */
package com.lannelor.shared.ui.table.portfolio;

import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.util.BaseUIUtil;

import control.Record;

import mktdata.MktDataField;

import portfolio.Position;

public class PortfolioBidSizeColumn extends PortfolioMarketColumn {
    /**
     * These widths come from resources: configurable() passes WEIGHT and forPartition() passes
     * WEIGHT_PARTITION.
     */
    public static final int WEIGHT = L.getInteger(R.integer.portfolio_bid_size_width);
    public static final int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_bid_size_width);

    @Override
    public String shortTitle() {
        return L.getString(R.string.BID_SZ);
    }

    public PortfolioBidSizeColumn(String name, int weight) {
        super(
                name,
                weight,
                R.id.COLUMN_6,
                new String[]{L.getString(R.string.BID_SIZE)}
        );
    }

    @Override
    public String getPositionValue(Position position) {
        return position.bidSize();
    }

    @Override
    public String getRecordValue(Record record) {
        return record.bidSize();
    }

    @Override
    public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view) {
        // Only getValue is overridden, so coloring and update keep the
        // PortfolioMarketDataViewHolder defaults. The value is returned unchanged after the
        // accessibility call.
        return new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()) {

            @Override
            public String getValue(Position position) {
                String value = PortfolioBidSizeColumn.this.getValue(position);
                BaseUIUtil.accessabilityDescription(view, value, "BID_SIZE_COLUMN");
                return value;
            }
        };
    }

    public static Column configurable() {
        return Column.configurable(new PortfolioBidSizeColumn("p.bid.sz", WEIGHT));
    }

    public static Column forPartition() {
        return Column.forPartition(new PortfolioBidSizeColumn("pp.bid.sz", WEIGHT_PARTITION));
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[]{MktDataField.BID_SIZE};
    }
}
