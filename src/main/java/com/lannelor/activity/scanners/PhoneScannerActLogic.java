/*
 * Phone-specific scanner screen logic on top of BaseScannerActLogic: it creates the quote adapter,
 * titles the toolbar with the scanner's text and supplies the list click listener. A click on an
 * initialised row either expands that row in place, when it can be expanded and is not yet
 * expanded, or opens contract details for it. Clicks on uninitialised rows do nothing, and any
 * Exception raised while handling a click is logged instead of propagating.
 */
package com.lannelor.activity.scanners;

import amc.scanner.ScannerQuoteRow;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.shared.activity.scanners.BaseScannerActLogic;
import com.lannelor.shared.activity.scanners.ScannerQuoteTableModel;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.util.ActivityRequestCodes;

import utils.S;

public class PhoneScannerActLogic extends BaseScannerActLogic
{
    @Override
    public PhoneScannerQuoteAdapter     createScannerQuoteAdapter(ScannerQuoteTableModel scannersModel) { return new PhoneScannerQuoteAdapter( getActivity(), scannersModel, this); }

    @Override
    public void                         setWindowCaption() { ((BaseActivity)m_provider.getActivity()).getTwsToolbar().setTitleText(m_scanner.text()); }
    @Override
    public void                         finish() { getActivity().finish(); }
    @Override
    public AdapterView.OnItemClickListener createListItemClickListener() { return new PhoneListImteClickListener(); }

    // *****************************************************************************************************************
    public class PhoneListImteClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            try
            {
                // The adapter comes from createScannerQuoteAdapter, so the cast holds for adapters
                // created by this class.
                PhoneScannerQuoteAdapter		adapter = (PhoneScannerQuoteAdapter)adapter();
                ScannerQuoteRow		row	    = (ScannerQuoteRow)adapter.getItem(position);
                // Rows whose quote item is not initialised ignore the click.
                if( row.quoteItem().isInitialized() )
                {
                    if (row.couldBeExpanded() && !row.expanded())
                    {
                        if( row.expanded() )
                        {
                            adapter.collapseAll();
                            m_provider.getListView().postInvalidate();
                        }
                        else
                        {
                            // All rows are collapsed and the list redrawn before the clicked row
                            // is expanded, so this click leaves only that row expanded.
                            adapter.collapseAll();
                            m_provider.getListView().postInvalidate();
                            adapter.expandRow(position);
                        }
                    }
                    else
                    {
                        // Rows that cannot be expanded, or are already expanded, open contract
                        // details instead.
                        startContractDetails( row );
                    }
                }
            }
            catch( Exception e )
            {
                S.err( e );
            }
        }
    }

    // ******************************************************************************************************************
    public final void           startContractDetails(ScannerQuoteRow row)
    {
        // The details activity class comes from the shared class provider rather than being named
        // here.
        Intent intent = new Intent( getActivity(), SharedFactory.getClassProvider().getContractDetailsActivity() );
        // The record's available combo types are copied onto the quote item before it is wrapped,
        // so the parcel carries them.
        row.quoteItem().availableComboTypes( row.record().availComboTypes() );
        intent.putExtra( "com.lannelor.contractdetails.data", new ContractSelectedParcelable(row.quoteItem()) );
        // Started for a result with the redirect request code, so the outcome returns to this
        // activity's onActivityResult.
        getActivity().startActivityForResult(intent, ActivityRequestCodes.REDIRECT_TO_TARGET_ACTIVITY);
    }
}
