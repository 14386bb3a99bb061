/*
 * Wraps Oe2AccountSpinnerHolder with display rules that decide whether the account selector is
 * shown and listened to. The chooser options it passes in always change the account on the server
 * and the selected account, with privacy mode set by the caller.
 */
package com.lannelor.shared.account.oe2

import android.view.View

import androidx.fragment.app.FragmentActivity

import com.lannelor.shared.web.BaseDisplayRule

class DisplayRulesAccountSpinnerHolder(
    activity: FragmentActivity,
    container: View,
    @JvmField val m_displayRules: List<BaseDisplayRule>?,
    disablePrivacy: Boolean
) : Oe2AccountSpinnerHolder(
    activity,
    container,
    Oe2AccountBottomSheetDialogFragment.DataHolder()
        .disablePrivacyMode(disablePrivacy)
        .changeAccountOnServer(true)
        .changeSelectedAccount(true),
    null
) {

    /**
     * Runs after the superclass constructor. Account listening starts only when the rules allow
     * the selector, but labels are updated either way.
     */
    init {
        if (BaseDisplayRule.canShowAccountSelector(m_displayRules)) {
            startListenAccount()
        }
        updateAccountLabels()
    }

    override fun init() {}

    override fun isContainerVisible(): Boolean = BaseDisplayRule.canShowAccountSelector(m_displayRules) && super.isContainerVisible()
}
