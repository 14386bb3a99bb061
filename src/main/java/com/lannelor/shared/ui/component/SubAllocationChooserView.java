/*
 * Shows the sub-allocations of the currently selected account and hides itself when the list is
 * empty. updateAdapterSelection keeps a selection that is still in the list. Otherwise it tries
 * Control's sub allocation and then the first item. It then steps down to the first sub account or
 * sub model before calling changeAllocation. onPause clears the logic's selection and onResume
 * rebuilds the adapter, so each resume picks a selection again.
 */
package com.lannelor.shared.ui.component;

import account.Account;
import account.AllocationDataHolder;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.lannelor.shared.account.ExpandableAllocationDialog;
import com.lannelor.shared.account.ExpandableAllocationDisplayMode;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.List;

import utils.S;

public class SubAllocationChooserView extends AccountChoicerView
{
    public SubAllocationChooserView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public SubAllocationChooserView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public SubAllocationChooserView(Context context)
    {
        super(context);
        init(context, null);
    }

    @Override
    public AccountChooserViewLogic createAccountChooserLogic(Context context, View rootView)
    {
        return new SubAloccChooserViewLogic(context, rootView);
    }

    @Override
    public void updateAdapter()
    {
        super.updateAdapter();
        // The view is gone, not just invisible, when there are no sub-allocations.
        BaseUIUtil.visibleOrGone(this, adapter().getCount() > 0);
    }

    @Override
    public void updateAdapterSelection()
    {
        AccountAdapter adapter = adapter();
        Account selection = selectedAccount();
        // A fallback is searched only when there is no selection or the current one is not in the
        // adapter's list.
        if ((adapter != null) && ((selection == null) || (adapter.getPosition(selection) < 0)))
        {
            selection = Control.instance().subAllocation();
            if ((selection == null) || (adapter.getPosition(selection) < 0))
            {
                // With an empty list, the candidate (possibly null or not in the list) is only
                // stored via selectedAccount and no allocation change happens.
                if (adapter.getCount() > 0)
                {
                    Account outsideSelection = selection;
                    selection = adapter.getItem(0);
                    S.log(String.format("SubAllocationChooserView.updateAdapterSelection: %s is outside of %s, selecting %s", outsideSelection, adapter.accounts(), selection), true);
                } else
                {
                    chooserLogic().selectedAccount(selection);
                }
            }
        }
        // changeAllocation is reached only for a selection that is present in the adapter.
        if ((selection != null) && (adapter != null) && (adapter.getPosition(selection) >= 0))
        {
            Account adjustedSelection;
            // Sub accounts take priority over sub models, and only one level is descended, always
            // to the first child.
            if (selection.hasSubAccounts()) {
                adjustedSelection = (Account) selection.subAccounts().get(0);
            } else if (selection.hasSubModels()) {
                adjustedSelection = (Account) selection.subModels().get(0);
            } else {
                adjustedSelection = selection;
            }
            if (!BaseUtils.equals(selection, adjustedSelection))
            {
                S.log(String.format("SubAllocationChooserView.updateAdapterSelection: default account %s has children, selecting first child %s", selection, adjustedSelection), true);
            }
            chooserLogic().changeAllocation(adjustedSelection);
        }
    }

    @Override
    public void onPause()
    {
        // Clearing the selection means the next updateAdapterSelection goes through the fallback
        // path.
        chooserLogic().selectedAccount(null);
    }

    @Override
    public void onResume()
    {
        updateAdapter();
    }

    public static class SubAloccChooserViewLogic extends AccountChooserViewLogic
    {
        public SubAloccChooserViewLogic(Context context, View rootView)
        {
            super(rootView);
        }

        /**
         * The list is rebuilt on every call, and showAllocationDialog calls it once just to check
         * it.
         */
        @Override
        public List accounts()
        {
            return AllocationDataHolder.generateSubAllocationListForSelectedAccount();
        }

        @Override
        public void showAllocationDialog()
        {
            // When S.isNull holds for the account list, the dialog is skipped and an error is
            // logged.
            if (!S.isNull(accounts()))
                super.showAllocationDialog();
            else
                S.err("SubAllocationChooserView.showAllocationDialog: skipped due empty list");
        }

        @Override
        public Bundle createAllocationDialogBundle()
        {
            // The dialog opens in the secondary sub-account mode with CHANGE_ACCOUNT set to false.
            Bundle bundle = super.createAllocationDialogBundle();
            bundle.putString("expandable_allocation_display_mode",
                    ExpandableAllocationDisplayMode.SECONDARY_CHOOSER_WITH_SUB_ACCOUNTS.name());
            bundle.putBoolean(ExpandableAllocationDialog.CHANGE_ACCOUNT, false);
            return bundle;
        }


    }
}
