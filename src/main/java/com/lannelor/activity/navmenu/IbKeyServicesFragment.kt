/*
 * Shows a bottom sheet of IBKey shortcuts for two-factor, debit cards and direct debit or deposit
 * check. A click stores an Action and dismisses the sheet. onDismiss then sets the Config flag,
 * refreshes the activity's navigation drawer and runs the stored Action on it. The companion wires
 * and shows the services button that opens the sheet. That button shows only while the flag is
 * false and the user is paid, so any dismissal hides it at the next updateServicesButton.
 */
package com.lannelor.activity.navmenu

import AlvoVik.IBKey
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.lannelor.activity.base.BaseActivity
import com.lannelor.handydsa.Client
import com.lannelor.handydsa.R
import com.lannelor.ibkey.model.IBKeyPlatformAccessor
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.ib.ibkey.model.IbKeyBaseTransactionModel
import control.AllowedFeatures
import control.Control

class IbKeyServicesFragment : TwsBottomSheetDialogFragment() {

    /**
     * Stays null until a button is clicked, so a dismissal with no choice (back press, swipe) runs
     * nothing in onDismiss.
     */
    private var action : Action? = null

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView = inflater.inflate(R.layout.nav_menu_services_dialog, container, false)

        // remove NAVMENU_SERVICES IBKey icon for white label version
        if (Control.whiteLabeled()) {
            contentView.findViewById<View>(R.id.servicesImageView)?.visibility = View.GONE
        }

        // The two-factor button is always wired. The other two buttons get a listener and become
        // visible only when their features are allowed; otherwise they keep the layout's own
        // visibility.
        contentView.findViewById<View>(R.id.twoFactorButton).setOnClickListener(::onAuthenticateClicked)

        // These two values are computed once and shared by all three feature checks below.
        val moreLogs = IbKeyBaseTransactionModel.moreLogs()
        val platformAccessor = IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance())

        val debitCardsButton = contentView.findViewById<View>(R.id.debitCardsButton)
        if (AllowedFeatures.allowIbKeyDebitCard(moreLogs, platformAccessor)) {
            debitCardsButton.setOnClickListener(::onDebitCardsClicked)
            debitCardsButton.visibility = View.VISIBLE
        }

        val allowDirectDebit = AllowedFeatures.allowIbKeyDirectDebit(moreLogs, platformAccessor)
        val allowDepositCheck = AllowedFeatures.allowIbKeyDepositCheck(moreLogs, platformAccessor)
        val directDebitDepositCheckButton = contentView.findViewById<TextView>(R.id.directDebitDepositCheckButton)
        // One button covers both features, and its label follows which of them are allowed. For
        // example, with direct debit allowed and deposit check not, the second branch sets the
        // direct debit title.
        if (allowDirectDebit || allowDepositCheck) {
            directDebitDepositCheckButton.setOnClickListener(::onDdDcClicked)
            if (!allowDirectDebit) {
                directDebitDepositCheckButton.setText(R.string.IBKEY_DEPOSITCHECK_DEPOSIT_TITLE)
            } else if (!allowDepositCheck) {
                directDebitDepositCheckButton.setText(R.string.IBKEY_DIRECTDEBIT_TITLE)
            } else {
                directDebitDepositCheckButton.setText(R.string.NAVMENU_SERVICES_TOOLS_DD_DC)
            }
            directDebitDepositCheckButton.visibility = View.VISIBLE
        }

        return contentView
    }

    private fun onAuthenticateClicked(v: View) {
        action = Action.AUTHENTICATE
        dismiss()
    }

    private fun onDebitCardsClicked(v: View) {
        action = Action.DEBITCARDS
        dismiss()
    }

    private fun onDdDcClicked(v: View) {
        action = Action.DIRECTDEBIT_DEPOSITCHECK
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This runs on every dismissal, chosen or not, so after the sheet closes once,
        // setupServicesButton no longer wires the button and updateServicesButton hides it.
        Config.INSTANCE.isIbKeyInNavMenu(true)

        val activity = activity
        // If the host is not a BaseActivity or has no drawer, the chosen action is dropped.
        if (activity is BaseActivity<*>) {
            val navigationDrawer = activity.navigationDrawer()
            if (navigationDrawer != null) {
                // The drawer is refreshed after the flag is set and before the action runs, so the
                // action works on the refreshed item list.
                navigationDrawer.refreshMenuItems()

                action?.execute(navigationDrawer)
            }
        }
    }

    companion object {
        fun setupServicesButton(servicesBtn: View, fragmentManager: FragmentManager) {
            // The button is wired only while the flag is false and the user is paid. If the app is
            // not activated lite, the flag is set instead and no listener is attached, so a later
            // updateServicesButton hides the button.
            if (!Config.INSTANCE.isIbKeyInNavMenu() && Client.instance().isPaidUser) {
                val moreLogs = IbKeyBaseTransactionModel.moreLogs()
                if (IBKey.isAppActivatedLite(moreLogs, IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance()))) {
                    servicesBtn.setOnClickListener {
                        createFragment().show(fragmentManager, null)
                    }
                } else {
                    Config.INSTANCE.isIbKeyInNavMenu(true)
                }
            }
        }

        fun updateServicesButton(servicesBtn: View) {
            servicesBtn.visibility = if (!Config.INSTANCE.isIbKeyInNavMenu() && Client.instance().isPaidUser) View.VISIBLE else View.GONE
        }

        fun createFragment() : IbKeyServicesFragment {
            return IbKeyServicesFragment()
        }
    }

    /**
     * Each constant maps to one drawer method that expands, scrolls to and highlights the matching
     * menu section.
     */
    enum class Action {
        AUTHENTICATE {
            override fun execute(navigationDrawer: NavigationDrawer) {
                navigationDrawer.expandScrollHighlightTwoFactor()
            }
        },
        DEBITCARDS {
            override fun execute(navigationDrawer: NavigationDrawer) {
                navigationDrawer.expandScrollHighlightDebitCards()
            }
        },
        DIRECTDEBIT_DEPOSITCHECK {
            override fun execute(navigationDrawer: NavigationDrawer) {
                navigationDrawer.expandScrollHighlightTransferPay()
            }
        };

        abstract fun execute(navigationDrawer: NavigationDrawer)
    }

}
