/*
 * Builds the scanner list rows from a ScannersManager and keeps them in step with it.
 * requestScanners subscribes with a callback that marks the response as received and then either
 * rebuilds the rows on the UI thread or reports the failure to the model. Additions, removals and
 * refreshes also rebuild through the model's runInUIThread. Each rebuild clears the rows and adds
 * a device header and every local scanner. If cloud scanners are allowed, it then adds a cloud
 * section whose contents depend on whether the cloud list has arrived or failed.
 */
package com.lannelor.shared.activity.scanners;

import amc.scanner.IScannersListTableModel;
import amc.table.ArTableRow;
import amc.table.BaseRowTableModel;
import amc.table.ListState;

import java.util.List;

import lang.CL;

import scanner.CloudScanner;
import scanner.LocalScanner;
import scanner.Scanner;
import scanner.ScannersManager;

import utils.ArrayList;

public class ScannersListLogic {


    public final IScannersListTableModel   m_model;

    public final BaseRowTableModel         m_tableModel;


    public final ScannersManager           m_manager;

    /**
     * Set to false by each requestScanners and to true by either callback outcome.
     */
    public boolean                         m_responseReceived;


    public final Runnable PROCESS_SCANNERS_TASK = new Runnable() {

        public void run() {
            processScannersInUI();
        }
    };

    public ScannersManager.Callback        m_callback  = new ScannersManager.Callback() {

        public void onScannerInstruments() {
            m_responseReceived = true;
            // The rebuild is posted through the model's runInUIThread rather than run inside the
            // callback.
            m_model.runInUIThread(PROCESS_SCANNERS_TASK);
        }

        public void fail(String error) {
            m_responseReceived = true;
            m_model.scannersRequestFail(error);
        }
    };


    public  ScannersListLogic(IScannersListTableModel model) {
        m_model         = model;
        m_tableModel    = model.tableModel();
        // The list starts in the loading state until rows are built.
        m_tableModel.listState(ListState.LOADING, CL.get(CL.LOADING_DOTTED));

        m_manager       = m_model.manager();
    }


    public void requestScanners() {
        m_responseReceived      = false;

        m_manager.subscribeScanners(m_callback);
    }

    public void refreshScanners() {
        m_model.runInUIThread(PROCESS_SCANNERS_TASK);
    }

    public final void processScannersInUI() {
        ArTableRow              rows    = m_tableModel.rows();
        // Rows are rebuilt from scratch each time, so entries do not accumulate across refreshes.
        rows.removeAllElements();


        List<Scanner>           scanners    = m_manager.scanners();
        int                     count       = scanners.size();
        // device scanners header
        rows.add(new ScannerRow(null, 1));
        for (int idx = 0; idx < count; ++idx) {
            rows.add(new ScannerRow(scanners.get(idx), 0));
        }

        // When cloud scanners are not allowed, the list holds only the device section.
        if(AScannersManager.allowCloudScanners()){
            List<CloudScanner>      cloudScanners   = m_manager.cloudScannerList();
            if (cloudScanners != null) {
                addCloudScanners(cloudScanners);

            } else if (!m_manager.cloudScannerFailed()) {
                // cloud scanners header followed by a loading row
                rows.add(new ScannerRow(null, 2));
                rows.add(new ScannerRow(null, 3));
            } else {
                // After a cloud failure, a cloud header with a no-data row is added when rows
                // already exist; otherwise the list switches to its empty state.
                if(!rows.isEmpty()){
                    // cloud scanners header followed by a no-data row
                    rows.add(new ScannerRow(null, 2));
                    rows.add(new ScannerRow(null, 4));
                }else {
                    m_tableModel.listState(ListState.EMPTY, null);
                }
            }
        }
        // A single table-changed notification is fired once all rows are in place.
        m_tableModel.fireTableChanged();
    }


    public void addScanner(LocalScanner scanner) {
        // The default index is the end of the manager's local list; for example, 3 scanners give
        // index 3.
        addScanner(scanner, m_manager.scanners().size());
    }

    public void addScanner(LocalScanner scanner, int index) {
        m_manager.addScanner(scanner, index);
        refreshScanners();
    }

    public void removeScanner(LocalScanner scanner) {
        m_manager.removeScanner(scanner);
        refreshScanners();
    }


    /**
     * Appends the cloud header and one entry per cloud scanner to the current rows without firing
     * a change itself; processScannersInUI fires the change afterwards.
     */
    public final void addCloudScanners(List<CloudScanner> cloudScanners) {
        ArrayList rows = m_tableModel.rows();
        rows.add(new ScannerRow(null, 2));
        for (CloudScanner cs : cloudScanners) {
            rows.add(new ScannerRow(cs, 0));
        }
    }

    public boolean              responseReceived        (                                ) {
        return m_responseReceived;
    }
}
