/*
 * Turns a related-positions string into one table row per contract id and manages market data for
 * those rows. Each row subscribes its record for the adapter's column fields plus the security
 * type, and every subscribe or unsubscribe pass sends its records in a single batched
 * requestAdditiveMktData call. onRecordChanged rebuilds the rows only when the string actually
 * changes: it unsubscribes the old rows first and subscribes the new ones when the section is
 * subscribed and expanded. m_expanded is set from outside through expanded(). m_subscribed records
 * whether a subscribe pass has run since the last unsubscribe.
 */
package com.lannelor.activity.contractdetails2;

import amc.table.ArTableRow;

import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.IBaseTableModelAdapter;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import mktdata.MktDataField;

import utils.StringUtils;

public class RelatedPositionsTableModel extends BaseTableModel {
    public static final int CONST_FLAGS = MktDataField.SEC_TYPE; // always requested in addition to the adapter columns

    /**
     * The last related-positions string the rows were built from; null forces the next
     * onRecordChanged to rebuild even for the same string.
     */
    public String m_relatedPositions;
    public boolean m_subscribed;
    public List m_columnsMktDataField; // keeps the requested fields
    public boolean m_expanded;

    @Override
    public String loggerName() {
        return "RelatedPositionsTableModel";
    }

    public RelatedPositionsTableModel(RelatedPositionsTableModelAdapter adapter) {
        super(adapter);
        m_columnsMktDataField = getAdapterColumnsMktDataField(adapter);
    }
    
    @Override
    public void adapter(IBaseTableModelAdapter adapter) {
        super.adapter(adapter);
        if (adapter != null) {
            // The field list is recomputed for every newly attached adapter, because its column
            // layout may differ from the one used in the constructor.
            m_columnsMktDataField = getAdapterColumnsMktDataField((RelatedPositionsTableModelAdapter)adapter);
        }
    }

    public final List getAdapterColumnsMktDataField (RelatedPositionsTableModelAdapter adapter) {
        List result =  adapter.layout().getColumnsMktDataField();
        result.add(CONST_FLAGS); // we have to fetch sec type
        return result;
    }

    public void resubscribeOnExpandedStateChange() {
        // Requires the expanded flag and no active subscription, so repeated expand events do not
        // subscribe the same rows twice.
        if ((m_expanded) && (! m_subscribed)) {
            subscribeData();
        }
    }

    public void onRecordChanged(String relatedPositions, boolean subscribed) {
        String currpos = m_relatedPositions;
        if (! BaseUtils.equals(relatedPositions, currpos)) {
            // we should unsubscribe previous data
            if (subscribed && m_expanded && BaseUtils.isNotNull(currpos)) {
                performDataUnsubscribe(true);
            }
            // Stored after the unsubscribe, which forgets the last string.
            m_relatedPositions = relatedPositions;

            ArTableRow rows = rows();
            rows.clear();
            // Ids are split on FixUtils.FLD_SEP, so a string holding two ids gives two rows. A
            // null or empty string gives no rows and an empty table.
            List<String> rps = parseConids(relatedPositions);
            for (String conid : rps) {
                rows.add(new RelatedPositionsTableRow(this, conid));
            }
            fireTableChanged();

            if (subscribed && m_expanded) {
                performDataSubscribe();
            }
        }
    }

    @Override
    public void subscribeData() {
        BaseUIUtil.invokeInUiThreadIfNeeded(() -> performDataSubscribe());
    }

    public final void performDataSubscribe() {// runs in UI thread
        ArTableRow rows = rows();
        // With no rows nothing is requested and m_subscribed stays unchanged.
        if (! rows.isEmpty()) {
            m_subscribed = true;
            List<Record> pendingMktDataRecords = new ArrayList<>();
            for (int i = rows.size()-1; i >=0; i--) {
                RelatedPositionsTableRow row = (RelatedPositionsTableRow)rows.gett(i);
                // The field list must be set before subscribeRow, because each row reports it as
                // its flags when subscribing.
                row.adapterMktDataField(m_columnsMktDataField);
                Record record = row.subscribeRow();
                // Only records whose subscription changed are collected; a null return means the
                // record needs no new request.
                if (record != null) {
                    pendingMktDataRecords.add(record);
                }
            }
            if (! pendingMktDataRecords.isEmpty()) {
                Control.instance().requestAdditiveMktData(pendingMktDataRecords);
            }
        }
    }

    public void unsubscribeData(boolean toClear) {
        BaseUIUtil.invokeInUiThreadIfNeeded(() -> performDataUnsubscribe(toClear));
    }

    public final void performDataUnsubscribe(boolean toClear) {
        m_subscribed = false;

        List<Record> pendingMktDataRecords = new ArrayList<>();
        ArTableRow rows = rows();
        // Every record is collected only when clearing, so the batched request also drops the
        // dummy listener's fields. Without clearing, the rows stay in place to be subscribed again
        // later.
        for (int i = rows.size()-1; i >= 0; i--) {
            RelatedPositionsTableRow row = (RelatedPositionsTableRow)rows.gett(i);
            Record record = row.unsubscribeRow(toClear);
            if (toClear) {
                pendingMktDataRecords.add(record);
            }
        }
        if (! pendingMktDataRecords.isEmpty()) {
            Control.instance().requestAdditiveMktData(pendingMktDataRecords);
        }

        m_relatedPositions = null;
        if (toClear) {
            rows.clear();
        }

        IBaseTableModelAdapter adapter = adapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns a raw List; for an empty or null input it returns a new empty list rather than null.
     */
    public List parseConids(String ids) {
        if (BaseUtils.isNotNull(ids)) {
            return StringUtils.split(ids, FixUtils.FLD_SEP);
        }
        return new ArrayList();
    }

    public void onRowRecordChanged(final RelatedPositionsTableRow row) {// runs in worker thread
        // Record updates arrive on a worker thread, so the adapter is notified of the single
        // changed row on the UI thread.
        runInUIThread(() -> {
            IBaseTableModelAdapter adapter = adapter();
            if (adapter != null) {
                adapter.notifyChange(row);
            }
        });
    }

    public void expanded(boolean expanded) {
        m_expanded = expanded;
    }
}
