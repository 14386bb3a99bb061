/*
 * Supplies this container's child web-app fragment, an ImpactListWebAppFragment, and passes it
 * this container's own argument bundle so the child sees the same launch extras.
 */
package com.lannelor.impact.list;

import com.lannelor.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment;
import com.lannelor.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppSubscription;
import com.lannelor.impact.lens.imp.ImpactImpLensContainerFragment;

public final class ImpactListWebAppContainerFragment extends ImpactImpLensContainerFragment {

    @Override
    public ImpLensWebAppFragment<ImpLensWebAppSubscription> createChildWebAppFragment() {
        ImpactListWebAppFragment child = new ImpactListWebAppFragment();
        child.setArguments(getArguments());
        return child;
    }
}
