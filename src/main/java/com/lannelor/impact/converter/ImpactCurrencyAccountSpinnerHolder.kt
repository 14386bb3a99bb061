/*
 * Adapts the shared account spinner to the currency converter. It reports only allocation accounts
 * as selected and can open the account chooser bottom sheet right after init(). The companion
 * builds the bottom-sheet configuration that callers pass into the constructor, preselecting the
 * current account when it is an allocation.
 */
package com.lannelor.impact.converter

import account.Account
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.lannelor.shared.account.ExpandableAllocationDisplayMode
import com.lannelor.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import com.lannelor.shared.account.oe2.Oe2AccountSpinnerHolder
import control.Control
import utils.Optional

class ImpactCurrencyAccountSpinnerHolder(activity: FragmentActivity, container: View, dialogData: Oe2AccountBottomSheetDialogFragment.DataHolder, private val showDialog: Boolean) : Oe2AccountSpinnerHolder(activity, container, dialogData, null) {
    /**
     * Any selection that is not an allocation, including null, is reported as Account.SELECT.
     */
    override fun selectedAccount(): Account? {
        val acc = super.selectedAccount()
        return if (Account.isAccountAllocation(acc)) {
            acc
        } else Account.SELECT
    }

    override fun init() {
        // The base setup runs first, so the bottom sheet opens on a fully initialised holder.
        super.init()
        openAccountChooserBottomSheetIfNeeded()
    }

    private fun openAccountChooserBottomSheetIfNeeded() {
        if (showDialog) {
            openBottomSheet()
        }
    }

    companion object {
        fun createCurrencyAccountBuilder(): Oe2AccountBottomSheetDialogFragment.DataHolder {
            val account = Control.instance().account()
            val builder: Oe2AccountBottomSheetDialogFragment.DataHolder = Oe2AccountBottomSheetDialogFragment.DataHolder()
            builder.disablePrivacyMode(true)
            builder.changeAccountOnServer(true)
            builder.changeSelectedAccount(true)
            builder.allocationDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT)
            // An empty Optional leaves the chooser with no preselected account when the current
            // account is not an allocation.
            val acct = if (Account.isAccountAllocation(account)) {
                Optional.of(account)
            } else {
                Optional.empty<Account>()
            }
            builder.selectedAccount(acct)
            return builder
        }
    }
}
