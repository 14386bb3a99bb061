/*
 * Defines a three-step quick tour built on the base tooltip window, covering the bottom
 * navigation, the trade launchpad FAB and the nav icon. Each step's positive button calls
 * nextIntro and its negative button calls dismiss. Only the last step highlights its target and is
 * marked lastIntro.
 */
package com.lannelor.shared.ui

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View

import com.lannelor.shared.R
import com.lannelor.shared.i18n.L

class ImpactQuickTourWindow(
        activity: Activity,
        contentView: View
) : ImpactBaseTooltipWindow(activity, contentView) {
    /**
     * Id 0 is what onSaveInstanceState stores and what the companion isShowing compares against.
     */
    override val m_id: Int = 0
    /**
     * These bound references are declared before m_intros because property initializers run in
     * declaration order, and m_intros captures them.
     */
    private val m_dismissAction = this::dismiss
    private val m_nextAction = this::nextIntro
    private val m_intros = listOf(
                ImpactIntroData(
                        R.id.bottomNavigation,
                        L.getString(R.string.IMPACT_QUICK_TOUR_NAVIGATION_DESCRIPTION),
                        L.getString(R.string.WELCOME_POPUP_SKIP),
                        L.getString(R.string.NEXT),
                        Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                        false,
                        m_nextAction, m_dismissAction,
                        "Bottom Navigation"
                ),
                ImpactIntroData(
                        R.id.tradeLaunchpadFAB,
                        L.getString(R.string.IMPACT_QUICK_TOUR_FAB_DESCRIPTION),
                        L.getString(R.string.WELCOME_POPUP_SKIP),
                        L.getString(R.string.NEXT),
                        Gravity.BOTTOM or Gravity.RIGHT,
                        false,
                        m_nextAction, m_dismissAction,
                        "Trade Launchpad Fab"
                ),
                ImpactIntroData(
                        R.id.nav_icon,
                        L.getString(R.string.IMPACT_QUICK_TOUR_ACCOUNT_DESCRIPTION),
                        L.getString(R.string.WELCOME_POPUP_SKIP),
                        L.getString(R.string.IMPACT_QUICK_TOUR_GET_STARTED),
                        Gravity.TOP,
                        true,
                        m_nextAction, m_dismissAction,
                        "Account icon", true))

    /**
     * The base class indexes this fixed list with m_currentIntro.
     */
    override fun intros(): List<ImpactIntroData> = m_intros

    companion object {
        @JvmStatic
        fun isShowing(savedInstanceState: Bundle): Boolean {
            // Passes the same value as m_id, so only state saved by this tour reports true.
            return ImpactBaseTooltipWindow.isShowing(savedInstanceState, 0)
        }
    }
}
