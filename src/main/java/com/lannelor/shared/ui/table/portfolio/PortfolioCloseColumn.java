/*
 * Defines the portfolio column for the close price, read from a Position or a Record and backed by
 * one market data field. shortTitle is not overridden here, so it keeps the base class behavior.
 * Its view holder labels the cell for accessibility and prepares the price renderer on each
 * update.
 */
package com.lannelor.shared.ui.table.portfolio;

import amc.table.BaseTableRow;

import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.BaseMktColumnViewHolder;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.PriceRenderer;
import com.lannelor.shared.util.BaseUIUtil;

import control.Record;

import mktdata.MktDataField;

import portfolio.Position;

public class PortfolioCloseColumn extends PortfolioMarketColumn {
    /**
     * Both widths are resource integers read when the class loads, and forPartition() passes
     * WEIGHT_PARTITION.
     */
    public static final int WEIGHT = L.getInteger(R.integer.portfolio_close_width);
    public static final int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_close_width);

    public PortfolioCloseColumn(String name, int weight) {
        super(
                name,
                weight,
                R.id.COLUMN_6,
                new String[]{L.getString(R.string.CLOSE)}
        );
    }

    @Override
    public String getPositionValue(Position position) {
        return position.close();
    }

    @Override
    public String getRecordValue(Record record) {
        return record.close();
    }

    @Override
    public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view) {
        // Only getValue and update are overridden, so color and highlight behavior stay at the
        // PortfolioMarketDataViewHolder defaults.
        return new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()) {

            @Override
            public String getValue(Position position) {
                String value = PortfolioCloseColumn.this.getValue(position);
                BaseUIUtil.accessabilityDescription(view, value, "CLOSE_COLUMN");
                return value;
            }

            @Override
            public void update(BaseTableRow tableRow, int row) {
                TextView textView = textView();
                PriceRenderer.prepare(BaseMktColumnViewHolder.getCashPriceSupport(tableRow), textView, getText(tableRow));
                super.update(tableRow, row);
            }
        };
    }

    public static Column configurable() {
        return Column.configurable(new PortfolioCloseColumn("p.close", WEIGHT));
    }

    public static Column forPartition() {
        return Column.forPartition(new PortfolioCloseColumn("pp.close", WEIGHT_PARTITION));
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[]{MktDataField.CLOSE};
    }
}
