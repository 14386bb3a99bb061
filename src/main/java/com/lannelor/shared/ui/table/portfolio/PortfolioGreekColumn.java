/*
 * Groups the four option Greek columns for the portfolio table under one abstract base. Each
 * nested subclass picks only its Position getter, its Record getter for legs and the single
 * market-data field to request; title, width, cell id and view holder are shared here. The static
 * factories map a GreekColumnType to a new subclass instance, using "p." attribute keys for the
 * main table and "pp." keys for the partition table. The holder prepares each cell with
 * PriceRenderer before the shared update draws it.
 */
package com.lannelor.shared.ui.table.portfolio;

import amc.table.BaseTableRow;

import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.GreekColumn;
import com.lannelor.shared.ui.table.PriceRenderer;
import com.lannelor.shared.util.BaseUIUtil;

import control.Record;

import mktdata.MktDataField;

import portfolio.Position;

public abstract class PortfolioGreekColumn extends PortfolioMarketColumn
{
    /**
     * All Greek columns share this one width, in both the main and partition variants.
     */
    public static final int WEIGHT = L.getInteger(R.integer.portfolio_greek_col_width);

    /**
     * Holds the first title string so shortTitle can return it; the full varargs array still goes
     * to the superclass.
     */
    public String m_title;

    public PortfolioGreekColumn( String attribute,  String... title)
    {
        super(attribute, WEIGHT, R.id.COLUMN_4, title);
        // Reads title[0] unconditionally, so callers must pass at least one title or construction
        // throws ArrayIndexOutOfBoundsException.
        m_title = title[0];
    }

    @Override
    public String shortTitle() {
        return m_title;
    }

    @Override
    public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view)
    {
        return new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()) {
            @Override
            public String getValue(Position position)
            {
                // Qualifying the call with the outer class keeps it on the column's leg-aware
                // getValue rather than recursing into this method.
                String value = PortfolioGreekColumn.this.getValue(position);
                BaseUIUtil.accessabilityDescription(view, value, "GREEK_COLUMN");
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

    public static Column configurable( GreekColumn.GreekColumnType type)
    {
        // A null type throws NullPointerException at the switch, and any type without a case here
        // falls through to the null return.
        switch ( type) {
            case DELTA:
                return configurable( new Delta( "p.delta"));
            case THETA:
                return configurable( new Theta( "p.theta"));
            case GAMMA:
                return configurable( new Gamma( "p.gamma"));
            case VEGA:
                return configurable( new Vega( "p.vega"));
        }
        // Reached only for types not handled by the cases above.
        return null;
    }

    public static Column forPartition( GreekColumn.GreekColumnType type)
    {
        // Uses the same mapping as configurable, but each column is built with a "pp." key and
        // wrapped by forPartition, and its weight stays the shared WEIGHT.
        switch ( type) {
            case DELTA:
                return forPartition( new Delta( "pp.delta"));
            case THETA:
                return forPartition( new Theta( "pp.theta"));
            case GAMMA:
                return forPartition( new Gamma( "pp.gamma"));
            case VEGA:
                return forPartition( new Vega( "pp.vega"));
        }
        return null;
    }

    /**
     * Each subclass supplies one title string, which becomes both the column title and its short
     * title.
     */
    public static class Delta extends PortfolioGreekColumn
    {
        public Delta(String attribute)
        {
            super(attribute, L.getString(R.string.DELTA_COLUMN));
        }

        public String getPositionValue(Position position)
        {
            return position.delta();
        }

        public String getRecordValue(Record record)
        {
            return record.delta();
        }

        @Override
        public Integer[] getMktDataField()
        {
            return new Integer[]{MktDataField.DELTA_GREEK};
        }
    }

    public static class Theta extends PortfolioGreekColumn
    {
        public Theta(String attribute)
        {
            super(attribute, L.getString(R.string.THETA_COLUMN));
        }

        public String getPositionValue(Position position)
        {
            return position.theta();
        }

        public String getRecordValue(Record record)
        {
            return record.theta();
        }

        @Override
        public Integer[] getMktDataField()
        {
            return new Integer[]{MktDataField.THETA_GREEK};
        }
    }

    public static class Gamma extends PortfolioGreekColumn
    {
        public Gamma(String attribute)
        {
            super(attribute, L.getString(R.string.GAMMA_COLUMN));
        }

        public String getPositionValue(Position position)
        {
            return position.gamma();
        }

        public String getRecordValue(Record record)
        {
            return record.gamma();
        }

        @Override
        public Integer[] getMktDataField()
        {
            return new Integer[]{MktDataField.GAMMA_GREEK};
        }
    }

    public static class Vega extends PortfolioGreekColumn
    {
        public Vega(String attribute)
        {
            super(attribute, L.getString(R.string.VEGA_COLUMN));
        }

        public String getPositionValue(Position position)
        {
            return position.vega();
        }

        public String getRecordValue(Record record)
        {
            return record.vega();
        }

        @Override
        public Integer[] getMktDataField()
        {
            return new Integer[]{MktDataField.VEGA_GREEK};
        }
    }
}
