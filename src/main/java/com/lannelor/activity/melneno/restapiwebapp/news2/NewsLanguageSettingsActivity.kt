/*
 * Hosts NewsLanguageSettingsFragment inside a RestWebAppActivity and passes the launching intent's
 * extras on as fragment arguments. The title layout depends on the build type, and the trade
 * launchpad is turned off.
 */
package com.lannelor.activity.melneno.restapiwebapp.news2

import android.content.Context
import android.content.Intent

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppActivity
import com.lannelor.handydsa.R

import control.AllowedFeatures

class NewsLanguageSettingsActivity : RestWebAppActivity<NewsLanguageSettingsFragment>() {

    override fun enableImpactTradeLaunchpad() = false

    override fun customTitleLayoutId() =
            if (AllowedFeatures.impactBuild())
                R.layout.window_title_nofyi_back
            else
                R.layout.window_title_nofeedback_back

    override fun createFragment() =
            NewsLanguageSettingsFragment().apply { arguments = intent.extras }

    companion object {
        @JvmStatic
        fun getStartIntent(context: Context) =
                Intent(context, NewsLanguageSettingsActivity::class.java)
    }
}
