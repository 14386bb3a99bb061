/*
 * Defines the bid column of the option chain table. It subscribes to bid size and bid price data
 * and shows the bid price over the bid size. Both texts take the sell color when the cell's leg
 * has the sell side selected. Unlike the ask column, its holder also handles clicks and passes
 * them up to the parent OptionChainTableAdapter. configurable builds the column with the shared
 * side weight and the text cell layout.
 */
package com.lannelor.activity.combo;

import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.combo.IColorProvider;
import com.lannelor.shared.activity.combo.OptionChainComboUtils;
import com.lannelor.shared.activity.combo.OptionChainRow;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Side;

import mktdata.MktDataField;

// TODO: Bid and Ask columns could be merged into one common class
public class OptionChainBidColumn extends OptionChainBaseColumn
{
    public final static int SIDE_COLUMN_WEIGHT = L.getInteger(R.integer.side_column_weight);

    public OptionChainBidColumn(int weight)
    {
        super("oc.b", weight, Gravity.END, 0, L.getString(R.string.BID));
    }

    public static Column configurable()
    {
        Column column = new OptionChainBidColumn(SIDE_COLUMN_WEIGHT);
        column.cellLayoutId(R.layout.option_chain_text_cell);
        return column;
    }

    @Override
    public Integer[] getMktDataField()
    {
        return new Integer[]{MktDataField.BID_SIZE, MktDataField.BID_PRICE};
    }

    @Override
    public ViewHolder createViewHolder(final View view, final boolean isCallRight, final IColorProvider colorsProvider)
    {
        return new OptionChainViewHolder(view, isCallRight, colorsProvider)
        {
            @Override
            public void updateContent(OptionChainRow data, int primaryColor, int secondaryColor)
            {
                // Only SELL_SIDE tints the cell; buy or no selection keeps the primary and
                // secondary colors passed in.
                boolean isSell = data.getLegData(isCallRight).selectedSide() == Side.SELL_SIDE;
                m_primaryText.setText(BaseUtils.notNull(data.getBid(isCallRight)));
                m_primaryText.setTextColor(isSell ? m_sellColor : primaryColor);

                // The formatted size is used twice, as the accessibility description and as the
                // shown text.
                String value = reformat(data.getBidSize(isCallRight));
                BaseUIUtil.accessabilityDescription(view, value, "OPTION_CHAIN_BID_COLUMN");
                m_secondaryText.setText(value);
                m_secondaryText.setTextColor(isSell ? m_sellColor : secondaryColor);

                OptionChainComboUtils.setContractBackground(data, isCallRight, view, colorsProvider);
            }

            @Override
            public void handleClick(ListView listView, int position, boolean isBid)
            {
                // The cast requires the list view's adapter to be an OptionChainSubTableAdapter;
                // any other adapter throws ClassCastException here. The click goes to the parent
                // with the row position, the isBid flag and true.
                OptionChainTableAdapter parentAdapter = ((OptionChainTableAdapter.OptionChainSubTableAdapter)listView.getAdapter()).getParentAdapter();
                parentAdapter.onClick(position, isBid, true);
            }
        };
    }
}
