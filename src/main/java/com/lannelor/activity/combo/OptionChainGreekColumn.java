/*
 * Defines the Greek columns of the option chain table: delta, theta, gamma and vega. Each is a
 * nested subclass that names one market data field and reads one string from the row. The shared
 * view holder shows that single value as primary text in the given primary color and then sets the
 * contract background. getColumn maps a GreekColumnType to its subclass wrapped by
 * Column.configurable, and configurable adds the shared side weight and the text cell layout.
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
import com.lannelor.shared.ui.table.GreekColumn;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import mktdata.MktDataField;

public abstract class OptionChainGreekColumn extends OptionChainBaseColumn
{
    public final static int SIDE_COLUMN_WEIGHT = L.getInteger(R.integer.side_column_weight);

    public OptionChainGreekColumn(String id, int weight, int gravity, int padding, String... headerTextValues)
    {
        super(id, weight, gravity, padding, headerTextValues);
        headerCellLayoutId();
    }

    /**
     * Delta, Theta, Gamma and Vega differ only in id, header string, market data field and the row
     * getter they call.
     */
    public static class Delta extends OptionChainGreekColumn
    {
        public Delta(int weight)
        {
            super("oc.delta", weight, Gravity.END, 0, L.getString(R.string.DELTA_COLUMN));
        }

        @Override
        public Integer[] getMktDataField()
        {
            return new Integer[]{MktDataField.DELTA_GREEK};
        }

        @Override
        public String getValue(OptionChainRow data, boolean isCallRight)
        {
            return data.getDelta(isCallRight);
        }
    }

    public static class Theta extends OptionChainGreekColumn
    {
        public Theta(int weight)
        {
            super("oc.theta", weight, Gravity.END, 0, L.getString(R.string.THETA_COLUMN));
        }

        @Override
        public Integer[] getMktDataField()
        {
            return new Integer[]{MktDataField.THETA_GREEK};
        }

        @Override
        public String getValue(OptionChainRow data, boolean isCallRight)
        {
            return data.getTheta(isCallRight);
        }
    }

    public static class Gamma extends OptionChainGreekColumn
    {
        public Gamma(int weight)
        {
            super("oc.gamma", weight, Gravity.END, 0, L.getString(R.string.GAMMA_COLUMN));
        }

        @Override
        public Integer[] getMktDataField()
        {
            return new Integer[]{MktDataField.GAMMA_GREEK};
        }

        @Override
        public String getValue(OptionChainRow data, boolean isCallRight)
        {
            return data.getGamma(isCallRight);
        }
    }

    public static class Vega extends OptionChainGreekColumn
    {
        public Vega(int weight)
        {
            super("oc.vega", weight, Gravity.END, 0, L.getString(R.string.VEGA_COLUMN));
        }

        @Override
        public Integer[] getMktDataField()
        {
            return new Integer[]{MktDataField.VEGA_GREEK};
        }

        @Override
        public String getValue(OptionChainRow data, boolean isCallRight)
        {
            return data.getVega(isCallRight);
        }
    }

    /**
     * Handles exactly four types and returns null for any other. configurable calls cellLayoutId
     * on the result without a check, so it needs one of these four.
     */
    public static Column getColumn(GreekColumn.GreekColumnType id, int weight)
    {
        switch(id)
        {
            case DELTA:
                return Column.configurable(new Delta(weight));
            case THETA:
                return Column.configurable(new Theta(weight));
            case GAMMA:
                return Column.configurable(new Gamma(weight));
            case VEGA:
                return Column.configurable(new Vega(weight));
        }
        return null;
    }

    public static Column configurable(GreekColumn.GreekColumnType id)
    {
        // All four Greek columns share the side column weight, the same one the bid, ask and last
        // columns use.
        Column column = getColumn(id, SIDE_COLUMN_WEIGHT);
        column.cellLayoutId(R.layout.option_chain_text_cell);
        return column;
    }

    @Override
    public ViewHolder createViewHolder(final View view, final boolean isCallRight, final IColorProvider colorsProvider)
    {
        return new OptionChainViewHolder(view, isCallRight, colorsProvider)
        {
            @Override
            public void updateContent(OptionChainRow data, int primaryColor, int secondaryColor)
            {
                // OptionChainGreekColumn.this reaches the enclosing column, so the subclass's
                // override picks the Greek; a Theta column, for example, calls
                // data.getTheta(isCallRight).
                String value = BaseUtils.notNull(OptionChainGreekColumn.this.getValue(data, isCallRight));
                BaseUIUtil.accessabilityDescription(view, value, "OPTION_CHAIN_GREEK_COLUMN");
                m_primaryText.setText(value);
                // Greek cells take no buy or sell tint on the text; only the background reflects
                // the selected side.
                m_primaryText.setTextColor(primaryColor);

                OptionChainComboUtils.setContractBackground(data, isCallRight, view, colorsProvider);
            }
        };
    }

    /**
     * Each subclass returns the row's string for its Greek on the call side or the put side.
     */
    public abstract String getValue(OptionChainRow data, boolean isCallRight);
}
