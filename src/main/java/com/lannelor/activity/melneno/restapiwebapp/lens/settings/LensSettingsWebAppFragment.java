/*
 * Chooses the settings subscription for the current lens: FinLensSettingsSubscription for the FIN
 * lens and ImpLensSettingsWebAppSubscription for every other lens.
 */
package com.lannelor.activity.melneno.restapiwebapp.lens.settings;

import android.os.Bundle;

import com.lannelor.activity.melneno.restapiwebapp.lens.fin.FinLensSettingsSubscription;
import com.lannelor.activity.melneno.restapiwebapp.lens.impact.ImpLensSettingsWebAppSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.Lens;
import com.lannelor.shared.web.RestWebAppDataHolder;

public class LensSettingsWebAppFragment extends BaseLensSettingsWebAppFragment<BaseLensSettingsWebAppSubscription> {

    public static LensSettingsWebAppFragment getInstance(Bundle bundle) {
        final LensSettingsWebAppFragment fragment = new LensSettingsWebAppFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public BaseLensSettingsWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, RestWebAppDataHolder initDataHolder) {

        // The check is against FIN alone. Any other lens, or a null lens from an unknown code
        // name, gets the impact subscription.
        Lens lens = getCurrentLens();
        if (lens == Lens.FIN)
            return new FinLensSettingsSubscription(key, initDataHolder);
        else
            return new ImpLensSettingsWebAppSubscription(key, initDataHolder);

    }

    @Override
    public String loggerName() {
        return "LensSettingsWebAppFragment";
    }
}
