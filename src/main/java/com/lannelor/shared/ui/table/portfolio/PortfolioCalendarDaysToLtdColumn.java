/*
 * Defines the portfolio column for calendar days to the last trading day, fed by one market data
 * field and placed in the column_1 cell. Its view holder labels the cell for accessibility. After
 * each base update it runs the price renderer on the cell text, using the row's cash price
 * support. Both factories build the column with the same WEIGHT and differ only in the internal
 * name.
 */
package com.lannelor.shared.ui.table.portfolio;

import amc.table.BaseTableRow;

import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.BaseMktColumnViewHolder;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.PriceRenderer;
import com.lannelor.shared.util.BaseUIUtil;

import control.Record;

import mktdata.MktDataField;

import portfolio.Position;

public class PortfolioCalendarDaysToLtdColumn extends PortfolioMarketColumn {
    public static final int WEIGHT = L.getInteger(R.integer.portfolio_calendar_day_to_ltd_weight);

    @Override
    public String shortTitle() {
        return L.getString(R.string.CALENDAR_DAYS_TO_LTD_SHORT);
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[]{MktDataField.CALENDAR_DAYS_TO_LTD};
    }

    public PortfolioCalendarDaysToLtdColumn(String name, int weight) {
        super(
                name,
                weight,
                R.id.column_1,
                new String[]{L.getString(R.string.CALENDAR_DAYS_TO_LTD_LONG)}
        );
    }

    @Override
    public String getPositionValue(Position position) {
        return position.calendarDaysToLtd();
    }

    @Override
    public String getRecordValue(Record record) {
        return record.calendarDaysToLtd();
    }

    @Override
    public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view) {
        return new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()) {

            @Override
            public String getValue(Position position) {
                String value = PortfolioCalendarDaysToLtdColumn.this.getValue(position);
                BaseUIUtil.accessabilityDescription(view, value, "CALENDAR_DAYS_TO_LTD_COLUMN");
                return value;
            }

            @Override
            public void update(BaseTableRow tableRow, int row) {
                super.update(tableRow, row);
                PriceRenderer.prepare(BaseMktColumnViewHolder.getCashPriceSupport(tableRow), textView(), getText(tableRow));
            }


        };
    }

    public static Column configurable() {
        return Column.configurable(new PortfolioCalendarDaysToLtdColumn("p.cldr.days", WEIGHT));
    }

    public static Column forPartition() {
        // Uses WEIGHT here as well, because this class defines no separate partition weight.
        return Column.forPartition(new PortfolioCalendarDaysToLtdColumn("pp.cldr.days", WEIGHT));
    }
}
