/*
 * Hosts IAPortfolioFragment in a themed, non-root web-app activity that has its own title layout.
 * The fragment gets the activity's intent extras as its arguments.
 */
package com.lannelor.impact.explore.iaportfolio

import android.os.Bundle
import android.widget.ImageView
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppActivity
import com.lannelor.handydsa.R

class IAPortfolioActivity : RestWebAppActivity<IAPortfolioFragment>() {

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // The close button comes from the layout given by customTitleLayoutId. If the toolbar or
        // the button is missing, no listener is attached.
        getTwsToolbar()?.findViewById<ImageView>(R.id.ia_close_button)?.setOnClickListener {
            finish()
        }
    }

    override fun isNavigationRoot() = false

    override fun supportsTheming() = true

    override fun enableImpactTradeLaunchpad() = false

    override fun createFragment(): IAPortfolioFragment {
        return IAPortfolioFragment().apply {
            arguments = intent.extras
        }
    }

    override fun customTitleLayoutId() = R.layout.impact_window_title_ia_portfolio
}
