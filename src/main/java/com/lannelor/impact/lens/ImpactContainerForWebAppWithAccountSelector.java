/*
 * Base container that hosts a child web app fragment and drives account spinners on every toolbar
 * of the activity according to the page's display rules. Holders are rebuilt on each resume and
 * stopped on destroy. Because changeAccountInApp is fixed to true, the account listener is added
 * on each resume and removed in onDestroy. showOrHideAccountSelector acts on whichever holders the
 * last resume created.
 */
package com.lannelor.impact.lens;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseFragmentActivity;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import com.lannelor.shared.account.oe2.DisplayRulesAccountSpinnerHolder;
import com.lannelor.shared.account.oe2.Oe2AccountSpinnerHolder;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.web.BaseDisplayRule;

import control.Control;

import java.util.ArrayList;
import java.util.List;

public abstract class ImpactContainerForWebAppWithAccountSelector<ChildFragmentType extends RestWebAppFragment> extends BaseContainerForWebAppWithAccountSelector<ChildFragmentType> {

    /**
     * One holder per toolbar, created on resume. Old entries are stopped and cleared before each
     * rebuild and on destroy.
     */
    private final List<Oe2AccountSpinnerHolder> m_accountSpinnerHolderList = new ArrayList<>();

    @Override
    public final boolean changeAccountInApp() {
        return true;
    }

    @Override
    public BaseFragmentActivity.ToolbarBehavior toolbarBehavior() {
        // A transparent-header rule switches the toolbar to ALPHA; otherwise the parent's choice
        // stands.
        if (BaseDisplayRule.transparentHeader(displayRules())) {
            return BaseFragmentActivity.ToolbarBehavior.ALPHA;
        } else {
            return super.toolbarBehavior();
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // The list is cleared before new holders are added for the current toolbars. Previous
        // holders stop listening before they are dropped.
        for (Oe2AccountSpinnerHolder spinnerHolder : m_accountSpinnerHolderList) {
            spinnerHolder.stopListenAccount();
        }
        m_accountSpinnerHolderList.clear();
        final BaseActivity baseActivity = getBaseActivity();
        for (TwsToolbar actionbar : (List<TwsToolbar>) baseActivity.getTwsToolbars()) {
            // displayRules is passed as a raw list, so each holder sees the same rules that
            // toolbarBehavior checks. The last argument is the negation of
            // accountChooserRespectPrivacyMode.
            m_accountSpinnerHolderList.add(new DisplayRulesAccountSpinnerHolder(baseActivity, actionbar, (List) displayRules(), !accountChooserRespectPrivacyMode()));
        }
        if (changeAccountInApp()) {
            // The listener is added on every resume but removed only in onDestroy, so it stays
            // attached through pause.
            Control.instance().addAccountListener(accountListener());
        }
    }

    @Override
    public void showOrHideAccountSelector(final boolean show) {
        for (Oe2AccountSpinnerHolder spinnerHolder : m_accountSpinnerHolderList) {
            // forceHide takes the inverse of show, then each holder recomputes its container
            // visibility. Before the first resume the list is empty and nothing changes.
            spinnerHolder.forceHide(!show);
            spinnerHolder.updateAccountSelectorContainerVisibility();
        }
    }

    @Override
    public void onDestroy() {
        // The listener is removed before the parent's onDestroy runs; the holders are stopped
        // after it.
        if (changeAccountInApp()) {
            Control.instance().removeAccountListener(accountListener());
        }
        super.onDestroy();
        for (Oe2AccountSpinnerHolder spinnerHolder : m_accountSpinnerHolderList) {
            spinnerHolder.stopListenAccount();
        }
        m_accountSpinnerHolderList.clear();
    }
}
