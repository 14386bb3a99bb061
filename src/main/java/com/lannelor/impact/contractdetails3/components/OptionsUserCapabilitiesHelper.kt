/*
 * Asks a remote API whether an account has a pending options capability ("OPT") and runs one of
 * three caller-supplied Runnables depending on the answer. Callers normally start at
 * sendRequestWithAccountSelectionIfNeeded, which falls back when the feature is off, sends the
 * request for the current account, or first lets the user pick an account. sendRequest skips new
 * requests while a flag on the shared singleton instance is set, and clears the flag once a
 * response or failure arrives. Two further methods show permission bottom sheets, each skipped
 * when a fragment with its tag already exists.
 */
package com.lannelor.impact.contractdetails3.components

import account.Account
import account.AllocationDataHolder
import android.app.Activity
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.lannelor.activity.base.BaseFragmentLogic
import com.lannelor.impact.contractdetails3.ContractDetailsFragment
import com.lannelor.impact.options.OptionsTradingPermissionAdBottomSheetDialogFragment
import com.lannelor.impact.promo.ImpactPromoBottomSheetDialogFragment
import com.lannelor.impact.promo.ImpactPromoWebAppType
import com.lannelor.shared.account.IExpandableAllocationDialogCallback
import com.lannelor.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import com.lannelor.shared.ui.component.AccountChooserViewLogic
import com.lannelor.shared.web.ImpactRemoteAPI
import com.connection.util.BaseUtils
import control.AllowedFeatures
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import utils.ICallback
import utils.NamedLogger
import utils.SimulationValueHolder

/**
 * The constructor is private, so the only instance is the one in the companion, and its flag is
 * shared by every caller.
 */
class OptionsUserCapabilitiesHelper private constructor() {

    // guards against sending more than one capabilities request at a time
    @JvmField
    val s_requestInProgress = AtomicBoolean(false)

    /**
     * The sendRequest paths post these Runnables with runOnUiThread. The account-chooser path in
     * selectAccountAndSendRequest runs fallback directly from its listener instead.
     */
    data class Callbacks(
        val capabilityRequestCallback: Runnable,   //invoked when the OPT capability is not pending
        val pendingCallback: Runnable,             //invoked when the OPT capability is pending
        val fallback: Runnable                     //invoked when the feature is off or the request fails
    )

