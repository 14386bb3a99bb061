/*
 * Defines the portfolio column for price change, showing the formatted change from a Position or a
 * Record and backed by one market data field. On each update its view holder prepares the price
 * renderer with the raw, unformatted change and then runs the base update. It picks the text color
 * from a frozen color first. Failing that, it falls back to the show-mode default or to the market
 * color of the displayed text.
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

public class PortfolioChangePriceColumn extends PortfolioMarketColumn {
    public static final int WEIGHT = L.getInteger(R.integer.portfolio_change_price_width_port);
    public static final int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_change_price_width_port);

    @Override
    public String shortTitle() {
        return L.getString(R.string.CHANGE);
    }

    public PortfolioChangePriceColumn(String name, int weight) {
        super(
                name,
                weight,
                R.id.COLUMN_3,
                new String[]{L.getString(R.string.CHANGE_FULL)}
        );
        Column.configurable( this );
    }

    @Override
    public String getPositionValue(Position position) {
        return position.changePriceFormatted();
    }

    @Override
    public String getRecordValue(Record record) {
        return record.changePriceFormatted();
    }

    @Override
    public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view) {
        return new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()) {

            @Override
            public String getValue(Position position) {
                String value = PortfolioChangePriceColumn.this.getValue(position);
                BaseUIUtil.accessabilityDescription(view, value, "CHANGE_PRICE_COLUMN");
                return value;
            }

            @Override
            public void update(BaseTableRow tableRow, int row) {
                TextView textView = textView();
                PriceRenderer.prepare(BaseMktColumnViewHolder.getCashPriceSupport(tableRow), textView, getChangeValue( tableRow ));
                super.update(tableRow, row);
            }

            private String getChangeValue( BaseTableRow tableRow )
            {
                Position p = getTableRowPosition( tableRow );
                return p == null ? "" : p.changePrice();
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
        return Column.configurable(new PortfolioChangePriceColumn("p.ch", WEIGHT));
    }

    public static Column forPartition() {
        return Column.forPartition(new PortfolioChangePriceColumn("pp.ch", WEIGHT_PARTITION));
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[]{MktDataField.CHANGE_PRICE};
    }
}
