/*
 * Drives the scanner list screen. init wires the list view, adapter, add button, context menu and
 * a one-time hint footer; it reuses the table model held by the provider's subscription, or stores
 * the adapter's model there. Tapping a row opens a scanner screen with the scanner's identifiers
 * as extras, and the add button starts instrument selection, whose result builds, saves and opens
 * a new local scanner. Removal takes two steps: onRemoveScanner records the row and shows dialog
 * 24, whose confirm task removes that row's local scanner. The pending index is kept in saved
 * instance state across recreation.
 */
package com.lannelor.shared.activity.scanners;

import amc.table.BaseTableRow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.BaseTableModelAdapter;
import com.lannelor.shared.ui.table.IColumnTextExtractor;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;

import java.util.List;

import lang.CL;

import scanner.CloudScanner;
import scanner.LocalScanner;
import scanner.Scanner;
import scanner.ScannerContent;
import scanner.ScannerInstrument;
import scanner.ScannerUtil;
import scanner.ScannersManager;

import utils.S;

public class ScannersListActLogic {

    public ScannersListAdapter                 m_adapter;
    public ListView                            m_listView;
    public View                                m_contentView;
    public View                                m_createButton;

    public IScannersListProvider               m_provider;
    /**
     * Row index awaiting removal confirmation; -1 means no removal is pending.
     */
    public int                                 m_rowToRemove  = -1;


    public ScannersManager mgr(){
        return AScannersManager.instance();
    }
    /**
     * Reaches the list logic through the adapter's model, so it works only after init has created
     * the adapter.
     */
    public final ScannersListLogic                   logic() {
        return m_adapter.scannersModel().logic();
    }
    /**
     * Confirm action of the removal dialog built in onCreateDialog.
     */
    public final   Runnable                    SCANNER_REMOVE_TASK = new Runnable() {
        public void run() {
            onScannerRemoveConfirmed();
        }
    };


