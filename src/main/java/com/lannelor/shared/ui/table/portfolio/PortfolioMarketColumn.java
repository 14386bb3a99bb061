/*
 * Base for portfolio columns backed by market data. A subclass gives a Position getter and a
 * Record getter, and getValue chooses between them: legs read their record and everything else
 * reads the position. createViewHolder delegates to the subclass's createMarketDataViewHolder. The
 * nested holder turns a table row into a Position, a display string, a market-data show mode and
 * an optional frozen text color.
 */
package com.lannelor.shared.ui.table.portfolio;

import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.ui.table.BaseMktColumnViewHolder;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.FixedColumnTextView;
import com.lannelor.shared.ui.table.IExtraWidthSupport;
import com.lannelor.shared.ui.table.IMktDataColumn;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;

import control.MktDataAvailability;
import control.Record;

import portfolio.IPortfolioRow;
import portfolio.Position;

public abstract class PortfolioMarketColumn extends Column implements IMktDataColumn
{
    public PortfolioMarketColumn( String attribute, int weight, int cellResourceId, String... title)
    {
        // This constructor fixes the gravity to END. The other two take a minimum width, and only
        // the last lets the caller choose the gravity.
        super( attribute, weight, Gravity.END, cellResourceId, title);
    }

    public PortfolioMarketColumn( String attribute, int weight, int cellResourceId, int minWidth,  String... title)
    {
        super( attribute, weight, cellResourceId, Gravity.END, minWidth, title);
    }

    public PortfolioMarketColumn( String attribute, int weight, int gravity, int cellResourceId, int minWidth,  String... title)
    {
        super( attribute, weight, gravity, cellResourceId, minWidth, title);
    }

    public abstract String getPositionValue(Position p);

    public abstract String getRecordValue(Record r);

    @Override
    public ViewHolder createViewHolder(View view)
    {
        return createMarketDataViewHolder(view);
    }

    /**
     * Example: a leg whose record() is null displays "", a leg with a record shows
     * getRecordValue(record), and a non-leg shows getPositionValue(p). p itself must be non-null.
     */
    public String getValue(Position p)
    {
        if( p.isLeg()) {
            Record record = p.record();
            if( record == null)
                return "";

            return getRecordValue( record);
        }

        return getPositionValue( p);
    }

    public abstract PortfolioMarketDataViewHolder createMarketDataViewHolder(View view);

    public static Position getTableRowPosition(BaseTableRow tableRow )
    {
        // Returns a position only for non-auxiliary IPortfolioRow rows; any other row, or an
        // auxiliary one, gives null.
        return tableRow instanceof IPortfolioRow && !tableRow.auxiliary()
                ? ((IPortfolioRow)tableRow).position()
                : null;
    }

    public static abstract class PortfolioMarketDataViewHolder extends BaseMktColumnViewHolder implements IExtraWidthSupport
    {
        public PortfolioMarketDataViewHolder(View view, int resId, int weight)
        {
            super(view, resId, weight);
        }

        public abstract String getValue(Position position);

        @Override
        public int getMktDataShowMode(BaseTableRow tableRow)
        {
            if (tableRow instanceof IPortfolioRow)
            {
                if (!tableRow.auxiliary()) {
                    return BaseUIUtil.getMktDataShowMode(((IPortfolioRow) tableRow).position(), forceDelayedDisplay());
                }
            }
            // The fixed mode 3 is used for non-portfolio and auxiliary rows, which have no
            // position to ask.
            return 3;
        }

        @Override
        public String getText(BaseTableRow tableRow)
        {
            Position p = getTableRowPosition( tableRow );
            return p != null ? getValue(p) : "";
        }

        public int frozenColorIfNeeded(BaseTableRow tableRow, String text)
        {
            Position position = getTableRowPosition(tableRow );
            String mktDataAvailability = position != null ? position.mktDataAvailability() : null;
            // Integer.MAX_VALUE is returned when isFrozen rejects the availability; a row without
            // a position passes null to isFrozen.
            return MktDataAvailability.isFrozen(mktDataAvailability) ? BaseUIUtil.changeTextColor( mktDataAvailability, text, textView().getContext()) : Integer.MAX_VALUE;
        }

        public int frozenColorIfNeeded(BaseTableRow tableRow)
        {
            // Convenience overload that recomputes the row text through getText before choosing
            // the color.
            return frozenColorIfNeeded( tableRow, getText( tableRow));
        }

        @Override
        public void extraWidth(int size) {
            TextView textView = textView();
            // Only FixedColumnTextView cells accept extra width; other text views ignore the
            // request.
            if( textView instanceof FixedColumnTextView) {
                ((FixedColumnTextView)textView).extraWidth( size );
            }
        }
    }
}
