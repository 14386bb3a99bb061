/*
 * Account-selector container whose child web-app fragment is the IMP dashboard instance, built
 * from this container's own arguments.
 */
package com.lannelor.impact.lens.imp

import com.lannelor.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment
import com.lannelor.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppSubscription
import com.lannelor.impact.lens.ImpactContainerForWebAppWithAccountSelector

open class ImpactImpLensContainerFragment :
    ImpactContainerForWebAppWithAccountSelector<ImpLensWebAppFragment<ImpLensWebAppSubscription>>() {

    override fun createChildWebAppFragment(): ImpLensWebAppFragment<ImpLensWebAppSubscription> {
        // arguments may be null; it is passed to the factory unchanged.
        return ImpLensWebAppFragment.getImpDashFragmentInstance(arguments)
    }
}
