/*
 * Shows the last NBBO exchange codes in the portfolio table, for a position or for a leg's record.
 * Rendering is left to NBBOExchangeCodesPortfolioViewHolder, and this column only supplies
 * getPortfolioValue, which fetches the leg-aware value and sets it as the cell's accessibility
 * description. It requests two market-data fields: the exchange codes and the BBO exchange map.
 */
package com.lannelor.shared.ui.table.portfolio;

import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.NBBOExchangeCodesPortfolioViewHolder;
import com.lannelor.shared.util.BaseUIUtil;

import control.Record;

import mktdata.MktDataField;

import portfolio.Position;

public class PortfolioLastNBBOExchangeCodesColumn extends PortfolioMarketColumn
{
    /**
     * Widths reuse the last-size column's integer resources.
     */
    public static final int WEIGHT = L.getInteger(R.integer.portfolio_last_size_width);
    public static final int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_last_size_width_port);

    @Override
    public String shortTitle() {
        return L.getString(R.string.LST_EX);
    }

    public PortfolioLastNBBOExchangeCodesColumn(String attribute, int weight)
    {
        super(attribute, weight, R.id.COLUMN_6, L.getString(R.string.LAST_NBBO_EXCHANGE_CODES));
    }

    @Override
    public String getPositionValue(Position position)
    {
        return position.lastNBBOExchangeCodes();
    }

    @Override
    public String getRecordValue(Record record)
    {
        return record.lastNBBOExchangeCodes();
    }

    @Override
    public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view)
    {
        return new NBBOExchangeCodesPortfolioViewHolder(view, cellResourceId(), weight())
        {

            @Override
            public String getPortfolioValue( Position position)
            {
                // Routed through the outer column so that a leg without a record gives an empty
                // string instead of failing.
                String value = PortfolioLastNBBOExchangeCodesColumn.this.getValue(position);
                BaseUIUtil.accessabilityDescription(view, value, "LAST_NBBO_COLUMN");
                return value;
            }
        };
    }

    public static Column configurable()
    {
        return configurable( new PortfolioLastNBBOExchangeCodesColumn( "p.lst.nbbo.ec", WEIGHT));
    }

    public static Column forPartition()
    {
        return forPartition( new PortfolioLastNBBOExchangeCodesColumn( "pp.lst.nbbo.ec", WEIGHT_PARTITION));
    }

    @Override
    public Integer[] getMktDataField()
    {
        // Both fields are requested together for this column, in this order.
        return new Integer[]{MktDataField.LAST_NBBO_EXCHANGE_CODES, MktDataField.BBO_EXCHANGE_MAP};
    }
}
