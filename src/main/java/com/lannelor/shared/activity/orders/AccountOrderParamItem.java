/*
 * Drives the account picker of an order or alert form as a spinner item whose visible text is the
 * account name. update resolves incoming order or alert data to an Account. It looks first in the
 * spinner's own list, then through AllocationDataHolder. Every setValue is mirrored into the
 * AccountChoicerView editor, which keeps the chooser widget and the item in step. The static
 * factory builds a general chooser for the alert editing screen.
 */
package com.lannelor.shared.activity.orders;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationDetailsHolder;

import alerts.AlertInfo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.shared.R;
import com.lannelor.shared.ui.component.AccountChoicerAdapterHelper;
import com.lannelor.shared.ui.component.AccountChoicerView;
import com.lannelor.shared.ui.component.AccountChooserAdapter;

import java.util.ArrayList;
import java.util.List;

import orders.AbstractOrderData;

public class AccountOrderParamItem extends OrderParamItemSpinner {

    /**
     * setLabel uses this adapter to switch between a plain account label and the chooser.
     */
    public final AccountChooserAdapter m_accountAdapter;

    public AccountOrderParamItem(Activity ctx, ArrayList accounts,
                                 View view, int spinnerRes, int textViewRes,
                                 OrderChangeCallback orderChangeCallback,
                                 AccountChooserAdapter accountsAdapter) {
        super(ctx, accounts, view, spinnerRes, textViewRes, orderChangeCallback);
        m_accountAdapter = accountsAdapter;
    }

    @Override
    public OrderParamAdapter createSpinnerAdapter(Activity context, List data) {
        OrderParamAdapter adapter = new OrderParamAdapter(context,
            R.layout.custom_combo_text, R.id.custom_combo_text, data) {

            // One helper per adapter; it repaints each standard drop-down row with the account's
            // details.
            public final AccountChoicerAdapterHelper m_accAdapterHelper = new AccountChoicerAdapterHelper(context);

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                m_accAdapterHelper.paintDropDownView(v, ((Account) getItem(position)));
                return v;
            }
        };
        adapter.setDropDownViewResource(R.layout.drop_down_with_extra_text_item);
        return adapter;
    }

    @Override
    public Account getObject(String visibleValue) {
        // Linear search by exact name: the first match wins, and no match returns null, which
        // update uses as its cue to look further.
        for (Account account : ((List<Account>) data())) {
            if (account.name().equals(visibleValue)) {
                return account;
            }
        }

        return null;

    }


    @Override
    public String getString(Object value) {
        return getString((Account)value);
    }

    public String getString(Account account) {
        return account.name();
    }

    @Override
    public void update(Object data) {
        // Only AbstractOrderData and AlertInfo carry an account; any other input, or a null
        // account, leaves the selection unchanged.
        Object object = data instanceof AbstractOrderData ? ((AbstractOrderData)data).getAccount() :
            data instanceof AlertInfo ? ((AlertInfo)data).account() :
                null;
        if (object instanceof Account) {
            setValue((Account)object);
        } else if (object != null) {
            String accountValue = object.toString();
            Account account = getObject(accountValue);
            // A name not in the spinner list falls back to
            // AllocationDataHolder.findAccountOrCreate by name, so the value set need not be one
            // of the spinner items.
            if (account == null) {
                account = AllocationDataHolder.findAccountOrCreate(accountValue, AllocationDetailsHolder.SearchBy.NAME);
            }

            setValue(account);
        }
    }

    @Override
    public void setValue(Object value) {
        setValue((Account)value);
    }

    public void setValue(Account value) {
        // The editor is cast to AccountChoicerView, so this item only works on a view whose editor
        // is that chooser; the chooser's adapter is refreshed after the selection changes.
        super.setValue(value);
        ((AccountChoicerView)editor()).selectedAccount(value);
        ((AccountChoicerView)editor()).updateAdapter();
    }


    @Override
    public void setLabel(boolean label) {
        super.setLabel(label);
        // In label mode the adapter shows the account as a label; otherwise the chooser's
        // visibility is recomputed.
        if (label) {
            m_accountAdapter.displayAccountLabel();
        } else {
            AccountChooserAdapter.applyVisibility(m_accountAdapter.accountChooser());
        }
    }

    public static AccountOrderParamItem createAccountOrderParamItemForEditAlertScreen(Activity activity,
                                                                                      ArrayList items,
                                                                                      ViewGroup accountContainer) {
        AccountChooserAdapter accountChooserAdapter =
                AccountChooserAdapter.createGeneralAccountChooserAdapter(activity);
        AccountChoicerView accountChoicerView = accountChooserAdapter.accountChooser();
        accountChoicerView.showAllocations(20L);
        accountChoicerView.changeAccount(false);
        accountChoicerView.respectPrivacyMode(false);
        accountChoicerView.updateAdapter();
        accountChooserAdapter.addIntoContainer(accountContainer);
        return new AccountOrderParamItem(activity, items, accountContainer, R.id.acc_spinner,
                R.id.acc_label, OrderChangeCallback.DUMMY_CALLBACK, accountChooserAdapter);
    }
}
