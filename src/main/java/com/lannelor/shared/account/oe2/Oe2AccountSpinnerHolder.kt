/*
 * Keeps an account label area inside a container view in step with the currently selected account,
 * and opens an account chooser bottom sheet when that area is tapped. Construction registers an
 * account listener with the Control singleton and then refreshes the labels once. Each list change
 * or selection change repeats that refresh on the UI thread. Views are looked up once and cached
 * in the nullable fields. The companion's updateAccountLabels formats name, type and privacy
 * display for any pair of text views.
 */
package com.lannelor.shared.account.oe2

import account.Account
import account.AccountsListListener
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.lannelor.shared.R
import com.lannelor.shared.account.IExpandableAllocationDialogCallback
import com.lannelor.shared.account.oe2.Oe2AccountBottomSheetDialogFragment.DataHolder
import com.lannelor.shared.app.BaseClient
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.component.PrivacyDisplayMode
import com.lannelor.shared.ui.component.PrivacyModeTextView
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils
import control.AllowedFeatures
import control.Control
import utils.Optional

open class Oe2AccountSpinnerHolder
{
    val m_activity: FragmentActivity
    val m_container: View
    var m_accContainer: View? = null
    var m_accPrimaryTextView: TextView? = null
    // When null, taps open the system-wide chooser. Otherwise this holder gets the current
    // selection and is shown with the allocation callback.
    val dialogData: DataHolder?
    val m_allocationListener: IExpandableAllocationDialogCallback?

    var m_forceHide = false

    // Both callbacks only redraw. The refresh re-reads selectedAccount() and ignores the account
    // passed to accountSelected.
    val m_accountListener: AccountsListListener = object : AccountsListListener() {
        override fun onAccountListChanged() {
            updateAccountLabels()
        }

        override fun accountSelected(account: Account?) {
            updateAccountLabels()
        }
    }

    constructor(activity: FragmentActivity, container: View) {
        m_activity = activity
        m_container = container
        dialogData = null
        m_allocationListener = null
        init()
    }

    constructor(m_activity: FragmentActivity, m_container: View, dialogData: DataHolder?, m_allocationListener: IExpandableAllocationDialogCallback?) {
        this.m_activity = m_activity
        this.m_container = m_container
        this.dialogData = dialogData
        this.m_allocationListener = m_allocationListener
        init()
    }

    open fun init() {
        startListenAccount()
        updateAccountLabels()
    }

    // Open so subclasses can show another account. The label text and the dialog preselection both
    // come from this call.
    open fun selectedAccount(): Account? {
        return Control.instance().account()
    }

    fun startListenAccount() {
        Control.instance().addAccountListener(m_accountListener)
    }

    // The listener stays registered with Control until this is called.
    fun stopListenAccount() {
        Control.instance().removeAccountListener(m_accountListener)
    }

