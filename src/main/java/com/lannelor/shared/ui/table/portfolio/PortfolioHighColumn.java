/*
 * Shows the high price in the portfolio table, reading position.high() for positions and
 * record.high() for legs through the inherited getValue. Its view holder records the value as
 * accessibility text and prepares the cell with PriceRenderer before the shared update. Main-table
 * and partition instances come from the two factories, which differ in attribute key and width.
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

public class PortfolioHighColumn extends PortfolioMarketColumn
{
    public final static int WEIGHT = L.getInteger(R.integer.portfolio_high_width);
    public final static int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_high_width);

    /**
     * Draws into R.id.COLUMN_6. The constructor itself does not call configurable, so that
     * wrapping happens only through the static factory.
     */
    public PortfolioHighColumn(String attribute, int weight)
    {
        super(attribute, weight, R.id.COLUMN_6, L.getString(R.string.HIGH));
    }

    @Override
    public String getPositionValue(Position position)
    {
        return position.high();
    }

    @Override
    public String getRecordValue(Record record)
    {
        return record.high();
    }

    @Override
    public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view)
    {
        return new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()) {
            @Override
            public String getValue(Position position)
            {
                String value = PortfolioHighColumn.this.getValue(position);
                BaseUIUtil.accessabilityDescription(view, value, "HIGH_COLUMN");
                return value;
            }

            @Override
            public void update(BaseTableRow row, int visibility)
            {
                TextView tv = textView();
                // Cash-price support is taken from the row on every call, so the rendering follows
                // whichever row is currently bound to this holder.
                PriceRenderer.prepare( getCashPriceSupport(row), tv, getText(row));
                super.update(row, visibility);
            }
        };
    }

    public static Column configurable()
    {
        return configurable( new PortfolioHighColumn( "p.high", WEIGHT));
    }

    public static Column forPartition()
    {
        return forPartition( new PortfolioHighColumn( "pp.high", WEIGHT_PARTITION));
    }

    @Override
    public Integer[] getMktDataField()
    {
        return new Integer[]{MktDataField.HIGH};
    }
}
