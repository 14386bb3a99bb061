/*
 * Contract that a scanner screen host fulfils. It supplies the list view, the Android activity and
 * its launch intent, and it finds or creates the quote subscription bound to a
 * ScannerQuoteTableModel.
 */
package com.lannelor.shared.activity.scanners;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

public interface IScannerProvider {

    ListView    getListView         (                               );
    IScannerQuoteSubscription   locateScannerQuoteSubscription      (                               );
    IScannerQuoteSubscription   createScannerQuoteSubscription      (ScannerQuoteTableModel parent  );
    Activity    getActivity         (                               );
    Intent      getIntent           (                               );

}