    val m_onClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            openBottomSheet()
        }
    }

    fun openBottomSheet() {
        // Does nothing once the activity is finishing.
        if (m_activity.isFinishing) return
        if (dialogData == null) {
            Oe2AccountBottomSheetDialogFragment.showSystemAccountChooser(
                m_activity.supportFragmentManager, false
            )
        } else {
            val selected = selectedAccount()
            // A selection is pushed only when one exists. With no account, the holder keeps
            // whatever selection it already had.
            if (selected != null) {
                dialogData.selectedAccount(Optional.of(selected))
            }
            Oe2AccountBottomSheetDialogFragment.showIfNeeded(
                m_activity.supportFragmentManager, dialogData, m_allocationListener
            )
        }
    }

    open fun isContainerVisible(): Boolean {
        // Visible only when the setup is not single-account and forceHide has not been set. For
        // example, a multi-account setup without forceHide gives true.
        return !Control.instance().allocatDataHolder().singleAccountSetup() && !m_forceHide
    }

    open fun updateAccountLabels() {
        // runOnUiThread runs the block at once on the main thread and queues it from any other
        // thread, so view changes always happen on the main thread.
        m_activity.runOnUiThread(Runnable {
            if (m_activity.isFinishing) return@Runnable
            // Uses the cached view or looks it up and stores it. If the lookup returns null, null
            // is stored and the lookup repeats on the next refresh.
            val accountContainer = (m_accContainer ?: m_container.findViewById<View>(
                R.id.account_label_container
            ).also { accContainer -> m_accContainer = accContainer })
            val accountPrimaryTextView = (m_accPrimaryTextView ?: m_container.findViewById<TextView>(
                R.id.accountTextPrimary
            ).also { accountPrimaryTextView -> m_accPrimaryTextView = accountPrimaryTextView })
            // When the dialog data disables privacy mode, the primary view is forced to NORMAL
            // display before its text is set.
            if (dialogData != null && dialogData.disablePrivacyMode)
                if (accountPrimaryTextView is PrivacyModeTextView)
                    accountPrimaryTextView.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL)
            val visible: Boolean = isContainerVisible()
            BaseUIUtil.visibleOrGone(accountContainer, visible)
            Companion.updateAccountLabels(
                null, accountPrimaryTextView, selectedAccount(),
                dialogData?.disablePrivacyMode, false
            )
            // The click listener is removed while the container is hidden.
            accountContainer?.setOnClickListener(if (visible) m_onClickListener else null)
        })
    }

    // Works only on the container cached by updateAccountLabels, and changes visibility only, not
    // text or the click listener.
    fun updateAccountSelectorContainerVisibility() {
        BaseUIUtil.visibleOrGone(m_accContainer, isContainerVisible())
    }

    // Setting the flag alone changes nothing on screen. A later visibility update or label refresh
    // applies it.
    fun forceHide(m_forceHide: Boolean) {
        this.m_forceHide = m_forceHide
    }

    companion object {
        /**
         * Lets Java callers omit the last two parameters.
         */
        @JvmOverloads
        fun updateAccountLabels(
            textViewTitle: TextView?,
            textViewPrimary: TextView?,
            account: Account?,
            initPrivacyDisplayMode: Boolean? = null,
            gotoPrivacyMode: Boolean = false
        ) {
            account?.let {
                val name = account.displayName()
                var type = account.accountCode()
                // The type falls back to the ACCOUNT string when the code equals the name, the
                // account is the "all" account, or limited account details are enabled.
                if (BaseUtils.equals(name, type) || account.isAll || AllowedFeatures.limitedAccountDetails()) {
                    type = L.getString(R.string.ACCOUNT)
                }
                if (textViewTitle != null) {

                    val readOnlyText =
                        if (AllowedFeatures.impactBuild()) L.getString(R.string.READ_ONLY_TITLECASE)
                        else L.getString(R.string.READ_ONLY)

                    // Read-only paid users see the type, a dash, then the read-only text.
                    textViewTitle.text = if (BaseClient.instance().isReadOnlyPaidUser)
                        "${type} - ${readOnlyText}"
                    else
                        type
                }
                if (textViewTitle is PrivacyModeTextView) {
                    // true disables privacy masking. null or false apply the account-based alias
                    // handling instead.
                    if (initPrivacyDisplayMode == true)
                        PrivacyModeTextView.adjustPrivacyModeDisable(textViewTitle)
                    else
                        PrivacyModeTextView.adjustPrivacyModeAliasForAccount(textViewTitle, account)
                }

                textViewPrimary?.text = name
                if (textViewPrimary is PrivacyModeTextView) {
                    if (initPrivacyDisplayMode == true)
                        PrivacyModeTextView.adjustPrivacyModeDisable(textViewPrimary)
                    else
                        PrivacyModeTextView.adjustPrivacyModeForAccount(textViewPrimary, account)
                }
            } ?: run {
                // With no account only the primary text is cleared, and the title keeps its old
                // text.
                textViewPrimary?.text = null
            }
        }
    }
}
