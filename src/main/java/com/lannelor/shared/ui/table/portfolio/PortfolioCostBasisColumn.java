/*
 * Defines the portfolio column for cost basis, read from a Position or a Record and backed by one
 * market data field, with a short title for the header. Its view holder prepares the price
 * renderer before each base update. It colors the text with a frozen color or else with the market
 * color of the displayed value. It also returns false from both value-highlight hooks and forces
 * delayed display.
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

public class PortfolioCostBasisColumn extends PortfolioMarketColumn {
    public static final int WEIGHT = L.getInteger(R.integer.portfolio_cost_basis_width);
    public static final int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_cost_basis_width);
    @Override
    public String shortTitle() {
        return L.getString(R.string.COST);
    }

    public PortfolioCostBasisColumn(String name, int weight) {
        super(
                name,
                weight,
                R.id.COLUMN_6,
                new String[]{L.getString(R.string.COST_BASIS)}
        );
    }

    @Override
    public String getPositionValue(Position position) {
        return position.costBasis();
    }

    @Override
    public String getRecordValue(Record record) {
        return record.costBasis();
    }

    @Override
    public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view) {
        return new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()) {

            @Override
            public String getValue(Position position) {
                String value = PortfolioCostBasisColumn.this.getValue(position);
                BaseUIUtil.accessabilityDescription(view, value, "COST_BASIS_COLUMN");
                return value;
            }

            @Override
            public void update(BaseTableRow tableRow, int row) {
                TextView textView = textView();
                PriceRenderer.prepare(BaseMktColumnViewHolder.getCashPriceSupport(tableRow), textView, getText(tableRow));
                super.update(tableRow, row);
            }

            @Override
            public int getFgColor(BaseTableRow tr) {
                int frozenColor = frozenColorIfNeeded(tr);
                if (frozenColor == Integer.MAX_VALUE) {
                    frozenColor = BaseUIUtil.getMarketTextColor(getText(tr), context());
                }
                return frozenColor;
            }

            @Override
            public boolean highlightForegroundValue() {
                return false;
            }

            @Override
            public boolean highlightBackgroundValue() {
                return false;
            }

            @Override
            public boolean forceDelayedDisplay() {
                return true;
            }
        };
    }

    public static Column configurable() {
        return Column.configurable(new PortfolioCostBasisColumn("p.cost.basis", WEIGHT));
    }

    public static Column forPartition() {
        return Column.forPartition(new PortfolioCostBasisColumn("pp.cost.basis", WEIGHT_PARTITION));
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[]{MktDataField.COST_BASIS};
    }
}
