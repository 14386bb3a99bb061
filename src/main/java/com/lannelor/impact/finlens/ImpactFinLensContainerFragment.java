/*
 * Supplies the Fin lens container's child web app fragment, building it from this fragment's own
 * arguments so whatever the hosting activity passed on reaches the child.
 */
package com.lannelor.impact.finlens;

import androidx.annotation.NonNull;

import com.lannelor.activity.melneno.restapiwebapp.lens.fin.FinLensWebAppFragment;
import com.lannelor.impact.lens.ImpactContainerForWebAppWithAccountSelector;

public class ImpactFinLensContainerFragment extends ImpactContainerForWebAppWithAccountSelector<FinLensWebAppFragment> {
    @Override
    public @NonNull FinLensWebAppFragment createChildWebAppFragment() {
        return FinLensWebAppFragment.getFinLensFragmentInstance(getArguments());
    }
}
