/*
 * Manages the account spinners in the converter activity's toolbars across the activity lifecycle.
 * onCreate() decides whether this is a first open. onResume() creates, initialises and stores one
 * spinner holder per toolbar. onPause() and onDestroy() stop their account listening and drop
 * them. Every method except onResume() returns early in a single-account setup, and onResume()
 * does nothing there either, because configureToolbars() also returns early.
 */
package com.lannelor.impact.converter

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.lannelor.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import com.lannelor.shared.ui.TwsToolbar
import control.Control

class ImpactCurrencyActBaseLogic(val activity: IActivity) {
    /**
     * Read once at construction; later changes to the setup are not picked up.
     */
    private val singleAccSetup: Boolean = Control.instance().allocatDataHolder().singleAccountSetup()
    private val accountSpinnerHolder = java.util.ArrayList<ImpactCurrencyAccountSpinnerHolder>()
    private val bottomSheetBuilder: Oe2AccountBottomSheetDialogFragment.DataHolder
    private var firstOpen = true

    init {
        // Built once, so each resume reuses the account preselection captured when this object was
        // created.
        bottomSheetBuilder = ImpactCurrencyAccountSpinnerHolder.createCurrencyAccountBuilder()
    }

    fun onResume() {
        configureToolbars(bottomSheetBuilder)
    }

    fun onPause() {
        destroyAccSpinnerHolder()
    }

    fun onDestroy() {
        // Repeating the teardown after onPause() finds an empty list and does nothing.
        destroyAccSpinnerHolder()
    }

    fun hideAccountSelector() {
        if (singleAccSetup) return
        for (holder in accountSpinnerHolder) {
            holder.forceHide(true)
            holder.updateAccountSelectorContainerVisibility()
        }
    }

    private fun destroyAccSpinnerHolder() {
        if (singleAccSetup) return
        for (holder in accountSpinnerHolder) {
            holder.stopListenAccount()
        }
        accountSpinnerHolder.clear()
    }

    private fun configureToolbars(builder: Oe2AccountBottomSheetDialogFragment.DataHolder) {
        if (singleAccSetup) return
        // The list is rebuilt from scratch on each resume, one holder per toolbar.
        accountSpinnerHolder.clear()
        val activity = activity.activity()
        // open the account chooser only on first open while the "all" account is selected
        val open = firstOpen && Control.instance().account()?.isAll() ?: false
        firstOpen = false

        for (toolbar in this.activity.getTwsToolbars()) {
            val holder = ImpactCurrencyAccountSpinnerHolder(activity, toolbar, builder, open)
            holder.init()
            accountSpinnerHolder.add(holder)
        }

    }


    fun onCreate(savedInstanceState: Bundle?) {
        if (singleAccSetup) return
        // When restoring from saved state, the chooser is not opened automatically again.
        firstOpen = savedInstanceState == null
    }

    /**
     * Supplies the hosting activity and the toolbars that receive account spinners.
     */
    interface IActivity {
        fun activity(): FragmentActivity
        fun getTwsToolbars(): List<TwsToolbar>
    }

}
