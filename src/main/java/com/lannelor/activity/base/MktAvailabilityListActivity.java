/*
 * List activity that collects market-data availability prompts and shows them in one managed
 * dialog (id 6), which survives configuration changes. Each request is added to a parcelable
 * storage object, saved and restored through the Bundle, and either opens the dialog or updates
 * the one already showing. The user's answer is stored for every accumulated item, and then the
 * storage, the cached dialog and the managed dialog are cleared before subclasses refresh their
 * data via notifyDataSetChanged.
 */
package com.lannelor.activity.base;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.IMarketDataAvailabilityDialogCallback;
import com.lannelor.shared.activity.base.MarketDataAvailabilityStorage;
import com.lannelor.ui.table.TableListActivity;

import scanner.CodeText;

public abstract class MktAvailabilityListActivity<T extends BaseSubscription> extends TableListActivity<T, IBaseFragment>
        implements IMarketDataAvailabilityDialogCallback
{
    private MarketDataAvailabilityStorage m_dataAvailabilityStorage;
    private AlertDialog m_mktDataDialog;


    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the storage under the same key that onSaveInstanceStateGuarded writes, so
            // prompts already queued before a rotation are kept.
            m_dataAvailabilityStorage = savedInstanceState.getParcelable("com.lannelor.form.quotes.mktDataAvailability");
        } else {
            m_dataAvailabilityStorage = new MarketDataAvailabilityStorage();
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        outState.putParcelable("com.lannelor.form.quotes.mktDataAvailability", m_dataAvailabilityStorage);
    }

    @Override
    public IBaseFragment createFragment() {
        return null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == 6) {
            AlertDialog mktDataDialog = MarketDataAvailabilityStorage.createMarkedDataPromptDialog(this, this);
            // Cached so later requests update this dialog's message instead of showing it again.
            m_mktDataDialog = mktDataDialog;
            dialog = mktDataDialog;
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    public void onShowMarketDataAvailabilityDialog(String name, CodeText codeText) {
        m_dataAvailabilityStorage.add(name, codeText);
        // A null cache means no prompt is open: the first request calls the deprecated managed
        // showDialog, and later ones only refresh the text with every queued name.
        if (m_mktDataDialog == null) {
            this.showDialog(6);
        } else {
            m_mktDataDialog.setMessage(m_dataAvailabilityStorage.getMessage());
        }

    }

    public void onDataAvailabilitySelected(boolean allow) {
        m_dataAvailabilityStorage.storeItems(allow);
        clearStorage();
    }

    public void clearStorage() {
        m_dataAvailabilityStorage.clear();
        m_mktDataDialog = null;
        // removeDialog drops the managed instance, so the next showDialog(6) builds a fresh dialog
        // through onCreateDialog rather than reusing the old one.
        removeDialog(6);

        notifyDataSetChanged();
    }

    public abstract void notifyDataSetChanged();

    public boolean supportsTheming() {
        return true;
    }

    public String getMdDialogMessage() {
        return m_dataAvailabilityStorage.getMessage().toString();
    }
}
