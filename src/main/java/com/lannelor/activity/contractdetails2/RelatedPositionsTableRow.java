/*
 * Represents one related contract as a table row backed by a market-data record, which is looked
 * up by contract id when the row is created. From construction on, a dummy listener keeps the
 * record subscribed with only the SYMBOL field, until unsubscribeRow(true) removes it. The row
 * itself subscribes with the adapter's column fields set through adapterMktDataField, and it
 * forwards each record change to its model, which refreshes the row on the UI thread.
 */
package com.lannelor.activity.contractdetails2;

import amc.table.IRecordBasedRow;
import amc.table.NonActionableTableRow;

import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.ContractInfo;

import control.Control;
import control.IRecordListener;
import control.MktDataChangesSet;
import control.Record;

import java.util.List;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

public class RelatedPositionsTableRow extends NonActionableTableRow implements IRecordListener, IRecordBasedRow {
    public static final String EXCHANGE_SEPARATOR = Character.toString('@');
    public final RelatedPositionsTableModel m_tableModel;
    public final Record m_record;
    public final FlagsHolder m_adapterMktDataField = new FlagsHolder();

    /**
     * Returns a new FlagsHolder containing only SYMBOL on each call; it is subscribed in the
     * constructor, outside the model's batched requests.
     */
    public final IRecordListener m_dummyListener = new IRecordListener() {
        public FlagsHolder flags() {
            return new FlagsHolder(MktDataField.SYMBOL);
        }
    };

    public RelatedPositionsTableRow(RelatedPositionsTableModel tableModel, String conid) {
        m_tableModel = tableModel;
        m_record = Control.instance().getRecord(new ConidEx(conid), "0");
        m_record.subscribe(m_dummyListener, true);
    }
    
    public void adapterMktDataField(List adapterMktDataField) {
        // The row's flags are replaced, not merged, so columns removed from the layout are no
        // longer requested.
        m_adapterMktDataField.clear();
        m_adapterMktDataField.addAll(adapterMktDataField);
    }
    
    public Record unsubscribeRow(boolean useDummy) {
        if (useDummy) {
            // The dummy listener is removed only when the row is being discarded; otherwise the
            // symbol subscription stays for a later resubscribe.
            m_record.unsubscribe(m_dummyListener, true);
        }
        m_record.unsubscribe(this, true);
        return m_record;
    }
    
    public Record subscribeRow() {
        // Returns the record only when subscribe reports true, which tells the model to include it
        // in its batched request.
        return (m_record.subscribe(this, true) ? m_record : null);
    }

    public String getSymbol() {
        String desc = ContractInfo.getDescription(m_record);
        // Falls back to the conid and exchange text while the description is still empty.
        return (BaseUtils.isNotNull(desc)) ? desc : m_record.conidExch();
    }

    @Override
    public void onRecordChanged(Record record, MktDataChangesSet mktDataChangesSet) {
        m_tableModel.onRowRecordChanged(this);
    }

    @Override
    public FlagsHolder flags() {
        return m_adapterMktDataField;
    }

    @Override
    public Record getRecordForSorting() {
        return m_record;
    }

    @Override
    public Record record() {
        return m_record;
    }

    public String toString() {
        return "RelatedPositionsTableRow[record=" + m_record + "]";
    }
}
