/*
 * Defines the portfolio column for the dividend amount, shown in the div_amt cell and backed by
 * the dividend market data field. Its view holder labels the cell for accessibility. It prepares
 * the price renderer with the row's cash price support before each base update.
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

public class PortfolioDivAmountColumn extends PortfolioMarketColumn {

    public static final int WEIGHT = L.getInteger(R.integer.portfolio_dividend_amount_width);
    public static final int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_dividend_amount_width);

    @Override
    public String shortTitle() {
        return L.getString(R.string.DIVIDEND_AMOUNT_SHORT);
    }

    public PortfolioDivAmountColumn(String name, int weight) {
        super(
                name,
                weight,
                R.id.div_amt,
                new String[]{L.getString(R.string.DIVIDEND_AMOUNT)}
        );
        Column.configurable( this );
    }

    @Override
    public String getPositionValue(Position position) {
        return position.dividendAmount();
    }

    @Override
    public String getRecordValue(Record record) {
        return record.dividend();
    }

    @Override
    public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view) {
        return new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()) {

            @Override
            public String getValue(Position position) {
                String value = PortfolioDivAmountColumn.this.getValue(position);
                BaseUIUtil.accessabilityDescription(view, value, "DIV_AMOUNT_COLUMN");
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

    /**
     * The configurable variant uses WEIGHT under a "p." name, while forPartition() uses
     * WEIGHT_PARTITION and the "pp." prefix.
     */
    public static Column configurable() {
        return Column.configurable(new PortfolioDivAmountColumn("p.dvdnd.amt", WEIGHT));
    }

    public static Column forPartition() {
        return Column.forPartition(new PortfolioDivAmountColumn("pp.dvdnd.amt", WEIGHT_PARTITION));
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[]{MktDataField.DIVIDEND};
    }
}
