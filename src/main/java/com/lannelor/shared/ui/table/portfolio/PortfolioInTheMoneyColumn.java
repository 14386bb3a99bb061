/*
 * Shows an in-the-money value as text, formatted from a double by BaseUIUtil.doubleToString for
 * both positions and leg records, and tints the cell's background from the theme when a value is
 * present. The view holder looks up the cell's TextView and resolves the theme color once, when it
 * is created. Then, on each update, it prepares the text, runs the shared update and finally picks
 * the background. The two factories produce the main-table and partition variants.
 */
package com.lannelor.shared.ui.table.portfolio;

import amc.table.BaseTableRow;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.PriceRenderer;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Record;

import mktdata.MktDataField;

import portfolio.Position;

public class PortfolioInTheMoneyColumn extends PortfolioMarketColumn
{
    /**
     * Width comes from the ask column's width resources.
     */
    public final static int WEIGHT = L.getInteger(R.integer.portfolio_ask_width);
    public final static int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_ask_width);

    public PortfolioInTheMoneyColumn(String attribute, int weight)
    {
        super(attribute, weight, R.id.COLUMN_6, L.getString(R.string.IN_THE_MONEY));
        configurable(this);
    }

    @Override
    public String shortTitle() {
        return L.getString(R.string.IN_THE_MONEY_SHORT);
    }

    @Override
    public String getPositionValue(Position position)
    {
        return BaseUIUtil.doubleToString(position.inTheMoney());
    }

    @Override
    public String getRecordValue(Record record)
    {
        return BaseUIUtil.doubleToString(record.inTheMoney());
    }

    @Override
    public PortfolioMarketDataViewHolder createMarketDataViewHolder(final View view)
    {
        // Found once per holder. The view must already contain cellResourceId, or the theme lookup
        // on the next line throws NullPointerException.
        final TextView textView = (TextView) view.findViewById(cellResourceId());

        final int COLOR = BaseUIUtil.getColorFromTheme( textView.getContext(), R.attr.in_the_money);

        return new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()) {
            @Override
            public String getValue(Position position)
            {
                String value = PortfolioInTheMoneyColumn.this.getValue(position);
                BaseUIUtil.accessabilityDescription(view, value, "IN_THE_MONEY_COLUMN");
                return value;
            }

            @Override
            public void update(BaseTableRow row, int visibility)
            {
                PriceRenderer.prepare( getCashPriceSupport(row), textView, getText(row));
                super.update(row, visibility);
                // The background is chosen after super.update, using the row's position; auxiliary
                // and non-portfolio rows have no position and get a transparent background.
                Position position = getTableRowPosition(row);
                // This getValue is the holder's override, so it also refreshes the accessibility
                // description, and the value is recomputed rather than reused from getText.
                if (position != null && BaseUtils.isNotNull(getValue(position))) {
                    setBackgroundColor(COLOR);
                } else {
                    setBackgroundColor(Color.TRANSPARENT);
                }
            }
        };
    }

    public static Column configurable()
    {
        return configurable( new PortfolioInTheMoneyColumn( "p.in.the.money", WEIGHT));
    }

    public static Column forPartition()
    {
        return forPartition( new PortfolioInTheMoneyColumn( "pp.in.the.money", WEIGHT_PARTITION));
    }

    @Override
    public Integer[] getMktDataField()
    {
        return new Integer[]{MktDataField.IN_THE_MONEY};
    }
}
