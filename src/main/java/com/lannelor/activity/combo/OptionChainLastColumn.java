/*
 * Defines the last-price column of the option chain table. It subscribes to last price and change
 * data and shows the last price as primary text with the change beneath it. The last price uses
 * the primary color passed in. The color of the change comes from BaseUIUtil.changeTextColor,
 * which gets the leg's market data availability, the change string and the holder's context.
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

import mktdata.MktDataField;

public class OptionChainLastColumn extends OptionChainBaseColumn
{
    public final static int SIDE_COLUMN_WEIGHT = L.getInteger(R.integer.side_column_weight);

    public OptionChainLastColumn(int weight)
    {
        super("oc.l", weight, Gravity.END, 0, L.getString(R.string.LAST));
    }

    public static Column configurable()
    {
        Column column = new OptionChainLastColumn(SIDE_COLUMN_WEIGHT);
        column.cellLayoutId(R.layout.option_chain_text_cell);
        return column;
    }

    @Override
    public Integer[] getMktDataField()
    {
        return new Integer[]{MktDataField.LAST_PRICE, MktDataField.CHANGE_PRICE};
    }

    @Override
    public ViewHolder createViewHolder(final View view, final boolean isCallRight, final IColorProvider colorsProvider)
    {
        return new OptionChainViewHolder(view, isCallRight, colorsProvider)
        {
            @Override
            public void updateContent(OptionChainRow data, int primaryColor, int secondaryColor)
            {
                String mktDataAvailability = data.getMktDataAvailability(isCallRight);
                String change = data.getChange(isCallRight);
                // Only the shown strings go through notNull; changeTextColor receives the change
                // string exactly as the row returned it.
                String last = BaseUtils.notNull(data.getLast(isCallRight));

                // The accessibility description carries the last price, not the change.
                BaseUIUtil.accessabilityDescription(view, last, "OPTION_CHAIN_LAST_COLUMN");
                m_primaryText.setTextColor(primaryColor);
                m_primaryText.setText(last);
                m_secondaryText.setText(BaseUtils.notNull(change));
                // The secondaryColor argument is not used here; the change color is computed
                // instead.
                m_secondaryText.setTextColor(BaseUIUtil.changeTextColor(mktDataAvailability, change, m_context));

                OptionChainComboUtils.setContractBackground(data, isCallRight, view, colorsProvider);
            }
        };
    }
}
