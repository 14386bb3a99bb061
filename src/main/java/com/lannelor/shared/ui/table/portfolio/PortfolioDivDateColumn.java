/*
 * Shows a dividend date in the portfolio table: for an ordinary position it reads
 * position.dividendDate(), and for an option leg the inherited getValue switches to the leg
 * record's exDate(). The view holder created here reads that value, stores it as the cell's
 * accessibility description, and prepares the text view through PriceRenderer before the shared
 * update runs. The two static factories produce the main-table and partition variants, which
 * differ only in attribute key and width resource.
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

public class PortfolioDivDateColumn extends PortfolioMarketColumn
{
    public final static int WEIGHT = L.getInteger(R.integer.portfolio_dividend_date_width);
    public final static int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_dividend_date_width);

    /**
     * The cell is bound to the R.id.div_date view and titled with the localized dividend-date
     * string, and the column passes itself to configurable during construction.
     */
    public PortfolioDivDateColumn(String attribute, int weight)
    {
        super(attribute, weight, R.id.div_date, L.getString(R.string.DIVIDEND_DATE));
        configurable(this);
    }

    @Override
    public String getPositionValue(Position position)
    {
        return position.dividendDate();
    }

    @Override
    public String getRecordValue(Record record)
    {
        return record.exDate();
    }

    @Override
    public String shortTitle() {
        return L.getString(R.string.DIVIDEND_DATE_SHORT);
    }

    @Override
    public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view)
    {
        return new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()) {
            @Override
            public String getValue(Position position)
            {
                // Qualified with the outer class on purpose: an unqualified getValue here would
                // resolve to this holder method and recurse forever.
                String value = PortfolioDivDateColumn.this.getValue(position);
                BaseUIUtil.accessabilityDescription(view, value, "DIV_DATE_COLUMN");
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
        return configurable( new PortfolioDivDateColumn( "p.dvdnd.date", WEIGHT));
    }

    public static Column forPartition()
    {
        return forPartition( new PortfolioDivDateColumn( "pp.dvdnd.date", WEIGHT_PARTITION));
    }

    @Override
    public Integer[] getMktDataField()
    {
        return new Integer[]{MktDataField.EX_DATE};
    }
}
