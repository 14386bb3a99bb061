/*
 * Defines the portfolio "Last Size" column. It reads the last size from a Position or a Record,
 * requests only LAST_SIZE market data and uses a shorter title where space is tight.
 * configurable() and forPartition() build it with different keys and integer-resource weights.
 */
package com.lannelor.activity.portfolio;

import android.view.View;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.portfolio.PortfolioMarketColumn;
import com.lannelor.shared.util.BaseUIUtil;

import control.Record;

import mktdata.MktDataField;

import portfolio.Position;

public class PortfolioLastSizeColumn extends PortfolioMarketColumn {
    public static final int WEIGHT = L.getInteger(R.integer.portfolio_last_size_width);
    public static final int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_last_size_width_port);

    public PortfolioLastSizeColumn(String keyTitle, int columnWeight) {
        super(keyTitle, columnWeight, R.id.COLUMN_6, new String[]{L.getString(R.string.LAST_SIZE)});
    }

    @Override public String getPositionValue(Position position) {
        return position.lastSize();
    }

    @Override public String getRecordValue(Record record) {
        return record.lastSize();
    }

    /**
     * Short form of the title, taken from the LAST_SZ string rather than LAST_SIZE.
     */
    @Override public String shortTitle() {
        return L.getString(R.string.LAST_SZ);
    }

    @Override
    public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view) {
        return new PortfolioMarketDataViewHolder(view, cellResourceId(),weight()) {
            // Each time a value is read, it is also set as the cell view's accessibility
            // description under "LAST_SIZE_COLUMN".
            @Override public String getValue(Position position) {
                final String value = PortfolioLastSizeColumn.this.getValue(position);
                BaseUIUtil.accessabilityDescription(view, value, "LAST_SIZE_COLUMN");
                return value;
            }
        };
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[]{MktDataField.LAST_SIZE};
    }

    public static Column configurable() {
        return Column.configurable(new PortfolioLastSizeColumn("p.lst.sz", WEIGHT));
    }

    /**
     * Same column with key "pp.lst.sz" and the partition weight instead of "p.lst.sz" and WEIGHT.
     */
    public static Column forPartition() {
        return Column.forPartition(new PortfolioLastSizeColumn("pp.lst.sz", WEIGHT_PARTITION));
        }
}
