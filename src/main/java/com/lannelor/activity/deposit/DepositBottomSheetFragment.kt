/*
 * Offers the user a choice between a standard funds deposit and a check deposit, or goes straight
 * to the only option that is allowed. depositOrShowDialog checks allowDepositFunds and
 * allowDepositCheck, then shows this bottom sheet, opens one flow directly or shows a toast. Once
 * shown, the sheet fills its container through updateUI. updateUI runs when the view is created
 * and again on each login broadcast while the view lifecycle lasts. Tapping an item starts its
 * flow and then dismisses the sheet.
 */
package com.lannelor.activity.deposit

import AlvoVik.IBKey
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.ibkey.depositcheck.IbKeyCheckActivity
import com.lannelor.handydsa.Client
import com.lannelor.handydsa.R
import com.lannelor.ibkey.model.IBKeyPlatformAccessor
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.util.TwsThemeUtils
import com.ib.ibkey.model.IbKeyBaseTransactionModel
import control.AllowedFeatures
import utils.SharedUtils
import utils.TwsLocalBroadcastObserver
import utils.SharedNavigationUtilsKt.allowDepositFunds

class DepositBottomSheetFragment : TwsBottomSheetDialogFragment() {
    private var itemContainer: ViewGroup? = null

    /**
     * Picks the dark dialog style when the current context uses the dark theme, otherwise the
     * light one.
     */
    override fun getTheme(): Int {
        val ctx = requireContext()
        return when {
            TwsThemeUtils.isDarkTheme(ctx) -> R.style.TwsConvertDepositDialogDark
            else -> R.style.TwsConvertDepositDialog
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.deposit_bottom_sheet_dialog, container, false)
        // Kept in a field so that later updateUI calls from the login broadcast can rebuild the
        // same container.
        itemContainer = view.findViewById(R.id.container)
        // Rebuild the items once the user has logged in
        viewLifecycleOwner.lifecycle.addObserver(
            TwsLocalBroadcastObserver(
                listOf("com.lannelor.LOGGED_IN"),
            ) { _: android.content.Context, _: android.content.Intent -> this.updateUI() }
        )
        updateUI()
        return view
    }

    /**
     * Returns silently when detached or before the view exists; clearing the container first stops
     * repeated calls from stacking duplicate items.
     */
    private fun updateUI() {
        val activity = activity ?: return
        val container = itemContainer ?: return
        container.removeAllViews()

        // The last argument comes from the same allow check that depositOrShowDialog uses; the
        // click opens the flow and then dismisses the sheet, allowing state loss so the dismissal
        // does not fail after state is saved.
        SharedUtils.createAndSetupConfigItem(
            activity,
            R.drawable.ic_deposit,
            L.getString(R.string.STANDARD_DEPOSIT),
            L.getString(R.string.STANDARD_DEPOSIT_DESCRIPTION),
            allowDepositFunds()
        ) {
            openDepositFunds(activity)
            dismissAllowingStateLoss()
        }.also { container.addView(it) }

        SharedUtils.createAndSetupConfigItem(
            activity,
            R.drawable.ic_deposit_check,
            L.getString(R.string.DEPOSIT_CHECK),
            L.getString(R.string.DEPOSIT_CHECK_DESCRIPTION),
            allowDepositCheck()
        ) {
                openDepositCheck(requireActivity())
                dismissAllowingStateLoss()
            }.also { container.addView(it) }
    }

    companion object {
        const val TAG = "DepositBottomSheetFragment"

        @JvmStatic
        fun depositOrShowDialog(activity: Activity) {
           val showDepositFunds = allowDepositFunds()
           val showDepositCheck = allowDepositCheck()
           // With both flags true the sheet is shown; with exactly one true that flow opens
           // directly; with both false a long toast names the deposit action as unavailable.
           if (showDepositFunds && showDepositCheck) {
               // The cast requires a BaseActivity; any other Activity makes it throw.
               newInstance().show((activity as BaseActivity<*>).supportFragmentManager, TAG)
           } else if (showDepositFunds) {
               openDepositFunds(activity)
           } else if (showDepositCheck) {
               openDepositCheck(activity)
           } else {
               Toast.makeText(
                   activity,
                   L.getString(
                       R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT,
                       L.getString(R.string.IMPACT_NAVMENU_ACCOUNT_ACTION_DEPOSIT)
                   ),
                   Toast.LENGTH_LONG
               ).show()
           }
        }

        @JvmStatic
        fun newInstance(): DepositBottomSheetFragment = DepositBottomSheetFragment()

        fun allowDepositCheck(): Boolean {
            // Unpaid users get false before any IBKey model or accessor is built.
            if (!Client.instance().isPaidUser) return false
            val model = IbKeyBaseTransactionModel.moreLogs()
            val accessor = IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance())
            // Both IBKey lite activation and the deposit-check feature flag must hold.
            return IBKey.isAppActivatedLite(model, accessor)
                    && AllowedFeatures.allowIbKeyDepositCheck(model, accessor)
        }

        fun openDepositFunds(activity: Activity?) {
            AssoAuthenticator.requestUrlViaLinksAndProcess(activity, "account_deposit")
        }

        fun openDepositCheck(activity: Activity?) {
            IbKeyCheckActivity.startDepositCheckActivity(activity, true)
        }

        @JvmStatic
        fun allowDepositOrShowDialog(): Boolean = allowDepositFunds() && allowDepositCheck()
    }
}
