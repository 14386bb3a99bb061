/*
 * Record-based cell that opens a BBO exchanges dialog when clicked. getValue caches the record's
 * bboExchangeKeys and the subclass's getRecordValue text, with null made non-null by
 * BaseUtils.notNull. The click callback later passes these two cached fields to
 * BBOExchangesDialog.showDialog on the top-most activity.
 */
package com.lannelor.shared.ui.table;

import android.view.View;

import com.lannelor.shared.activity.contractdetails.BBOExchangesDialog;
import com.lannelor.shared.interfaces.SharedFactory;
import com.connection.util.BaseUtils;

import control.AbstractRecord;
import control.Record;

public abstract class NBBOExchangeCodesRecordViewHolder extends RecordMktColumnViewHolder {

    public NBBOExchangeCodesRecordViewHolder(final View row, final int cellResId, final int weight) {
        super(row, cellResId, weight);
    }

    @Override
    public Runnable onClickCallback() {
        // The fields are read when the click runs, so the dialog reflects the last getValue call.
        return new Runnable() {
            @Override
            public void run() {
                BBOExchangesDialog.showDialog(SharedFactory.topMostActivity(), m_bboExchangeCode, m_value);
            }
        };
    }

    public String m_bboExchangeCode;
    public String m_value;

    public abstract String getRecordValue(AbstractRecord record);

    @Override
    public String getValue(AbstractRecord rec) {
        // Only a Record carries exchange keys. For any other AbstractRecord, m_bboExchangeCode
        // keeps whatever it held before.
        if (rec instanceof Record) {
            final Record mktRecord = (Record) rec;
            m_bboExchangeCode = mktRecord.bboExchangeKeys();
        }
        return m_value = BaseUtils.notNull(getRecordValue(rec));
    }

    @Override
    public boolean isClickable() {
        return true;
    }
}