    companion object {

        // When simulated(false) is true, parseResponseAndInvokeCallbacks takes the pending path
        // without reading the response.
        @JvmField
        val s_pendingOptionsTradingPermissions: SimulationValueHolder =
            SimulationValueHolder.OFF_ByDefault("Pending Options Trading Permissions")

        @JvmStatic
        fun pendingOptionsTradingPermissions() = s_pendingOptionsTradingPermissions

        @JvmField
        val m_logger = NamedLogger("OptionsUserCapabilitiesHelper->")

        @JvmField
        val instance = OptionsUserCapabilitiesHelper()

        // Returns silently while another request is in flight, so none of the callbacks runs for a
        // call that is skipped.
        fun sendRequest(activity: Activity, accountId: String, callbacks: Callbacks) {
            if (instance.s_requestInProgress.get()) {
                return
            }
            // Cleared again in the finally block of done or in fail, so the next call can send a
            // request.
            instance.s_requestInProgress.compareAndSet(false, true)
            ImpactRemoteAPI.requestUserAccountCapabilities(
                activity,
                accountId,
                object : ICallback {
                    override fun done(result: Any?) {
                        // A null result is allowed here; isPendingResponse treats it as not
                        // pending, so capabilityRequestCallback runs.
                        val newObj = result as JSONObject?
                        try {
                            if (m_logger.extLogEnabled()) {
                                m_logger.log("requestUserAccountCapabilities response: $newObj")
                            }
                            parseResponseAndInvokeCallbacks(activity, newObj, callbacks)
                        } catch (e: JSONException) {
                            m_logger.err("Failed to parse client capabilities response", e)
                            activity.runOnUiThread(callbacks.fallback)
                        } finally {
                            // Runs after the callback has been posted, so the flag is cleared on
                            // both the parsed path and the JSONException path.
                            instance.s_requestInProgress.compareAndSet(true, false)
                        }
                    }

                    override fun fail(reason: String) {
                        activity.runOnUiThread(callbacks.fallback)
                        instance.s_requestInProgress.compareAndSet(true, false)
                    }
                })
        }

        fun parseResponseAndInvokeCallbacks(
            activity: Activity,
            response: JSONObject?,
            callbacks: Callbacks
        ) {
            // The simulation check comes first and short-circuits, so with simulation on the
            // response is never parsed and cannot throw.
            if (s_pendingOptionsTradingPermissions.simulated(false) || isPendingResponse(response)) {
                activity.runOnUiThread(callbacks.pendingCallback)
            } else {
                activity.runOnUiThread(callbacks.capabilityRequestCallback)
            }
        }

        // Reads payload.account.pendingCapabilities. Any level missing throws JSONException to
        // sendRequest, while a null response counts as not pending.
        fun isPendingResponse(response: JSONObject?): Boolean {
            if (response == null) {
                return false
            }
            val capabilities = response
                .getJSONObject("payload")
                .getJSONObject("account")
                .getJSONArray("pendingCapabilities")
            return findOptCapabilitiesInResponse(capabilities)
        }

        @Throws(JSONException::class)
        fun findOptCapabilitiesInResponse(capabilities: JSONArray): Boolean {
            // Stops at the first match. For [{"capability":"STK"},{"capability":"OPT"}] it returns
            // true at index 1, and an empty array returns false.
            for (i in 0 until capabilities.length()) {
                val capability = capabilities.getJSONObject(i)
                if (BaseUtils.equals(capability.getString("capability"), "OPT")) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun showOptionsTradingPermissionsLegacyDialog(
            fragmentManager: FragmentManager
        ) {
            if (!BaseFragmentLogic.isSafeToOpen(fragmentManager)) {
                m_logger.log("OptionsUserCapabilitiesHelper.showOptionsTradingPermissionsLegacyDialog: fragment mgr already destroyed")
                return
            }
            // Flushes queued transactions so that a dialog shown but not yet added is found by the
            // tag check below, which prevents a second copy.
            fragmentManager.executePendingTransactions()
            if (fragmentManager.findFragmentByTag("OptionsTradingPermissionAdBottomSheetDialogFragment") == null) {
                val dialogFragment = OptionsTradingPermissionAdBottomSheetDialogFragment.newInstance()
                dialogFragment.show(fragmentManager, "OptionsTradingPermissionAdBottomSheetDialogFragment")
            }
        }

        @JvmStatic
        fun showOptionsTradingPermissionsDialog(
            fragmentManager: FragmentManager,
            type: ImpactPromoWebAppType
        ) {
            if (!BaseFragmentLogic.isSafeToOpen(fragmentManager)) {
                m_logger.log("OptionsUserCapabilitiesHelper.showOptionsTradingPermissionsDialog: fragment mgr already destroyed")
                return
            }
            fragmentManager.executePendingTransactions()
            // Any fragment already tagged "promo", whatever its type, stops this dialog from being
            // shown.
            if (fragmentManager.findFragmentByTag("promo") == null) {
                val dialogFragment = ImpactPromoBottomSheetDialogFragment.newInstance(type)
                dialogFragment.show(fragmentManager, "promo")
            }
        }

        fun selectAccountAndSendRequest(
            activity: Activity,
            fragmentManager: FragmentManager,
            callbacks: Callbacks
        ) {
            // Only a non-null selected account triggers a request. Dismissing the chooser runs no
            // callback at all.
            if (AllowedFeatures.impactBuild()) {
                Oe2AccountBottomSheetDialogFragment.showSystemAccountChooser(
                    fragmentManager,
                    false,
                    object : IExpandableAllocationDialogCallback {
                        override fun onAllocationSelected(account: Account?) {
                            if (account != null) {
                                sendRequest(activity, account.accountCode(), callbacks)
                            }
                        }

                        override fun allowedAllocationIds(): MutableList<String> {
                            val allowedAccounts: MutableList<String> = ArrayList()
                            // The IDs offered in the chooser come from generateAccountList(2L),
                            // and each element is cast to Account to read its ID.
                            val accounts = AllocationDataHolder.generateAccountList(2L)
                            for (account in accounts) {
                                allowedAccounts.add((account as Account).accountOrAllocId())
                            }
                            return allowedAccounts
                        }

                        override fun onDismissed() {
                            // ignore
                        }
                    })
            } else {
                // Uses the first child of the content view as the chooser root. If it is missing,
                // nothing is shown and no callback runs.
                val accountChooserRoot = (activity.findViewById(android.R.id.content) as ViewGroup?)?.getChildAt(0)
                if (accountChooserRoot != null) {
                    val accountChooserLogic = AccountChooserViewLogic(accountChooserRoot)
                    accountChooserLogic.showAllocations(2L)
                    accountChooserLogic.showAccountHeader(true)
                    // Any account change here runs fallback and sends no capabilities request.
                    accountChooserLogic.addAccounListener {
                        callbacks.fallback.run()
                    }
                    accountChooserLogic.showAllocationDialog()
                }
            }
        }

        fun sendRequestWithAccountSelectionIfNeeded(
            activity: AppCompatActivity,
            callbacks: Callbacks
        ) {
            val fm = activity.supportFragmentManager
            if (AllowedFeatures.allowImpactOptionsTradingPromo()) {
                // If the contract details control has no account, only an error is logged and none
                // of the callbacks runs.
                val model = ContractDetailsFragment.control().account()
                if (model != null) {
                    if (model.isAccount) {
                        sendRequest(activity, model.account(), callbacks)
                    } else {
                        selectAccountAndSendRequest(activity, fm, callbacks)
                    }
                } else {
                    m_logger.err("requestOptionsTradingPermissions account is null")
                }
            } else {
                // With the promo feature off, no request is sent and only fallback runs.
                activity.runOnUiThread(callbacks.fallback)
            }
        }
    }
}
