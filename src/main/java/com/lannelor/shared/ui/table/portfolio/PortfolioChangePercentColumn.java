/*
 * Defines the portfolio column for percent change, read from a Position or a Record and backed by
 * one market data field. Its view holder labels the cell for accessibility and picks the text
 * color in two steps. A color from frozenColorIfNeeded takes priority, and only when that call
 * returns Integer.MAX_VALUE does the holder fall back to a computed color.
 */
package com.lannelor.shared.ui.table.portfolio;

import amc.table.BaseTableRow;

import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.util.BaseUIUtil;

import control.Record;

import mktdata.MktDataField;

import portfolio.Position;

public class PortfolioChangePercentColumn extends PortfolioMarketColumn {
    public static final int WEIGHT = L.getInteger(R.integer.portfolio_change_percent_width);
    /**
     * Widths are read from resources when the class loads, and forPartition() uses the partition
     * width.
     */
    public static final int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_change_percent_width);
    @Override
    public String shortTitle() {
        return L.getString(R.string.PCT_CHANGE);
    }

    public PortfolioChangePercentColumn(String name, int weight) {
        super(
                name,
                weight,
                R.id.COLUMN_4,
                new String[]{L.getString(R.string.PCT_CHANGE_FULL)}
        );
    }

    @Override
    public String getPositionValue(Position position) {
        return position.changePercent();
    }

    @Override
    public String getRecordValue(Record record) {
        return record.changePercent();
    }

    @Override
    public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view) {
        return new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()) {
            @Override
            public String getValue(Position position) {
                String value = PortfolioChangePercentColumn.this.getValue(position);
                BaseUIUtil.accessabilityDescription(view, value, "CHANGE_PERCENT_COLUMN");
                return value;
            }

            @Override
            public int showModeFgColor(BaseTableRow tr, int defFgColor) {
                int frozenColor = frozenColorIfNeeded(tr);
                if (frozenColor == Integer.MAX_VALUE) {
                    frozenColor = super.showModeFgColor(tr, defFgColor);
                }
                return frozenColor;
            }

            @Override
            public int getFgColor(BaseTableRow tr) {
                int frozenColor = frozenColorIfNeeded(tr);
                if (frozenColor == Integer.MAX_VALUE) {
                    frozenColor = BaseUIUtil.getMarketTextColor(getText(tr), context());
                }
                return frozenColor;
            }

        };
    }

    public static Column configurable() {
        return Column.configurable(new PortfolioChangePercentColumn("p.ch.pct", WEIGHT));
    }

    public static Column forPartition() {
        return Column.forPartition(new PortfolioChangePercentColumn("pp.ch.pct", WEIGHT_PARTITION));
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[]{MktDataField.CHANGE_PERCENT};
    }
}
