/*
 * Defines the portfolio column for daily profit and loss, read from a Position or a Record and
 * backed by one market data field. It overrides columnName and shortTitle with localized strings.
 * Its view holder labels the cell for accessibility and picks the text color from a frozen color
 * first. Failing that, it falls back to the show-mode default or to the market color of the
 * displayed text.
 */
package com.lannelor.shared.ui.table.portfolio;

import amc.table.BaseTableRow;

import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.util.BaseUIUtil;

import control.Record;

import mktdata.MktDataField;

import portfolio.Position;

public class PortfolioDailyPnlColumn  extends PortfolioMarketColumn {
    public static final int WEIGHT = L.getInteger(R.integer.portfolio_dpnl_width_port);
    public static final int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_dpnl_width_port);

    public PortfolioDailyPnlColumn(String name, int weight) {
        super(
                name,
                weight,
                R.id.COLUMN_6,
                new String[]{L.getString(R.string.DAILY_P_L)}
        );
    }

    @Override
    public String getPositionValue(Position position) {
        return position.dailyPnl();
    }

    @Override
    public String getRecordValue(Record record) {
        return record.dailyPnl();
    }
    @Override
    public String shortTitle() {
        return L.getString(R.string.DAILY_P_L_HEADER);
    }

    @Override
    public String columnName() {
        return L.getString(R.string.DAILY_P_L);
    }

    @Override
    public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view) {
        return new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()) {

            @Override
            public String getValue(Position position) {
                String value = PortfolioDailyPnlColumn.this.getValue(position);
                BaseUIUtil.accessabilityDescription(view, value, "DAILY_PNL_COLUMN");
                return value;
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
        return Column.configurable(new PortfolioDailyPnlColumn("p.daily.pnl", WEIGHT));
    }

    public static Column forPartition() {
        return Column.forPartition(new PortfolioDailyPnlColumn("pp.daily.pnl", WEIGHT_PARTITION));
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[]{MktDataField.DAILY_PNL};
    }
}
