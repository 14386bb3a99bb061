/*
 * Shows dividend yield in the portfolio table, reading position.dividendYield() for ordinary
 * positions and the leg record's dividendYield() when the inherited getValue sees a leg. Its view
 * holder reports the value as the cell's accessibility description and prepares the text view with
 * PriceRenderer on each update, then hands off to the shared update. configurable and forPartition
 * build the two table variants, keyed by different attributes and width resources.
 */
package com.lannelor.shared.ui.table.portfolio;

import amc.table.BaseTableRow;

import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.PriceRenderer;
import com.lannelor.shared.util.BaseUIUtil;

import control.Record;

import mktdata.MktDataField;

import portfolio.Position;

public class PortfolioDivYieldColumn extends PortfolioMarketColumn
{
    public final static int WEIGHT = L.getInteger(R.integer.portfolio_dividend_yield_width);
    public final static int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_dividend_yield_width);

    public PortfolioDivYieldColumn(String attribute, int weight)
    {
        // This column draws into the generic R.id.COLUMN_4 cell rather than a dedicated id, so the
        // row layout must contain that id.
        super(attribute, weight, R.id.COLUMN_4, L.getString(R.string.DIVIDEND_YIELD));
        configurable(this);
    }

    @Override
    public String getPositionValue(Position position)
    {
        return position.dividendYield();
    }

    @Override
    public String getRecordValue(Record record)
    {
        return record.dividendYield();
    }

    @Override
    public String shortTitle() {
        return L.getString(R.string.DIVIDEND_YIELD_SHORT);
    }

    @Override
    public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view)
    {
        return new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()) {
            @Override
            public String getValue(Position position)
            {
                // Goes through the outer column so leg rows fall back to their record, and a leg
                // without a record yields an empty string.
                String value = PortfolioDivYieldColumn.this.getValue(position);
                BaseUIUtil.accessabilityDescription(view, value, "DIV_YIELD_COLUMN");
                return value;
            }

            @Override
            public void update(BaseTableRow row, int visibility)
            {
                TextView tv = textView();
                PriceRenderer.prepare( getCashPriceSupport(row), tv, getText(row));
                super.update(row, visibility);
            }
        };
    }

    public static Column configurable()
    {
        return configurable( new PortfolioDivYieldColumn( "p.dvdnd.yld", WEIGHT));
    }

    public static Column forPartition()
    {
        return forPartition( new PortfolioDivYieldColumn( "pp.dvdnd.yld", WEIGHT_PARTITION));
    }

    @Override
    public Integer[] getMktDataField()
    {
        return new Integer[]{MktDataField.DIVIDEND_YIELD};
    }
}
