/*
 * Drives a scanner results table. subscribeData sends one scan request through Control with
 * m_callback, and each reply is handed to the UI thread. There, processScannerQuotesInUI replaces
 * all rows with ScannerQuoteRow objects, or processFailInUI replaces them with error rows. After
 * the rows are filled, each record gets m_scannerRecordListener, which refreshes that record's row
 * on change. m_subscribed stops duplicate requests until unsubscribeData clears it.
 */
package amc.scanner;

import amc.table.ArTableRow;
import amc.table.BaseQuotesTableRow;
import amc.table.BaseRowTableModel;
import amc.table.BaseTableRow;
import amc.table.ErrorRow;
import amc.table.ListState;

import control.AbstractRecord;
import control.Control;

import java.util.List;

import lang.CL;

import scanner.IScannerCallback;
import scanner.IScannerRecordListener;
import scanner.ScannerRecord;

import utils.S;

public class ScannerQuotesLogic {
    public final IScannerQuoteTableModel             m_model;
    public final BaseRowTableModel                   m_tableModel;

    /**
     * Column names from the latest scan reply; both stay empty until the first reply arrives.
     */
    public String                                    m_columnName        = "";
    public String                                    m_lastColumnName    = "";

    /**
     * Set once a request is sent and cleared by unsubscribeData; while true, subscribeData sends
     * nothing.
     */
    public boolean                                   m_subscribed = false;
    public IScannerRecordListener                    m_scannerRecordListener = new IScannerRecordListener() {
        @Override
        public void onRecordChanged(final ScannerRecord record) {
            // With exact row updates, the row holding this record is refreshed; otherwise a single
            // update for row 0 is fired instead of searching for the row.
            if (m_tableModel.supportsExactRowUpdate() ) {
                m_model.runInUIThread( new Runnable() {
                    @Override
                    public void run() {
                        onExactRowUpdateUI( record );
                    }
                } );
            }
            else {
                m_model.runInUIThread( new Runnable() {
                    @Override
                    public void run() {
                        m_tableModel.fireRowUpdated( 0 );
                    }
                });
            }
        }
    };

    public String                                    m_expandedRowKey = null;

    /**
     * Both callbacks move their work to the UI thread before touching the table model or its rows.
     */
    public final IScannerCallback                    m_callback = new IScannerCallback() {
        @Override
        public void fail(final String[] errorMessages) {
            m_model.runInUIThread( new Runnable() {
                @Override
                public void run() {
                    processFailInUI(errorMessages);
                }
            } );
        }

        @Override
        public void onScanData(final String columnName, final String lastColumnName, final List records) {
            m_model.runInUIThread( new Runnable() {
                @Override
                public void run() {
                    processScannerQuotesInUI( columnName, lastColumnName, records );
                }
            });
        }
    };

    public ScannerQuotesLogic(IScannerQuoteTableModel model) {
        m_model        = model;
        m_tableModel   = model.tableModel();

        // The table starts in LOADING with the localized loading text until a reply or a cleanup
        // changes it.
        m_tableModel.listState( ListState.LOADING, CL.get(CL.LOADING_DOTTED) );
    }

    public void subscribeData() {
        if (S.extLogEnabled() ) {
            S.log( "ScannerTableModel: subscribing [m_subscribed=" + m_subscribed + "]" );
        }

        if (!m_subscribed ) {
            // Clearing is queued to the UI thread before the request is sent, so it runs before
            // the reply's rows are shown.
            cleanupTable( CL.get(CL.LOADING_DOTTED) );
            // A non-null scanner content takes precedence; otherwise the request is made with the
            // cloud blob.
            if ( m_model.scannerContent() != null)
                Control.instance().requestScanData(m_model.scannerContent(), m_callback);
            else
                Control.instance().requestScanDataForCloud(m_model.blob(), m_callback) ;

            m_subscribed = true;
        }
    }

    /**
     * Queues the reset rather than doing it now: the state becomes EMPTY with the given text and
     * all rows are removed when the UI thread runs it.
     */
    public final void cleanupTable( final String emptyString ) {
        m_model.runInUIThread( new Runnable() {
            @Override
            public void run() {
                m_tableModel.listState( ListState.EMPTY, emptyString);
                m_tableModel.removeAll();
            }
        } );
    }

    public void unsubscribeData() {
        unsubscribeData( true );
    }

    /**
     * With false, no unsubscribe message is sent and only the local flag is cleared; the flag is
     * cleared even if nothing was subscribed.
     */
    public void unsubscribeData(boolean sendMessageToServer) {
        if (S.extLogEnabled() ) {
            S.log( "ScannerTableModel: unsubscribing [m_subscribed=" + m_subscribed + "; sendMessage=" + sendMessageToServer + "]" );
        }

        if (m_subscribed && sendMessageToServer)
            Control.instance().unsubscribeScanMktData();
        m_subscribed = false;
    }

    /**
     * Replaces every row with one auxiliary ErrorRow per message, so an empty array leaves the
     * table empty. Headers are then refreshed and the owner is told of the failure.
     */
    public final void processFailInUI(final String[] errorMessages) {
        ArTableRow arrows = m_tableModel.rows();
        arrows.removeAllElements();

        for( String errorMessage : errorMessages) {
            BaseTableRow row = new ErrorRow( errorMessage );
            row.auxiliary( true );
            arrows.add( row );
        }
        // Rows were changed directly on the list, so this single event reports the whole new row
        // count.
        m_tableModel.fireTableChanged();

        m_model.updateHeaders();
        m_model.requestFail( errorMessages );
    }

    public final void processScannerQuotesInUI(final String columnName, final String lastColumnName, final List records) {
        m_columnName        = columnName;
        m_lastColumnName    = lastColumnName;

        ArTableRow arows = m_tableModel.rows();
        arows.removeAllElements();

        // Records come as a raw List; each element is cast to ScannerRecord.
        int size = records.size();
        for( int i = 0; i < size; i++ ) {
            ScannerRecord record = (ScannerRecord)records.get( i );
            arows.add( new ScannerQuoteRow( record ) );
        }
        // The state is set to EMPTY with the no-data text however many rows were added.
        m_tableModel.listState( ListState.EMPTY, CL.get(CL.NO_DATA) );
        m_tableModel.fireTableChanged();

        m_model.updateHeaders();

        // Listeners are attached only after the new rows are in the table and the change is fired,
        // so a record change can find its row.
        for( int i = 0; i < size; i++ )
            ( ( ScannerRecord ) records.get( i ) ).listener( m_scannerRecordListener );
    }

    /**
     * Scans the rows in order and fires ROWS_CHANGED for the first row whose record is the same
     * instance. If no row matches, no event fires. Each row is cast to BaseQuotesTableRow.
     */
    public final void onExactRowUpdateUI(AbstractRecord record) {
        ArTableRow arows = m_tableModel.rows();
        int size = arows.size();
        for( int i = 0; i < size; i++ ) {
            BaseQuotesTableRow quoteRow = (BaseQuotesTableRow) arows.elementAt(i);
            if (quoteRow.record() == record) {
                m_tableModel.fireRowUpdated(i);
                break;
            }
        }
    }

    public String columnName()       { return m_columnName; }
    public String expandedRowKey()   { return m_expandedRowKey; }
    public String lastColumnName()   { return m_lastColumnName; }

    public void expandedRowKey(String expandedRowKey) { m_expandedRowKey = expandedRowKey; }
}
