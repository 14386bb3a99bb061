/*
 * Opens a browser page for a chosen account through the SSO flow. openIA asks the allocation data
 * holder whether there is a single-account setup. If there is, it goes straight to openInvestPage
 * with the current account code. If not, it shows an account chooser bottom sheet, and a non-null
 * selection then calls openInvestPage. openInvestPage waits for SsoProdUserSelector to report a
 * production user, then copies the action, adds the target class and extras, and hands it to
 * AssoAuthenticator.openBrowser.
 */
package com.lannelor.activity.portfolio

import account.Account
import androidx.fragment.app.FragmentActivity
import com.lannelor.shared.account.ExpandableAllocationDisplayMode
import com.lannelor.shared.account.IExpandableAllocationDialogCallback
import com.lannelor.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.ssoserver.SsoProdUserSelector
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.TwsThemeUtils
import control.Control
import ssoserver.SsoAction
import utils.Optional

object IAOpener {

    /**
     * Opens IA page or opens account chooser, depending on the number of accounts
     */
    fun openIA(activity: FragmentActivity, ssoAction: SsoAction, classToStart: Class<*>?) {
        // With more than one account the chooser is shown through invokeInUiThreadIfNeeded, while
        // the single-account branch calls openInvestPage directly on the caller's thread.
        if (!Control.instance().allocatDataHolder().singleAccountSetup()) {
            BaseUIUtil.invokeInUiThreadIfNeeded({ openAccountChooser(activity, ssoAction, classToStart) })
        } else { // no need to show account chooser
            // account() can be null, so a null account code can reach openInvestPage and end up in
            // both account extras.
            openInvestPage(activity, ssoAction, Control.instance().account()?.accountCode(), classToStart)
        }
    }

    /**
     * Shows account chooser which triggers loading IA page for the selected account
     */
    fun openAccountChooser(activity: FragmentActivity, action: SsoAction, classToStart: Class<*>?) {
        // The current account is preselected and may be chosen again, and account management is
        // turned off in the chooser.
        Oe2AccountBottomSheetDialogFragment.showIfNeeded(activity.supportFragmentManager,
                Oe2AccountBottomSheetDialogFragment.DataHolder().selectedAccount(Optional.ofNullable(Control.instance().account())).allowSelectCurrent(true).allocationDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT).allowManageAccount(false),
                object : IExpandableAllocationDialogCallback {
                    override fun onAllocationSelected(account: Account?) {
                        // A null selection opens nothing.
                        if (account != null) {
                            openInvestPage(activity, action, account.accountCode(), classToStart)
                        }
                    }

                    // Closing the chooser without choosing does nothing.
                    override fun onDismissed() {
                        // stub
                    }

                    override fun allowedAllocationIds(): MutableList<Any> {
                        // Only the accountOrAllocId of each account the allocation data holder
                        // lists can be chosen.
                        return Control.instance().allocatDataHolder().accounts().map { el -> (el as Account).accountOrAllocId() }.toMutableList<Any>()
                    }
                })
    }

    fun openInvestPage(activity: FragmentActivity, action: SsoAction, account: String?, classToStart: Class<*>?) {
        object : SsoProdUserSelector(activity.supportFragmentManager) {
            override fun onProdUser() {
                // This runs only once the selector reports a production user; the local val
                // shadows the parameter, so the browser receives the copy with the target class
                // and extras attached.
                val action = action.copy().activityToStartClass(classToStart)
                        .extraParams(mapOf("accountId" to account,
                                "account" to account,
                                "theme" to TwsThemeUtils.themeToStream(activity)))
                AssoAuthenticator.openBrowser(activity, action)
            }
        }.select()
    }
}
