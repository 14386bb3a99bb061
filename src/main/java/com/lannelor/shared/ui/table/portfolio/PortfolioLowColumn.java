/*
 * Shows the low price in the portfolio table: ordinary positions use position.low() and legs use
 * their record's low() via the inherited getValue. The view holder publishes the value as
 * accessibility text and prepares the cell with PriceRenderer before delegating to the shared
 * update. configurable and forPartition give the main-table ("p.low") and partition ("pp.low")
 * variants, each with its own width.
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

public class PortfolioLowColumn extends PortfolioMarketColumn
{
    public final static int WEIGHT = L.getInteger(R.integer.portfolio_low_width);
    public final static int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_low_width);

    /**
     * Uses the R.id.COLUMN_6 cell id and the END gravity set by the base constructor; the weight
     * comes from the caller.
     */
    public PortfolioLowColumn(String attribute, int weight)
    {
        super(attribute, weight, R.id.COLUMN_6, L.getString(R.string.LOW));
    }

    @Override
    public String getPositionValue(Position position)
    {
        return position.low();
    }

    @Override
    public String getRecordValue(Record record)
    {
        return record.low();
    }

    @Override
    public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view)
    {
        return new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()) {
            @Override
            public String getValue(Position position)
            {
                String value = PortfolioLowColumn.this.getValue(position);
                BaseUIUtil.accessabilityDescription(view, value, "LOW_COLUMN");
                return value;
            }

            @Override
            public void update(BaseTableRow row, int visibility)
            {
                TextView tv = textView();
                // PriceRenderer is prepared with the row's own text, which getText makes an empty
                // string for rows without a position.
                PriceRenderer.prepare( getCashPriceSupport(row), tv, getText(row));
                super.update(row, visibility);
            }
        };
    }

    public static Column configurable()
    {
        return configurable(new PortfolioLowColumn("p.low", WEIGHT));
    }

    public static Column forPartition()
    {
        return forPartition(new PortfolioLowColumn("pp.low", WEIGHT_PARTITION));
    }

    @Override
    public Integer[] getMktDataField()
    {
        return new Integer[]{MktDataField.LOW};
    }
}
