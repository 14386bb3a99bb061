/*
 * Adds an account chooser panel above a child web fragment and keeps the selected account in sync.
 * The adapter is built after the view is created; each resume selects an initial account and
 * registers accountListener on the chooser or, when changeAccountInApp is true, on Control, and
 * each pause removes it. The mask from accountChooserAllocations decides the initial and supported
 * accounts.
 */
package com.lannelor.activity.melneno.restapiwebapp.common;

import account.Account;
import account.AllocationDataHolder;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lannelor.activity.melneno.WebDrivenFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.component.AccountChoicerView;
import com.lannelor.shared.ui.component.AccountChooserAdapter;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.List;

/**
 * Container for a web app fragment with an account chooser panel.
 */
public abstract class ContainerForWebAppWithAccountSelector<ChildFragmentType extends WebDrivenFragment>
        extends BaseContainerForWebAppWithAccountSelector<ChildFragmentType>
{
    /**
     * Set in setupAccountChooser and cleared in onDestroyViewGuarded; every user copies it to a
     * local and skips work when it is null.
     */
    private AccountChooserAdapter m_accountChooserAdapter;

    /**
     * Controls the visibility of the watermark text inside the chooser content.
     */
    public boolean showWaterMark()
    {
        return BaseUtils.isNotNull(Control.instance().waterMark());
    }

    @Override
    public void postOnViewCreatedGuarded(View view, Bundle savedInstanceState)
    {
        super.postOnViewCreatedGuarded(view, savedInstanceState);

        if (accountChooserEnabled()) {
            setupAccountChooser(view);
        }
    }

    private void setupAccountChooser(View container)
    {
        FrameLayout panel = container.findViewById(R.id.acc_chooser_panel);
        AccountChooserAdapter adapter =
                AccountChooserAdapter.createGeneralAccountChooserAdapter(container.getContext());
        AccountChoicerView chooser = adapter.accountChooser();
        // A missing chooser only logs an error; the content is still attached, so the panel and
        // watermark still show.
        if (chooser != null) {
            chooser.showAllocations(accountChooserAllocations());
            chooser.respectPrivacyMode(accountChooserRespectPrivacyMode());
        }
        else {
            logger().err(".setupAccountChooser can't setup choicer view. View not found");
        }
        ViewGroup.LayoutParams params
                = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                             ViewGroup.LayoutParams.WRAP_CONTENT);
        panel.addView(adapter.content(), params);

        BaseUIUtil.visibleOrGone(
                BaseUIUtil.findTextView(adapter.content(), R.id.watermark_text),
                showWaterMark());

        m_accountChooserAdapter  = adapter;
    }

    /**
     * Runs on each resume; onPauseGuarded undoes these registrations, so the two must change
     * together.
     */
    private void initAccountChooser()
    {
        boolean changeGlobal = changeAccountInApp();
        Account initial = initialAccountValue();

        AccountChooserAdapter acc = m_accountChooserAdapter;
        if (acc != null) {
            AccountChoicerView chooser = acc.accountChooser();
            if (chooser != null) {
                chooser.changeAccount(changeGlobal);
                chooser.selectedAccount(initial);
                acc.onResume();
                // The listener goes to the chooser for a local change and to Control for a global
                // one, the latter even when there is no adapter.
                if (!changeGlobal) {
                    chooser.addAccounListener(accountListener());
                }
            }
            else {
                logger().err(".initAccountChooser can't setup choicer view. View not found");
            }
        }
        if (changeGlobal) {
            Control.instance().addAccountListener(accountListener());
        }
    }

    /**
     * Hides the chooser contents and the separator together but keeps the watermark visible.
     */
    @Override
    public void showOrHideAccountSelector(boolean show)
    {
        View view = getView();
        AccountChooserAdapter acc = m_accountChooserAdapter;
        if ((view != null) && (acc != null)) {
            View otherPartOfPanel = view.findViewById(R.id.acc_chooser_separator);
            acc.showOrHideContentsExceptForWaterMark(show);
            BaseUIUtil.visibleOrGone(otherPartOfPanel, show);
        }
        else {
            logger().err(".showOrHideAccountSelector can't show/hide account selector");
        }
    }

    /**
     * Falls back by mask when the base choice is null or not acceptable. With the default 130
     * (0x80 plus 2) the 0x80 test wins, giving Account.SELECT; with just 2, the first account
     * listed for 2 is used, and an empty list returns the base choice.
     */
    @Override
    public Account initialAccountValue()
    {
        Account selector = super.initialAccountValue();
        if ((selector != null) && accountAcceptable(selector)) {
            return selector;
        }

        long mask = accountChooserAllocations();
        if ((mask & 0x80L) > 0L) {
            return Account.SELECT;
        }
        else if ((mask & 2L) > 0L) {
            List<Account> list = AllocationDataHolder.generateAccountList(2L);
            Account first = !list.isEmpty() ? list.get(0) : null;
            if (first != null) {
                return first;
            }
        }
        return selector;
    }

    public boolean accountAcceptable(Account selector)
    {
        return selector.isAccount();
    }

    /**
     * Keeps the account if the mask's list contains it, else the initial account, and only if that
     * is null the base answer.
     */
    @Override
    public Account supportedAllocation(Account account)
    {
        List<Account> list = AllocationDataHolder.generateAccountList(accountChooserAllocations());
        Account initial = initialAccountValue();
        return list.contains(account) ?
                account : (initial != null) ?
                          initial : super.supportedAllocation(account);
    }

    @Override
    public void onAccountUpdated(Account a)
    {
        // The adapter is read inside the posted task, so a view destroyed meanwhile is skipped;
        // only a different account is selected and followed by an adapter refresh.
        runOnUiThread(() -> {
            AccountChooserAdapter acc = m_accountChooserAdapter;
            if (acc == null) {
                return;
            }

            AccountChoicerView chooser = acc.accountChooser();
            if ((chooser != null) && (!a.equals(chooser.selectedAccount()))) {
                chooser.selectedAccount(a);
                acc.onResume();
            }
        });
    }

    /**
     * Default mask 130 sets bits 0x80 and 2; subclasses override it to change the allocations
     * shown and the fallback account.
     */
    public long accountChooserAllocations()
    {
        return 130L;
    }

    public boolean accountChooserEnabled()
    {
        return true;
    }

    @Override
    public void onResumeGuarded()
    {
        super.onResumeGuarded();

        // The chooser is initialised only once a child fragment exists.
        if (m_childFragment != null) {
            initAccountChooser();
        }
    }

    @Override
    public void onPauseGuarded()
    {
        AccountChooserAdapter acc = m_accountChooserAdapter;
        if (acc != null) {
            acc.onPause();

            // The chooser listener is removed under the same conditions that let it be added.
            if (accountChooserEnabled() && !changeAccountInApp()) {
                AccountChoicerView chooser = acc.accountChooser();
                if (chooser != null) {
                    chooser.removeAccounListener(accountListener());
                }
            }
        }
        if (changeAccountInApp()) {
            Control.instance().removeAccountListener(accountListener());
        }
        super.onPauseGuarded();
    }

    @Override
    public void onDestroyViewGuarded()
    {
        // Later callbacks see a null adapter and do nothing until the view is recreated.
        m_accountChooserAdapter = null;
        super.onDestroyViewGuarded();
    }
}
