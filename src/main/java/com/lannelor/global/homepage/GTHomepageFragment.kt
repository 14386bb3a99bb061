/*
 * Supplies the home screen's title layout and title text, choosing branded or root variants from
 * account setup and white-label flags and otherwise keeping the inherited homepage behaviour.
 */
package com.lannelor.global.homepage

import com.lannelor.handydsa.R
import com.lannelor.impact.homepage.BaseImpactHomepageFragment
import com.lannelor.shared.i18n.L

import control.AllowedFeatures
import control.Control

class GTHomepageFragment : BaseImpactHomepageFragment() {

    override fun loggerName(): String = "GTHomepageFragment"

    override fun getTitleView(): Int {
        // Setups that are not single-account always use the root title; otherwise the first
        // matching flag wins, so useHsbcUi outranks both white-label checks.
        return if (Control.instance().allocatDataHolder().singleAccountSetup()) {
            when {
                AllowedFeatures.useHsbcUi() -> R.layout.hsbc_home_screen_title
                Control.whiteLabeledEx() -> R.layout.global_trader_wl_home_screen_title
                !Control.whiteLabeled() -> super.getTitleView()
                else -> R.layout.root_screen_title
            }
        } else {
            R.layout.root_screen_title
        }
    }

    override fun getTitle(): String {
        return if (Control.whiteLabeled() && !Control.whiteLabeledEx()) {
            L.getString(R.string.HOMEPAGE)
        } else {
            super.getTitle()
        }
    }
}
