/*
 * Runs the scanner behind a scanner quotes page and feeds the contracts it returns into the page's
 * rows. The constructor subscribes to the scanners manager. When instruments are ready,
 * onScannerInstruments builds a ScannerContent from the page's scanner JSON and requests scan
 * data. The conid callback passes the result to onScannerQuotes on the UI thread, which syncs the
 * rows and shows any errors in a dialog. m_pageId pins the page the model was built for, so
 * results that arrive after the user has switched pages are dropped. destroy removes the pending
 * request and clears the cached parameters.
 */
package com.lannelor.activity.quotes;

import android.app.Activity;
import android.os.Bundle;

import com.lannelor.shared.activity.quotes.QuotePage;
import com.lannelor.shared.activity.scanners.AScannersManager;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import scanner.IScannerConidexCallBack;
import scanner.ScannerContent;
import scanner.ScannersManager;

import utils.S;

public class QuotesScannerModel {

    /**
     * Both final fields are null when the model was built for a page that is not a scanner.
     */
    public final QuotesSubscription m_subscription;
    public final String m_pageId;
    /**
     * The scanner JSON of the last request. If the next notification carries the same JSON, no new
     * request is made; cleanup resets it so the next notification runs the scan again.
     */
    public String m_lastParams;
    /**
     * Id of the pending scan request. It is removed before each new request and on destroy.
     */
    public String m_requestId;


    public QuotesScannerModel(QuotesSubscription subscription) {
        QuotePage page = subscription.pageTracker().currPage();
        // Only scanner pages subscribe to the scanners manager; for any other page type an error
        // is logged and no subscription is made.
        if( page.isScanner() ) {
            m_subscription = subscription;
            m_pageId = m_subscription.pageTracker().currPage().pageId();
            runScannerIfNeeded();
        } else {
            m_subscription = null;
            m_pageId = null;
            S.err("QuotesScannerModel: incorrect page type=" + page.pageType());
        }
    }

    public void runScannerIfNeeded() {
        AScannersManager.instance().subscribeScanners(m_scannerCallBack);
    }

    public void destroy() {
        Control.instance().removeCommand(m_requestId);
        cleanup();
    }

    public final ScannersManager.Callback m_scannerCallBack = new ScannersManager.Callback() {

        @Override
        public void fail(String error) {
            S.err("QuotesScannerModel.error:"+error);

            BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable() {
                @Override
                public void run() {
                    // A failure is passed on as an empty result plus the error, so it goes through
                    // the same path that syncs the rows and shows the error dialog.
                    onScannerQuotes(Collections.EMPTY_LIST, new String[]{error});
                }
            });
        }

        @Override
        public void onScannerInstruments() {
            QuotePage currPage = m_subscription.pageTracker().currPage();
            // Instruments can arrive after the user has moved to another page; this model stays
            // bound to its own page id.
            if( !BaseUtils.equals(currPage.pageId(),m_pageId) ) {
                S.err("QuotesScannerModel.onScannerInstruments: current page has been already changed");
                return; // current page has been already changed. So we should skip processing
            }
            String scJson = currPage.scannerJsonParams();
            // If the page's JSON has not changed since the last request, repeated instrument
            // notifications do not run the scan again.
            if( BaseUtils.equals(scJson,m_lastParams) ) {
                return; // skip it
            }

            // Stored before parsing, so JSON that fails to parse is not retried until it changes
            // or cleanup runs.
            m_lastParams = scJson;
            ScannerContent content = null;
            try
            {
                content = ScannerContent.createScanner(currPage.name(),new JSONObject(m_lastParams));
            }  catch (Exception e) {
                S.err("QuotesScannerModel.onScannerInstruments", e );
            }
            if( content != null ) {
                m_subscription.setToProgressState();
                // The previous request is removed before the new one is issued, so an older scan
                // is not left pending next to the new one.
                Control.instance().removeCommand(m_requestId);
                m_requestId = Control.instance().requestScanData(content, m_scannerCallback);
            }
        }

    };

    public final IScannerConidexCallBack m_scannerCallback = new IScannerConidexCallBack() {
        @Override
        public void fail(String[] errors) {
            onScannerQuotes(Collections.EMPTY_LIST,errors);
        }

        @Override
        public void onScanData(List newConids) {
            onScannerQuotes(newConids,null);
        }
    };


    public void onScannerQuotes(final List conidexList,final String[] errors) {
        BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                String currPageId = m_subscription.pageTracker().currPage().pageId();
                // The page id is checked again on the UI thread, because the page may have changed
                // while the scan was running.
                if( BaseUtils.equals(currPageId,m_pageId) ) { // else the page has been changed and we should skip result
                    m_subscription.syncScannerRows(conidexList);
                } else {
                    S.warning(String.format("QuotesScannerModel.onScannerQuotesInUI: skipped update since Scanner was requested for ID=%s, current ID=%s",m_pageId,currPageId));
                }
                // Each error is followed by a newline, so {"a","b"} becomes "a\nb\n". The dialog
                // is shown only when the subscription has an activity.
                if( !BaseUtils.isNull(errors) ) {
                    StringBuilder errorList = new StringBuilder();
                    for(String error : errors) {
                        errorList.append(error).append("\n");
                    }
                    Activity activity = m_subscription.activity();
                    if( activity != null ) {
                        Bundle bundle = new Bundle();
                        bundle.putString("com.lannelor.activity.scanner.rt_errors", errorList.toString());
                        activity.showDialog(182,bundle);
                    }
                }
            }
        });
    }

    public void cleanup() {
        m_lastParams = null;
    }

    public String pageId() {
        return m_pageId;
    }

}
