/*
 * Defines the unrealized profit-and-loss column of portfolio tables: a right-aligned cell that
 * requests the formatted unrealized P&L market field and uses the double sorter. Its view holder
 * reads the text from the position, or from the position's record for legs. It colours that text
 * by frozen state or else by the market direction the text shows. Two factories build the column
 * with different XML tags and widths for the regular and partition portfolio layouts.
 */
package com.lannelor.activity.portfolio;

import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.IMktDataColumn;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.ui.table.portfolio.PortfolioMarketColumn;
import com.lannelor.shared.ui.table.sort.Sorter;
import com.lannelor.shared.util.BaseUIUtil;

import control.Record;

import mktdata.MktDataField;

import portfolio.Position;

public class PortfolioValueUPnLColumn extends Column implements IMktDataColumn {
    /**
     * Both widths come from integer resources, read once when the class is loaded.
     */
    public final static int WEIGHT = L.getInteger(R.integer.portfolio_upnl_width_port);
    public final static int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_upnl_width_port);

    @Override
    public String shortTitle() {
        return L.getString(R.string.UNRLZ);
    }

    public PortfolioValueUPnLColumn(final String xmlTag, final int weight) {
        super( xmlTag, weight, Gravity.RIGHT, R.id.COLUMN_6, new String[]{L.getString(R.string.UNRLEALIZED_P_L)});
    }

    @Override public String columnName() {
        return L.getString(R.string.UNRLEALIZED_P_L);
    }

    @Override public ViewHolder createViewHolder( View parent) {
        return new PortfolioMarketColumn.PortfolioMarketDataViewHolder(parent, cellResourceId(), weight()) {

            @Override public String getValue( final Position position) {
                // Legs take the value from their record and show an empty cell when the record is
                // null.
                if (position.isLeg()) {
                    Record record = position.record();
                    return record != null ? record.formattedUnrealizedPnl() : "";
                }
                return position.formattedUnrealizedPnl();
            }

            @Override
            public int showModeFgColor(BaseTableRow row, int showMode) {
                // Integer.MAX_VALUE from frozenColorIfNeeded means no frozen colour applies, so
                // the regular show-mode colour is used instead.
                int color = super.frozenColorIfNeeded(row);
                return color != Integer.MAX_VALUE ? color : super.showModeFgColor(row, showMode);
            }

            @Override public int getFgColor( BaseTableRow row) {
                int color = super.frozenColorIfNeeded(row);
                // Without a frozen colour, the colour is chosen from the displayed text itself
                // through BaseUIUtil.getMarketTextColor.
                return color != Integer.MAX_VALUE ? color : BaseUIUtil.getMarketTextColor( getText( row), context());
            }
        };
    }

    public static Column configurable() {
        return Column.configurable(new PortfolioValueUPnLColumn("p.unr.pnl", WEIGHT), Sorter.DOUBLE_SORTER);

    }

    public static Column forPartition() {
        return Column.forPartition(new PortfolioValueUPnLColumn("pp.unr.pnl", WEIGHT_PARTITION), Sorter.DOUBLE_SORTER);
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[] {MktDataField.FORMATTED_UNREALIZED_PNL};
    }
}
