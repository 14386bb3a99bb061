/*
 * Prompts the user to enroll in the key app, shown at most once per FragmentManager and found
 * again by TAG. Callers pass a Runnable that runs when the user enrolls, skips or cancels the
 * sheet; a newer caller's Runnable replaces the older one. Enrolling picks one of four start
 * paths. Every resume rechecks the client flag and closes the sheet once it is no longer required.
 */
package com.lannelor.activity.ibkey

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.lannelor.activity.ibkey.enableuser.IbKeyEnableUserActivity
import com.lannelor.activity.ibkey.enableuser.IbKeyRecoveryActivity
import com.lannelor.activity.ibkey.enableuser.IbKeyUuidRecoveryActivity
import com.lannelor.handydsa.R
import com.lannelor.shared.app.BaseClient
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.ib.ibkey.model.IbKeyBaseTransactionModel
import com.ib.ibkey.model.IbKeyRecoveryMigrateManager
import control.AllowedFeatures

class SMSToIbKeyBottomSheet : TwsBottomSheetDialogFragment() {
    companion object {
        private const val TAG = "SMS_TO_IBKEY_BOTTOM_SHEET"

        @JvmStatic
        fun isDisplaying(fragmentManager: FragmentManager, task: Runnable) : Boolean {
            val fragment = fragmentManager.findFragmentByTag(TAG)
            if (fragment != null) {
                val smsToIbKeyBottomSheet = fragment as SMSToIbKeyBottomSheet
                smsToIbKeyBottomSheet.m_cancelTask = task
                return true
            }
            return false
        }

        @JvmStatic
        fun showIfNeeded(fragmentManager: FragmentManager, task: Runnable) {
            var fragment = fragmentManager.findFragmentByTag(TAG)
            if (fragment == null) {
                fragment = SMSToIbKeyBottomSheet()
                fragment.show(fragmentManager, TAG)
            }
            (fragment as SMSToIbKeyBottomSheet).m_cancelTask = task
        }
    }

    /**
     * Held only in memory, so a recreated sheet has no task until isDisplaying or showIfNeeded
     * sets one again.
     */
    private var m_cancelTask: Runnable? = null

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Escaped so the tokens reach getWhiteLabeledString literally instead of being
        // interpolated.
        val skipToken = "\${companyNameShort}"
        val ibkeyToken = "\${keyApp}"
        val layout = inflater.inflate(R.layout.sms_to_ibkey, null)
        layout.findViewById<Button>(R.id.enroll)
                ?.also { btn ->
                    btn.setOnClickListener {
                        enrollIbKey()
                        // The task runs here explicitly because dismiss() does not trigger
                        // onCancel; it runs after the enrollment activity has been started.
                        cancel()
                        dismiss()
                    }
                }
        layout.findViewById<Button>(R.id.skip)
                ?.also { btn ->
                    btn.setOnClickListener {
                        cancel()
                        dismiss()
                    }
                }
        layout.findViewById<TextView>(R.id.title).text = L.getWhiteLabeledString(R.string.SMS_TO_IBKEY_MAIN, skipToken, ibkeyToken)
        layout.findViewById<ImageView>(R.id.icon).setImageResource(if (control.AllowedFeatures.impactNonGlobalTrader()) R.drawable.ic_impact_ib_key else R.drawable.ib_key_icon)
        return layout
    }

    private fun enrollIbKey() {
        // Both checks run before the branch, even when the first branch wins and they go unused.
        val isUuidChanged = Config.INSTANCE.isUuidChanged()
        val isIbKeyRecoveryPossible = IbKeyRecoveryMigrateManager.isRecoveryPossible(false)
        // Order sets priority: session-id login first, then UUID recovery, then key recovery, and
        // otherwise the plain enable-user flow.
        if(AllowedFeatures.allowIbKeySIdTradingLoginEnable(IbKeyBaseTransactionModel.moduleFactory().createPlatformAccessor())){
            AssoAuthenticator.executeSessionIdRequesterAction()
        } else if (isUuidChanged) {
            startActivity(IbKeyUuidRecoveryActivity.createStartIntent(activity, true))
        } else if (isIbKeyRecoveryPossible) {
            startActivity(IbKeyRecoveryActivity.createStartIntent(activity, true))
        } else {
            startActivity(Intent(activity, IbKeyEnableUserActivity::class.java))
        }
    }

    /**
     * A back press or outside tap counts as a cancel and runs the task as well.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        cancel()
    }

    private fun cancel() {
        m_cancelTask?.run()
    }

    override fun onResume() {
        super.onResume()
        // Rechecked on every resume, for example on return from the enrollment activity, so the
        // sheet closes once the client stops requiring it.
        if (!BaseClient.instance().isRequiredShowIBkeyAdsForSms2ndFactor) {
            dismiss()
        }
    }
}
