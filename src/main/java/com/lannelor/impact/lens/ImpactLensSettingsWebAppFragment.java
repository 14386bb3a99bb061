/*
 * Settings fragment for a lens page that reacts to account changes and picks its subscription by
 * lens. The account listener is added to Control on resume and removed on destroy, and it calls
 * accountSelected only when the allocation id differs from the last one seen.
 * newSubscriptionInstance chooses the Fin settings subscription for the FIN lens and the Imp one
 * for every other lens.
 */
package com.lannelor.impact.lens;

import account.Account;
import account.IAccountListener;

import android.os.Bundle;

import com.lannelor.activity.melneno.restapiwebapp.lens.fin.FinLensSettingsSubscription;
import com.lannelor.activity.melneno.restapiwebapp.lens.settings.BaseLensSettingsWebAppFragment;
import com.lannelor.activity.melneno.restapiwebapp.lens.settings.BaseLensSettingsWebAppSubscription;
import com.lannelor.impact.lens.imp.ImpactImpLensSettingsWebAppSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.Lens;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import control.Control;

public class ImpactLensSettingsWebAppFragment extends BaseLensSettingsWebAppFragment<BaseLensSettingsWebAppSubscription> {

    /**
     * Allocation id of the last account passed to accountSelected; null until the first real
     * account arrives.
     */
    protected String m_currentAccountAllocationId;
    private final IAccountListener m_accountListener = account -> {
        // Null or hint accounts are ignored and leave the stored id unchanged.
        if (!Account.isNullOrHint(account)) {
            // Repeated notifications for the same allocation id do nothing. For example, ids A, A,
            // B call accountSelected for A and then B only.
            if (!BaseUtils.equals(m_currentAccountAllocationId, account.allocationId())) {
                m_currentAccountAllocationId = account.allocationId();
                accountSelected(account);
            }
        }
    };

    public static ImpactLensSettingsWebAppFragment getInstance(Bundle extras) {
        ImpactLensSettingsWebAppFragment fragment = new ImpactLensSettingsWebAppFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        if (supportsAccountChange()) {
            // The same m_accountListener instance is added on each resume and removed once in
            // onDestroy.
            Control.instance().addAccountListener(m_accountListener);
        }
    }

    @Override
    public void onDestroy() {
        if (supportsAccountChange()) {
            final Control control = Control.instance();
            control.removeAccountListener(m_accountListener);
        }
        super.onDestroy();
    }

    @Override
    public String loggerName() {
        return "ImpactLensSettingsWebAppFragment";
    }

    @Override
    public BaseLensSettingsWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, RestWebAppDataHolder data) {
        // Identity comparison with Lens.FIN; any other lens, including null, gets the Imp
        // subscription.
        if (getCurrentLens() == Lens.FIN) {
            return new FinLensSettingsSubscription(key, data);
        }
        return new ImpactImpLensSettingsWebAppSubscription(key, data);
    }

    @Override
    public final boolean supportsAccountChange() {
        return true;
    }
}
