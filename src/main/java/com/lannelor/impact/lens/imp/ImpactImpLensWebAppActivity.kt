/*
 * Activity that hosts ImpactImpLensContainerFragment under a custom dashboard title layout. The
 * launching intent's extras become the container's arguments, which the container forwards to its
 * child web app.
 */
package com.lannelor.impact.lens.imp

import android.content.Context
import android.content.Intent
import com.lannelor.handydsa.R
import com.lannelor.impact.lens.ImpactContainerForWebAppWithAccountSelector
import com.lannelor.impact.melneno.ImpactBaseWebAccountSelectorAwareActivity

open class ImpactImpLensWebAppActivity<Frag : ImpactContainerForWebAppWithAccountSelector<*>> :
    ImpactBaseWebAccountSelectorAwareActivity<Frag>() {

    override fun customTitleLayoutId(): Int {
        return R.layout.impact_window_title_impact_dashboard
    }

    override fun createFragment(): Frag {
        // The cast to Frag is unchecked and holds only when Frag is ImpactImpLensContainerFragment
        // or a supertype of it.
        @Suppress("UNCHECKED_CAST")
        return ImpactImpLensContainerFragment().also { it.arguments = intent.extras } as Frag
    }

    companion object {
        /**
         * This intent carries no extras, so intent.extras, and thus the container's arguments,
         * will be null.
         */
        fun getStartIntent(context: Context): Intent {
            return Intent(context, ImpactImpLensWebAppActivity::class.java)
        }
    }
}
