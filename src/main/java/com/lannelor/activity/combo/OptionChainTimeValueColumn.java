/*
 * Table column that shows an option's time value percentage, separately for the call and put side
 * of each chain row. Displayed text comes from the row through getValue. obtainRecordValue reads
 * the value straight from a market data record, and getMktDataField names the single field the
 * column requests.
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

import control.AbstractRecord;
import control.Record;

import mktdata.MktDataField;

public class OptionChainTimeValueColumn extends OptionChainBaseColumn {
    /**
     * Read from an integer resource once, when the class is initialized; configurable() uses it as
     * the column weight.
     */
    public static final int SIDE_COLUMN_WEIGHT = L.getInteger(R.integer.time_value_column_weight);

    public OptionChainTimeValueColumn(int weight) {
        // The full translated title goes to the base column, while shortTitle below supplies the
        // abbreviated form.
        super(
                "oc.time.val",
                weight,
                Gravity.END,
                0,
                L.getString(R.string.TIME_VALUE_PCT_FULL)
        );
    }

    @Override
    public String shortTitle() {
        return L.getString(R.string.TIME_VALUE_PCT);
    }

    public static Column configurable() {
        Column result = new OptionChainTimeValueColumn(SIDE_COLUMN_WEIGHT);
        result.cellLayoutId(R.layout.option_chain_text_cell);
        return result;
    }

    @Override
    public ViewHolder createViewHolder(View itemView, boolean isCallRight, IColorProvider provider) {
        return new OptionChainViewHolder(itemView, isCallRight, provider) {
            @Override
            public void updateContent(OptionChainRow row, int color, int secondaryColor) {
                // The same text drives both the accessibility description and the visible cell, so
                // screen readers announce what is shown.
                String text = BaseUtils.notNull(OptionChainTimeValueColumn.this.getValue(row, isCallRight));
                BaseUIUtil.accessabilityDescription(itemView, text,
                        "OPTION_CHAIN_TIME_VALUE_COLUMN");
                m_primaryText.setText(text);
                m_primaryText.setTextColor(color);

                OptionChainComboUtils.setContractBackground(row, isCallRight, itemView, provider);
            }
        };
    }

    public String getValue(OptionChainRow row, boolean isCallRight) {
        return row.getTimeValue(isCallRight);
    }

    @Override
    public String obtainRecordValue(AbstractRecord optionData) {
        // Only Record instances are expected here; any other AbstractRecord throws
        // ClassCastException.
        Record opData = (Record) optionData;
        return opData.timeValuePercent();
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[]{MktDataField.TIME_VALUE_PERCENT};
    }
}
