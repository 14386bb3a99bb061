/*
 * Shared controller behind a scanner results screen; subclasses supply the adapter, the click
 * listener, the caption and finish(). init() must run first. It resolves the scanner from the
 * launching Intent: either a CloudScanner built from a blob, or a saved scanner matched by name
 * and instrument. It then binds the list view to an adapter and attaches the scanner to the
 * adapter's model and a quotes subscription, reusing the provider's existing subscription and its
 * model when there is one. onActivityResult() writes filter editor changes back into the saved
 * scanner and resubscribes, relying on the adapter and subscription that init() set.
 */
package com.lannelor.shared.activity.scanners;

import android.app.Activity;
import android.content.Intent;
import android.os.BaseBundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lannelor.shared.R;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;

import java.util.List;

import scanner.CloudScanner;
import scanner.LocalScanner;
import scanner.Scanner;
import scanner.ScannerContent;
import scanner.ScannerUtil;
import scanner.ScannersManager;

import utils.S;

public abstract class BaseScannerActLogic {
    public IScannerProvider m_provider;
    public View m_contentView;
    public BaseScannerQuoteAdapter m_adapter;
    /**
     * Scanner whose results are shown; onActivityResult() replaces it after an edit.
     */
    public Scanner m_scanner;
    public IScannerQuoteSubscription m_subscription;

    public abstract AdapterView.OnItemClickListener createListItemClickListener();

    public abstract BaseScannerQuoteAdapter createScannerQuoteAdapter(ScannerQuoteTableModel model);

    public abstract void finish();

    public abstract void setWindowCaption();

    public static ScannersManager mgr() {
        return AScannersManager.instance();
    }

    public void init( IScannerProvider activity, View contentView ) {
        m_provider = activity;
        m_contentView = contentView;

        Intent intent = m_provider.getIntent();
        BaseBundle extras = intent.getExtras();
        String instrumentCode = extras.getString( "INSTRUMENT_CODE");
        String blob = extras.getString( "BLOB");
        String scannerName = extras.getString( "SCANNER_NAME");

        List<Scanner> scanners = mgr().scanners();

        // A blob extra takes precedence over name lookup and yields a scanner that is not taken
        // from the manager's list.
        if (blob != null) {
            m_scanner = new CloudScanner(scannerName, blob);

        } else {
            // An empty list skips the lookup and counts as not found.
            int idxOfOpenScanner = scanners.size() > 0 ? ScannerUtil.scannerIndex(scanners, scannerName, instrumentCode) : -1;
            if( scanners.size() != 0 && idxOfOpenScanner >= 0 ) {
                m_scanner = scanners.get(idxOfOpenScanner);
            } else {
                S.err( idxOfOpenScanner < 0
                        ? "Open scanner not found! name="+scannerName+" instrument="+instrumentCode
                        : "Scanners model is empty."
                );
                // Closes the screen and returns before any caption, adapter or subscription is set
                // up, so those fields stay null.
                finish();
                return;
            }
        }

        setWindowCaption();

        IScannerQuoteSubscription oldSubscription = m_provider.locateScannerQuoteSubscription();
        ScannerQuoteTableModel oldModel = oldSubscription == null ? null : oldSubscription.model();
        ListView quotesListView = m_provider.getListView();
        
        // Keeps an adapter that already exists. A new adapter reuses the old subscription's model,
        // or gets null when there is no old subscription.
        if( m_adapter == null ) {
            m_adapter = createScannerQuoteAdapter(oldModel);
        }
        quotesListView.setAdapter( m_adapter );
        quotesListView.setOnItemClickListener(createListItemClickListener());
        BaseUIUtil.bindEmptyView(m_contentView, quotesListView, m_adapter );
        ScannerQuoteTableModel adapterModel = m_adapter.scannersModel();
        // Points the adapter's model at the resolved scanner, whether that model was reused or
        // newly made.
        adapterModel.scanner(m_scanner);
        // An existing subscription is kept; a new one is created from the adapter's model only
        // when there is none.
        m_subscription = oldSubscription != null ? oldSubscription : m_provider.createScannerQuoteSubscription(adapterModel);
    }

    public Activity getActivity() {
        return m_provider.getActivity();
    }

    /**
     * Handles only the edit-scanner result. The scanner is found again by the parcelable's name
     * and the returned instrument code, and it must be a saved LocalScanner.
     */
    public void onActivityResult(int requestCode, Intent intent) {
        if (requestCode == ActivityRequestCodes.EDIT_SCANNER_REQUEST ) {
            String instrumentCode = intent.getStringExtra("INSTRUMENT_CODE");
            EditFiltersActLogic.EditFilterParcelable parcelable = intent.getParcelableExtra(EditFiltersActLogic.EditFilterParcelable.EDIT_FILTER_PARCELABLE);
            List filterList = AScannersManager.getScannerFilters(intent);

            ScannersManager mgr = mgr();

            int idxOfOpenScanner = ScannerUtil.scannerIndex(mgr.scanners(), parcelable.getScannerName(), instrumentCode);
            LocalScanner scanner = (LocalScanner)mgr.scanners().get(idxOfOpenScanner);
            ScannerContent scannerContent = scanner.scannerContent();
            scannerContent.exchangeType(parcelable.getExchangeCode());
            // The exchange and filters are changed in place on the saved scanner, then persisted
            // by mgr.save().
            scannerContent.filters( filterList );
            mgr.save();
            m_scanner = scanner;
            
            // The adapter's model is pointed at the edited scanner, and the subscription is then
            // resubscribed.
            m_adapter.scannersModel().scanner( m_scanner );
            m_subscription.resubscribe();
        }
    }

    /**
     * Hides the table header; the change is posted to the UI thread because Android views must be
     * changed there.
     */
    public void requestFail(String[] data) {
        m_provider.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_contentView.findViewById(R.id.table_header).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds a new ScannerContent from an editor result: name and exchange come from the
     * parcelable, instrument and type codes from the extras, and filters from getScannerFilters.
     */
    public static ScannerContent createScannerContent(Intent intent) {
        String instrumentCode = intent.getStringExtra("INSTRUMENT_CODE");
        EditFiltersActLogic.EditFilterParcelable parcelable = intent.getParcelableExtra(EditFiltersActLogic.EditFilterParcelable.EDIT_FILTER_PARCELABLE);
        List filterList = AScannersManager.getScannerFilters(intent);
        String typeCode = intent.getStringExtra("SCANNER_TYPE_CODE");
        return new ScannerContent(parcelable.getScannerName(), instrumentCode, typeCode, parcelable.getExchangeCode(), filterList);

    }

    public BaseScannerQuoteAdapter adapter() {
        return m_adapter;
    }

    public Scanner scanner() {
        return m_scanner;
    }
    
    public IScannerQuoteSubscription subscription() {
        return m_subscription;
    }

}
