/*
 * Defines the ask column of the option chain table. It subscribes to ask size and ask price data
 * and fills each cell with the ask price as primary text and the ask size beneath it. Both texts
 * turn to the buy color when the leg shown by the cell has the buy side selected; otherwise they
 * use the colors passed to updateContent. configurable builds the column with the shared side
 * weight and the text cell layout.
 */
package com.lannelor.activity.combo;

import android.view.Gravity;
import android.view.View;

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

public class OptionChainAskColumn extends OptionChainBaseColumn
{
    public final static int SIDE_COLUMN_WEIGHT = L.getInteger(R.integer.side_column_weight);

    public OptionChainAskColumn(int weight)
    {
        super("oc.a", weight, Gravity.END, 0, L.getString(R.string.ASK));
        headerCellLayoutId();
    }

    public static Column configurable()
    {
        Column column = new OptionChainAskColumn(SIDE_COLUMN_WEIGHT);
        column.cellLayoutId(R.layout.option_chain_text_cell);
        return column;
    }

    @Override
    public Integer[] getMktDataField()
    {
        return new Integer[]{MktDataField.ASK_SIZE, MktDataField.ASK_PRICE};
    }

    @Override
    public ViewHolder createViewHolder(final View view, final boolean isCallRight, final IColorProvider colorsProvider)
    {
        return new OptionChainViewHolder(view, isCallRight, colorsProvider)
        {
            @Override
            public void updateContent(OptionChainRow data, int primaryColor, int secondaryColor)
            {
                // The leg is chosen by isCallRight, so one holder class serves both the call half
                // and the put half of a row.
                boolean isBuy = data.getLegData(isCallRight).selectedSide() == Side.BUY_SIDE;
                m_primaryText.setText(BaseUtils.notNull(data.getAsk(isCallRight)));
                m_primaryText.setTextColor(isBuy ? m_buyColor : primaryColor);

                // reformat is inherited from OptionChainViewHolder. The same formatted size feeds
                // both the accessibility description and the visible text, so the two always
                // match.
                String value = reformat(data.getAskSize(isCallRight));
                BaseUIUtil.accessabilityDescription(view, value, "OPTION_CHAIN_ASK_COLUMN");
                m_secondaryText.setText(value);
                m_secondaryText.setTextColor(isBuy ? m_buyColor : secondaryColor);

                // The background follows the same leg and color provider as the texts.
                OptionChainComboUtils.setContractBackground(data, isCallRight, view, colorsProvider);
            }
        };
    }
}
