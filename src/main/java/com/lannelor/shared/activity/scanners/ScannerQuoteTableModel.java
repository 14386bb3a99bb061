/*
 * Table model for the quotes of one scanner. It hands subscription work to a ScannerQuotesLogic it
 * owns and serves that logic the scanner's content or cloud blob. scanner() must be called before
 * scannerContent or blob, since both dereference the stored scanner. Request failures are passed
 * to the subscription manager's current scanner quote subscription, if there is one.
 */
package com.lannelor.shared.activity.scanners;

import amc.scanner.IScannerQuoteTableModel;
import amc.scanner.ScannerQuotesLogic;
import amc.table.BaseRowTableModel;

import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.table.BaseTableModel;

import scanner.CloudScanner;
import scanner.LocalScanner;
import scanner.Scanner;
import scanner.ScannerContent;

public class ScannerQuoteTableModel extends BaseTableModel implements IScannerQuoteTableModel {

    /**
     * Created with this model, so the logic can call back into it as an IScannerQuoteTableModel.
     */
    public final ScannerQuotesLogic    m_logic = new ScannerQuotesLogic(this);
    public Scanner                     m_scanner;


    public ScannerQuoteTableModel(BaseScannerQuoteAdapter adapter) {
        super(adapter);
    }

    @Override
    public String loggerName(){
        return "ScannerQuoteTableModel";
    }

    @Override
    public BaseRowTableModel tableModel() {
        return this;
    }

    public ScannerQuotesLogic   logic                       () {
        return m_logic;
    }

    @Override
    public void                 subscribeData               () {
        m_logic.subscribeData();
    }

    @Override
    public void                 unsubscribeData             () {
        // The base-class unsubscription runs before the logic's own.
        super.unsubscribeData();
        m_logic.unsubscribeData();
    }

    public void                 scanner                     (Scanner scanner    ) {
        m_scanner = scanner;
    }

    @Override
    public void                 requestFail                 (String[] error     ) {
        IScannerQuoteSubscription sub   = SharedFactory.getSubscriptionMgr().scannerQuoteSubscription();
        // Failures are dropped silently when no scanner quote subscription is registered.
        if (sub != null) {
            sub.requestFail(error);
        }
    }
    @Override
    public ScannerContent scannerContent(){
        // A local scanner yields its stored content, and a cloud scanner yields null. blob below
        // does the reverse, so each scanner kind answers through only one of the two.
        return !m_scanner.fromCloud() ? ((LocalScanner)m_scanner).scannerContent() : null;
    }

    @Override
    public String blob() {
        return ( m_scanner.fromCloud() ? ((CloudScanner)m_scanner).blob() : null );
    }



    @Override
    public boolean supportsExactRowUpdate() {
        // Reports that this model supports exact row updates.
        return true;
    }

    @Override
    public void updateHeaders(){
        // Header refresh is skipped when no adapter is attached; when one is, it is assumed to be
        // a BaseScannerQuoteAdapter.
        if(adapter() != null){
            ((BaseScannerQuoteAdapter)adapter()).updateHeaders();
        }
    }
}