    public final AdapterView.OnItemClickListener   m_listItemClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View v, int index, long id) {
            try {
                ScannerRow row = (ScannerRow)m_adapter.getItem(index);
                // Headers and loading or no-data rows are auxiliary, so taps on them are ignored.
                if (!row.auxiliary()) {
                    onOpenScanner(row.scanner());
                }
            } catch (Exception e) {
                // Exceptions here, such as a failed cast, are logged rather than allowed to escape
                // the click handler.
                S.err(e);
            }

        }
    };



    /**
     * Must run before the other methods here, since they rely on the provider, content view and
     * adapter that it sets.
     */
    public void init(IScannersListProvider provider, View contentView) {

        m_provider      = provider;
        m_contentView   = contentView;

        IScannersListSubscription   subscription    = m_provider.subscription();
        ScannersListTableModel      model           = subscription.model();

        m_listView   = (ListView)findViewById(R.id.scanners_list);

        m_createButton = findViewById(R.id.scanners_add_button);
        m_createButton.setVisibility(View.VISIBLE);

        m_adapter   = new ScannersListAdapter(provider.fragment(), model);
        m_listView.setAdapter(m_adapter);
        m_listView.setOnItemClickListener(m_listItemClick);

        m_createButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onCreateScanner();
            }
        });

        // Registers the list for the hosting fragment's context menu.
        m_provider.fragment().getFragment().registerForContextMenu(m_listView);
        BaseUIUtil.bindEmptyView(getActivity(), m_listView, m_adapter);

        // The hint footer appears only until its button is pressed once, and that choice is kept
        // in user storage.
        if(!UserPersistentStorage.instance().scannerMsgSeen()) {
            final View footer = LayoutInflater.from(m_listView.getContext()).inflate(R.layout.scanner_footer, null);
            Button b = (Button) footer.findViewById(R.id.gotItBtn);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IUserPersistentStorage storage = UserPersistentStorage.instance();
                    if (storage != null) {
                        storage.scannerMsgSeen(true);
                    }
                    // Removes the footer at once and notifies the adapter, so the list is redrawn
                    // without it.
                    m_listView.removeFooterView(footer);
                    adapter().notifyChange();
                }
            });
            // Added as not selectable, so taps on the footer do not reach the item click listener.
            m_listView.addFooterView(footer, null, false);
        }
        // When the subscription held no model, the adapter's table model is stored back into it,
        // so a later init reuses that model.
        if(model == null){
            subscription.model((ScannersListTableModel)m_adapter.tableModel());
        }
    }

    public final Activity getActivity(){
        return m_provider.fragment().getActivity();
    }
    public final View findViewById(int id){
        return m_contentView.findViewById(id);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ActivityRequestCodes.CREATE_NEW_SCANNER_REQUEST) {
            // The result intent carries the instrument code, a filter parcelable with the scanner
            // name and exchange code, the filters, and the chosen scanner type code.
            String instrumentCode = data.getStringExtra("INSTRUMENT_CODE");
            EditFiltersActLogic.EditFilterParcelable filterParcelable = data.getParcelableExtra(EditFiltersActLogic.EditFilterParcelable.EDIT_FILTER_PARCELABLE);
            List filters = AScannersManager.getScannerFilters(data);
            // The instrument is looked up by code in the manager's instrument list. The code must
            // be present, because the returned index is used directly.
            int selectedIndex = ScannerUtil.indexOfCode(mgr().scannerInstruments(), instrumentCode);
            ScannerInstrument instrument = (ScannerInstrument) mgr().scannerInstruments().get(selectedIndex);
            String selectedTypeCode = data.getStringExtra("SCANNER_TYPE_CODE");

            // The content is created from the instrument code, and then the type, name, exchange
            // and filters are filled in. updateText is called after the name is set.
            ScannerContent sc = new ScannerContent(instrument.code());
            LocalScanner newScanner = new LocalScanner(sc, instrument);
            sc.scanType(selectedTypeCode);
            sc.name(filterParcelable.getScannerName());
            newScanner.updateText();
            sc.exchangeType(filterParcelable.getExchangeCode());
            sc.filters(filters);
            // addScanner appends at the end of the manager's local list and rebuilds the rows.
            // save runs before the new scanner is opened.
            logic().addScanner(newScanner);
            mgr().save();
            onOpenScanner(newScanner);
        }
        // On return from a scanner page, the rows are only rebuilt from the manager's current
        // list.
        if (requestCode == ActivityRequestCodes.REQUEST_EDIT_SCANNER_PAGE) {
            logic().refreshScanners();
        }
    }
    public Dialog onCreateDialog(int id) {
        switch (id) {
            // remove scanner confirmation
            case 24: {
                // OK runs SCANNER_REMOVE_TASK, and cancel has no task. After a cancel,
                // m_rowToRemove stays set until the next confirmation or removal request replaces
                // it.
                return BaseUIUtil.createOKCancelDialog(
                        getActivity(),
                        L.getString(R.string.ARE_YOU_SURE_TO_REMOVE_SCANNER),
                        R.string.REMOVE,
                        R.string.CANCEL,
                        SCANNER_REMOVE_TASK,
                        null
                );
            }
        }
        // Dialog ids other than 24 are not handled here and yield null.
        return null;
    }

    public void onSaveInstanceStateGuarded(Bundle outState) {
        // Only a pending removal is saved, and restore reads -1 when the key is absent.
        if (m_rowToRemove > -1) {
            outState.putInt("ROW_TO_REMOVE", m_rowToRemove);
        }
    }
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            m_rowToRemove = savedInstanceState.getInt("ROW_TO_REMOVE", -1);
        }
    }

    public void unbindTable(){
        m_adapter.unbindModel();
    }

    public void bindTable(){
        m_adapter.bindModel();
    }

    public void onOpenScanner(Scanner scanner) {
        // Local scanners are passed by instrument code and name, and cloud ones by blob and name.
        // The target activity class comes from the shared class provider.
        Intent i = new Intent(getActivity(), SharedFactory.getClassProvider().getScannerActivity());
        if (!scanner.fromCloud()) {
            LocalScanner ls = (LocalScanner)scanner;
            i.putExtra("INSTRUMENT_CODE", ls.instrument().code());
            i.putExtra("SCANNER_NAME", ls.scannerContent().name());
        }
        else {
            CloudScanner cs = (CloudScanner)scanner;
            i.putExtra("BLOB", cs.blob());
            i.putExtra("SCANNER_NAME", cs.name());
        }
        getActivity().startActivityForResult(i, ActivityRequestCodes.REDIRECT_TO_TARGET_ACTIVITY);
    }

    public void onCreateScanner() {
        List<ScannerInstrument> instruments = AScannersManager.instance().scannerInstruments();

        // Nothing happens until the manager has an instruments list.
        if (instruments != null) {
            Intent intent = new Intent(getActivity(),
                    SharedFactory.getClassProvider().getSelectInstrumentActivity());
            getActivity().startActivityForResult(intent, ActivityRequestCodes.CREATE_NEW_SCANNER_REQUEST);
        }
    }

    public void onRemoveScanner(int index) {
        m_rowToRemove = index;
        m_provider.showDialog(24);
    }

    public void onScannerRemoveConfirmed() {
        // Checks the index against the rows currently displayed, since the list may have been
        // rebuilt while the dialog was open.
        if (m_rowToRemove > -1 && m_adapter.getRowsForDisplay().size() > m_rowToRemove) {
            ScannerRow sr = (ScannerRow)m_adapter.getRowsForDisplay().gett(m_rowToRemove);
            // Only local scanner entries are removed; cloud scanners, headers and status rows are
            // skipped silently.
            if (!sr.auxiliary() && !sr.scanner().fromCloud()) {
                logic().removeScanner((LocalScanner)sr.scanner());
                mgr().save();
            }
        }
        // Reset in every case, so a later confirmation cannot reuse a stale index.
        m_rowToRemove = -1;
    }

    public ScannersListAdapter  adapter     (                                                   ) {
        return m_adapter;
    }
    public ListView             listView    (                                                   ) {
        return m_listView;
    }

    /**
     * Adapter for the scanner list, with a single ScannerColumn whose text comes from
     * ScannerRow.text().
     */
    public static class ScannersListAdapter extends BaseTableModelAdapter {

        @Override
        public BaseTableModel createTableModel(BaseTableModelAdapter adapter) {
            // Factory through which the base adapter obtains a new ScannersListTableModel.
            return  new ScannersListTableModel(adapter);
        }
        public ScannersListTableModel scannersModel() {
            return (ScannersListTableModel)tableModel();
        }

        public ScannersListAdapter(IBaseFragment f, ScannersListTableModel model) {
            // Rows inflate R.layout.scanner_row, and the column header is the localized scanner
            // name.
            super(f, model, R.layout.scanner_row, new ScannerColumn(CL.get(CL.SCANNER_NAME), new IColumnTextExtractor() {
                @Override
                public String getText(BaseTableRow row) {
                    return ((ScannerRow) row).text();
                }
            }));
        }




    }

}
