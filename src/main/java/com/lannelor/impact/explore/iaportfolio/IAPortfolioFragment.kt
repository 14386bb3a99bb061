/*
 * Sets up the portfolio web app as a REST API web app with JSI. Back presses move through the web
 * history, and menu clicks go through the same back handling.
 */
package com.lannelor.impact.explore.iaportfolio

import android.view.View
import com.lannelor.activity.base.BackPressAction
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder
import melneno.WebAppType

class IAPortfolioFragment: RestWebAppFragment<IAPortfolioSubscription>() {
    override fun webappType() = WebAppType.RestApi_JSI

    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        holder: RestWebAppDataHolder?
    ) = IAPortfolioSubscription(key, holder)

    override fun backPressActionForLoadedWebApp() = BackPressAction.HISTORY_BACK

    /**
     * A back press is tried first. This returns null when onBackPressed reports that it handled
     * the press, and true otherwise.
     */
    override fun onNavMenuClick(view: View?)  = if (onBackPressed()) null else true

    override fun loggerName() = "IAPortfolioFragment"
}
