/*
 * Expanded-row subscription for the option exercise list. Its leg-record listener asks for the
 * market-data fields of the option exercise layout, plus leg details and symbol. The field set is
 * built on the first flags() call, when S.isNull reports it unset, and later calls return the same
 * holder.
 */
package com.lannelor.activity.exercise;

import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ExpandedRowSubscription;
import com.lannelor.shared.ui.table.BaseLayoutManager;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import utils.S;

public class OptionExerciseExpandedRowSubscription extends ExpandedRowSubscription {
    public OptionExerciseExpandedRowSubscription(BaseSubscription subscription) {
        super(subscription);
    }

    @Override
    public String loggerName() {
        return "OptionExerciseExpandedRowSubscription";
    }

    @Override
    public ExpandedRowSubscription.LegRecordListener createLegRecordListener() {
        return new OptionExerciseLegRecordListener();
    }

    public class OptionExerciseLegRecordListener extends ExpandedRowSubscription.LegRecordListener {
        @Override
        public FlagsHolder flags() {
            // The check makes sure the layout fields and the two extra fields are added once,
            // rather than again on every call.
            if (S.isNull(m_flags.flags())) {
                m_flags.addAll(BaseLayoutManager.getOptionExerciseLayout().getColumnsMktDataField());

                //Need to get legDetails and symbol as well.
                m_flags.add(MktDataField.LEG_DETAILS);
                m_flags.add(MktDataField.SYMBOL);
            }
            
            return m_flags;
        }
    }

}
