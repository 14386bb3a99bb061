/*
 * Serves as the base for trade table columns: a subclass supplies getTradeText for a
 * TradesTableRow, and this class turns that into cell text, sort values and view holders. Each
 * column has one header title and uses the COLUMN_0 cell id. The inner TradeViewHolder asks the
 * enclosing column for text only for a TradesTableRow that has a trade, so other rows show null
 * text.
 */
package com.lannelor.activity.trades;

import amc.table.BaseTableRow;

import android.view.View;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.FixedColumnTextView;
import com.lannelor.shared.ui.table.FixedColumnTextViewHolder;
import com.lannelor.shared.ui.table.IExtraWidthSupport;
import com.lannelor.shared.ui.table.IMktDataColumn;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;

public abstract class BaseTradeColumn extends Column implements IMktDataColumn {

    public BaseTradeColumn(String id, int weight, int align, String title) {
        super(id, weight, align, R.id.COLUMN_0, new String[]{title});
        configurable(this);
    }

    public abstract String getTradeText(TradesTableRow row);

    /**
     * By default a column sorts on its displayed text; a subclass overrides this when the shown
     * string would order wrongly.
     */
    public Object getTradeValueForSort(TradesTableRow row) {
        return getTradeText(row);
    }

    @Override()
    public ViewHolder createViewHolder(View convertView) {
        int cellResId = cellResourceId();
        BaseUIUtil.accessabilityDescription(convertView, null, getIdForLogOrAqa() + ".cell");
        return new TradeViewHolder(convertView, cellResId, weight());
    }

    @Override
    public Object getValueForSort(BaseTableRow row) {
        // Rows that are not trade rows sort with a null value instead of reaching the
        // trade-specific code.
        return row instanceof TradesTableRow ? getTradeValueForSort((TradesTableRow) row) : null;
    }

    public class TradeViewHolder extends FixedColumnTextViewHolder implements IExtraWidthSupport {

        public TradeViewHolder(View view, int resourceId, int weight) {
            super(view, resourceId, weight);
        }

        @Override
        public String getText(BaseTableRow tableRow) {
            String text = null;
            if (tableRow instanceof TradesTableRow) {
                TradesTableRow tradesTableRow = (TradesTableRow) tableRow;
                if (tradesTableRow.trade() != null)
                    text = BaseTradeColumn.this.getTradeText(tradesTableRow);
            }
            return text;
        }

        @Override
        public void update(BaseTableRow tableRow) {
            super.update(tableRow);
            textView().setGravity(BaseTradeColumn.this.align());
        }

        @Override
        public void extraWidth(int extraWidth) {
            TextView textView = textView();
            // Extra width is passed on only when the cell's text view is a FixedColumnTextView;
            // any other text view ignores it.
            if ((textView instanceof FixedColumnTextView))
                ((FixedColumnTextView) textView).extraWidth(extraWidth);
        }
    }
}
