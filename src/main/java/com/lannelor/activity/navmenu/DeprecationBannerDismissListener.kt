/*
 * Runs after the deprecation banner's dismiss animation and refreshes the drawer menu and the
 * banner's row. It can then switch to the legacy menu and recreate the activity, and it can close
 * the drawer and open the changelog screen.
 */
package com.lannelor.activity.navmenu

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.changelog.ChangelogActivity
import com.lannelor.shared.persistent.Config
import com.lannelor.util.UIUtil
import control.AllowedFeatures

class DeprecationBannerDismissListener(
    private val adapter: NavMenuItemsAdapter,
    private val bannerItem: NavMenuItem,
    private val revertToLegacy: Boolean,
    private val openWhatsNewChangeLog: Boolean
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        adapter.m_navDrawer.refreshMenuItems()
        adapter.notifyItemChanged(adapter.getPosition(bannerItem))
        if (revertToLegacy) {
            UIUtil.switchToLegacyMenu(true)
            // Feedback needs the feature to be allowed, the flag to be not yet set, and the
            // activity to be a BaseActivity; the smart cast reaches orCreateFeedbackLogic.
            if (AllowedFeatures.allowFeedback() && !Config.INSTANCE.legacyNavMenuFeedbackShown() && adapter.m_activity is BaseActivity<*>)
            {
                // feedback form is shown only once after reverting to the legacy menu
                adapter.m_activity.orCreateFeedbackLogic.startFeedbackForm("RevertLegacyNav")
                Config.INSTANCE.legacyNavMenuFeedbackShown(true)
            }
            // Recreating the activity rebuilds the screen after the legacy-menu setting changes.
            adapter.m_activity.recreate()
        }
        if (openWhatsNewChangeLog) {
            adapter.m_navDrawer.closeDrawer()
            adapter.m_activity.startActivity(Intent(adapter.m_activity, ChangelogActivity::class.java))
        }
    }
}
