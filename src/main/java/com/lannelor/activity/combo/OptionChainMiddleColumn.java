/*
 * Defines the center column of an option chain row, between the call and put halves. It shows the
 * strike and tints the cell according to the sides selected on the row's call and put legs. It
 * extends MktDataColumn directly rather than OptionChainBaseColumn, so its holder factory takes no
 * call-or-put flag, and the holder is built with false for both boolean arguments.
 */
package com.lannelor.activity.combo;

import android.view.Gravity;
import android.view.View;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.combo.IColorProvider;
import com.lannelor.shared.activity.combo.OptionChainRow;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.MktDataColumn;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;

import combo.OptionChainLegData;

import control.Side;

import mktdata.MktDataField;

public class OptionChainMiddleColumn extends MktDataColumn
{
    public final static int MIDDLE_COLUMN_WEIGHT = L.getInteger(R.integer.strike_column_weight);

    public OptionChainMiddleColumn(int weight)
    {
        super("oc.s", weight, Gravity.CENTER, 0, "");
    }

    public static Column obtain()
    {
        Column column = new OptionChainMiddleColumn(MIDDLE_COLUMN_WEIGHT);
        column.cellLayoutId(R.layout.option_chain_middle_cell);
        return column;
    }

    @Override
    public Integer[] getMktDataField()
    {
        return new Integer[]{MktDataField.LAST_PRICE};
    }

    @Override
    public ViewHolder createViewHolder(View view)
    {
        // With this form every provider call returns 0, so all three tint colors become 0.
        return createViewHolder(view, new IColorProvider()
        {
            @Override
            public int provideColor(int colorAttrId)
            {
                return 0;
            }
        });
    }

    public ViewHolder createViewHolder(final View view, final IColorProvider colorsProvider)
    {
        // The three tint colors are resolved once when the holder is created, not on each update.
        final int buyColor = colorsProvider.provideColor(R.attr.buy_blue_5);
        final int sellColor = colorsProvider.provideColor(R.attr.common_red_5);
        final int buySellColor = colorsProvider.provideColor(R.attr.buy_sell_color);

        return new OptionChainViewHolder(view, false, colorsProvider, false)
        {
            @Override
            public void updateContent(OptionChainRow data, int primaryColor, int secondaryColor)
            {
                String s = data.strike();
                m_primaryText.setText(s);
                BaseUIUtil.accessabilityDescription(view, s, "OPTION_CHAIN_MIDDLE_COLUMN");

                // Unlike the side columns, this cell reads both legs of the row rather than one.
                setContractBackground(data, view);
            }

            public final void setContractBackground(OptionChainRow data, View bgView)
            {
                OptionChainLegData callData = data.getLegData(true);
                OptionChainLegData putData = data.getLegData(false);

                int callSide = side(callData.selectedSide());
                int putSide = side(putData.selectedSide());

                // For example, call BUY (1) with put SELL (2) gives 3 and the buy-sell color, call
                // BUY with put BUY gives 1 and the buy color, and two neutral legs give 0.
                int side = callSide | putSide; // transform BUY/SELL sides to flags 1, 2 or their combination 3

                int colorResource;
                switch(side)
                {
                    case 1: // BUY
                    {
                        colorResource = buyColor;
                        break;
                    }
                    case 2: // SELL
                    {
                        colorResource = sellColor;
                        break;
                    }
                    case 3: // BUY and SELL
                    {
                        colorResource = buySellColor;
                        break;
                    }
                    default: // NONE
                    {
                        // Reached for 0, which removes any earlier tint from a reused view.
                        colorResource = L.getColor(android.R.color.transparent);
                        break;
                    }
                }
                bgView.setBackgroundColor(colorResource);
            }

            // Maps sides to separate bit flags so that the two legs can be combined with a bitwise
            // OR.
            public final int side(Side side)
            {
                if(side == Side.BUY_SIDE)
                {
                    return 1;
                }
                if(side == Side.SELL_SIDE)
                {
                    return 2;
                }
                return 0;   // NEUTRAL SIDE
            }
        };
    }
}
