/*
 * A bottom sheet that prompts the user to finish an application, shown through the companion
 * helpers only when the counter and user-state checks pass. displayIfNeeded skips showing when a
 * sheet under the shared tag already exists. It then consults canBeShown, marks the order-submit
 * counter as processed on its qualifying counts, and calls display, which passes the headline
 * resource id through the fragment arguments. While attached, the dialog listens for a local
 * broadcast and dismisses itself when the receiver's check yields non-null. On resume it also
 * dismisses itself if Control reports the dialog as already shown.
 */
package com.lannelor.impact.dialogs.openaccount

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lannelor.shared.R
import com.lannelor.shared.app.AppStartupParamsMgr
import com.lannelor.shared.app.CounterMgr
import com.lannelor.shared.app.CounterMgr.CounterType

import control.Control

class ImpactCompleteApplicationBottomSheetDialog : ImpactBaseFinishApplicationBottomSheet() {
    private var broadcastManager: LocalBroadcastManager? = null
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The dialog is dismissed only when this check returns non-null for the received
            // intent; the filter registered in onAttach decides which intents reach this point.
            if (AppStartupParamsMgr.isModeResetNotification(intent) != null) {
                // The allowing-state-loss variant lets the dismissal go through even after the
                // fragment state has been saved, where a plain dismiss would throw.
                dismissAllowingStateLoss()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val filter = IntentFilter("com.lannelor.startup-mode.removed")
        // The manager is fetched once and kept across reattachments, while registration happens on
        // every attach and is paired with the unregister in onDetach.
        if (broadcastManager == null) {
            broadcastManager = LocalBroadcastManager.getInstance(context)
        }
        broadcastManager?.registerReceiver(broadcastReceiver, filter)
    }

    override fun onDetach() {
        // Unregistering here keeps the receiver from staying registered after the fragment has
        // left its context.
        broadcastManager?.unregisterReceiver(broadcastReceiver)
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val headlineTextView = view.findViewById<TextView>(R.id.headlineTextView)
        // The headline is a string resource id placed in the arguments by display; when the
        // fragment has no arguments, the layout's own text stays.
        arguments?.getInt(HEADLINE_KEY)?.let {
            headlineTextView.setText(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // This check runs on every resume, so a sheet that comes back after Control flags the
        // dialog as shown closes itself.
        if (Control.instance().isCompleteApplicationDialogShown) {
            dismissAllowingStateLoss()
        }
    }

    override fun actionButtonLabel(): Int {
        return R.string.IMPACT_FINISH_APPLICATION
    }

    override fun layoutId(): Int {
        return R.layout.impact_complete_application_bottom_sheet_dialog_fragment
    }

    companion object {
        private const val FRAGMENT_TAG = "OPEN_ACCOUNT"
        private const val HEADLINE_KEY = "HEADLINE_KEY"

        /**
         * Returns true only when the user can finish the application, Control has not flagged the
         * dialog as shown, and a counter qualifies. The login count qualifies when it is a
         * positive multiple of three, and the order-submit count qualifies when it is exactly 1 or
         * 5 and not yet processed. For example, login count 6 with order count 2 passes the
         * counter test, and login count 0 with order count 5 passes only if that count is
         * unprocessed.
         */
        @JvmStatic
        fun canBeShown(): Boolean {
            var isOrderSubmitCounterSatisfied = false
            val orderSubmitCounter = CounterMgr.count(CounterType.ORDER_SUBMIT)
            if (orderSubmitCounter == 1 || orderSubmitCounter == 5) {
                if (!CounterMgr.processed(CounterType.ORDER_SUBMIT)) {
                    isOrderSubmitCounterSatisfied = true
                }
            }
            val loginCounter = CounterMgr.count(CounterType.LOGIN)
            // The zero check keeps a user with no recorded logins from passing, since 0 % 3 is 0.
            val isLoginCounterSatisfied = loginCounter != 0 && loginCounter % 3 == 0
            val userInformation = Control.instance().userInformation()
            // A missing user information object counts as unable to finish.
            val canFinishApplication = userInformation?.canFinishApplication() ?: false
            return (isLoginCounterSatisfied || isOrderSubmitCounterSatisfied)
                    && !Control.instance().isCompleteApplicationDialogShown && canFinishApplication
        }

        @JvmStatic
        fun displayIfNeeded(fragmentManager: FragmentManager, headline: Int) {
            // Do not display the BottomSheet if an active ImpactBaseFinishApplicationBottomSheet is present either.
            if (fragmentManager.findFragmentByTag(FRAGMENT_TAG) is ImpactBaseFinishApplicationBottomSheet) {
                return
            }
            if (canBeShown()) {
                val count = CounterMgr.count(CounterType.ORDER_SUBMIT)
                // The order-submit counter is marked processed whenever its count currently
                // qualifies, even if the login count alone let the sheet show, so that count of 1
                // or 5 cannot show the sheet a second time.
                if ((count == 1 || count == 5) && !CounterMgr.processed(CounterType.ORDER_SUBMIT)) {
                    CounterMgr.processed(CounterType.ORDER_SUBMIT, true)
                }
                display(fragmentManager, headline)
            }
        }

        /**
         * Shows the sheet with none of the checks in displayIfNeeded; the tag used here is the one
         * displayIfNeeded looks up to avoid a duplicate sheet.
         */
        @JvmStatic
        fun display(fragmentManager: FragmentManager, headline: Int) {
            val bottomSheetDialog = ImpactCompleteApplicationBottomSheetDialog()
            val args = Bundle()
            args.putInt(HEADLINE_KEY, headline)
            bottomSheetDialog.arguments = args
            bottomSheetDialog.show(fragmentManager, FRAGMENT_TAG)
        }
    }
}
