/*
 * Defines a portfolio table column that shows the bid NBBO exchange codes for a Position or a
 * Record. Its view holder builds on NBBOExchangeCodesPortfolioViewHolder and sets an accessibility
 * description on the cell from each value it reads. Two static factories build the configurable
 * and partition variants, which differ only in their internal name and weight.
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

public class PortfolioBidNBBOExchangeCodesColumn extends PortfolioMarketColumn {
    /**
     * Both widths are read from integer resources when the class loads. configurable() passes
     * WEIGHT and forPartition() passes WEIGHT_PARTITION.
     */
    public static final int WEIGHT = L.getInteger(R.integer.portfolio_last_size_width);
    public static final int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_last_size_width_port);
    @Override
    public String shortTitle() {
        return L.getString(R.string.BID_EX);
    }

    public PortfolioBidNBBOExchangeCodesColumn(String name, int weight) {
        super(
                name,
                weight,
                R.id.COLUMN_6,
                new String[]{L.getString(R.string.BID_NBBO_EXCHANGE_CODES)}
        );
    }

    @Override
    public String getPositionValue(Position position) {
        return position.bidNBBOExchangeCodes();
    }

    @Override
    public String getRecordValue(Record record) {
        return record.bidNBBOExchangeCodes();
    }

    @Override
    public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view) {
        // getValue takes its text from the parent NBBO holder and tags the view with that text.
        // getPortfolioValue routes back to this column's own getValue, so the column decides which
        // portfolio value is shown.
        return new NBBOExchangeCodesPortfolioViewHolder(view, cellResourceId(), weight()) {
            @Override
            public String getValue(Position position) {
                String value = super.getValue(position);
                BaseUIUtil.accessabilityDescription(view, value, "BID_NBBO_COLUMN");
                return value;
            }

            @Override
            public String getPortfolioValue(Position position) {
                return PortfolioBidNBBOExchangeCodesColumn.this.getValue(position);
            }
        };
    }

    public static Column configurable() {
        return Column.configurable(new PortfolioBidNBBOExchangeCodesColumn("p.bid.nbbo.ec", WEIGHT));
    }

    public static Column forPartition() {
        return Column.forPartition(new PortfolioBidNBBOExchangeCodesColumn("pp.bid.nbbo.ec", WEIGHT_PARTITION));
    }

    @Override
    public Integer[] getMktDataField() {
        // Subscribes to the exchange map as well as the codes, so an update to either field
        // reaches this column.
        return new Integer[]{MktDataField.BID_NBBO_EXCHANGE_CODES, MktDataField.BBO_EXCHANGE_MAP};
    }
}
