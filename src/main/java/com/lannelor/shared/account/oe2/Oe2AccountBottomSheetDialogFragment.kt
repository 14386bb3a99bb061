/*
 * Shows an account chooser as a bottom sheet and carries its options across recreation. Callers
 * build a DataHolder, and prepareBundle stores it in the arguments under one key. showIfNeeded
 * either shows a new fragment under a fixed tag or, if one is already attached, replaces its
 * arguments and listener. The fragment creates an Oe2AccountChooserLogic from those arguments on
 * first need and forwards view creation, state saving, cancel and destroy to it. The listener
 * lives on both the fragment and the logic, so every place that changes it sets both.
 */
package com.lannelor.shared.account.oe2

import account.Account
import account.AllocationDataHolder

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.lannelor.shared.R
import com.lannelor.shared.account.ExpandableAllocationDisplayMode
import com.lannelor.shared.account.IExpandableAllocationDialogCallback
import com.lannelor.shared.interfaces.SharedBaseActivityLogic
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.util.BaseUIUtil
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import control.AllowedFeatures
import control.Control

import utils.Optional

class Oe2AccountBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    /**
     * Null until getOrCreateLogic first runs; after that the same instance is reused for the rest
     * of this fragment's life.
     */
    var m_accountChooserLogic: Oe2AccountChooserLogic? = null

    /**
     * Not part of the arguments, so a fragment recreated by the system starts with null here until
     * setListenerIfNeeded or showIfNeeded sets it again.
     */
    var m_accountChangeListener: IExpandableAllocationDialogCallback? = null

    /**
     * Returns the cached logic if present; otherwise builds one from requireArguments, which
     * throws when no arguments were set, and caches it.
     */
    fun getOrCreateLogic(): Oe2AccountChooserLogic {
        val logic = m_accountChooserLogic
        if (logic != null) {
            return logic
        }
        return Oe2AccountChooserLogic(requireArguments())
            .also { m_accountChooserLogic = it }
    }

    override fun getTheme(): Int {
        return if (AllowedFeatures.impactBuild()) {
            R.style.ThemeOverlay_Impact_BottomSheetDialog_SoftInputMode
        } else {
            super.getTheme()
        }
    }

    /**
     * Hands the inflated view and the current listener to the logic before onViewCreated forwards
     * to it.
     */
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val res = inflater.inflate(R.layout.impact_account_chooser_dialog, container)
        val logic = getOrCreateLogic()
        logic.m_content = res
        logic.m_allocationChangeListener = m_accountChangeListener
        return res
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val logic = getOrCreateLogic()
        logic.onViewCreated(view, savedInstanceState, parentFragmentManager)
        // Adjusts the sheet once it is shown and its container has been measured.
        dialog?.setOnShowListener { d ->
            if (d != null) {
                // The cast throws if the dialog is not a BottomSheetDialog.
                val bd = d as BottomSheetDialog
                val behavior = bd.behavior
                this.view?.findViewById<View>(R.id.impact_acc_dialog_container)?.measuredHeight?.let { dialogHeight ->
                    val screenHeight = BaseUIUtil.getDisplayDimension().heightPixels
                    // Screen 2000 px and dialog 1900 px gives about 1.05, under 1.1, so the sheet
                    // opens half-expanded at 40%. A 1500 px dialog gives about 1.33 and keeps the
                    // default state. A height of 0 gives Infinity, so nothing changes.
                    if (screenHeight.toDouble() / dialogHeight.toDouble() < 1.1) {
                        // too big height, decrease it
                        behavior.halfExpandedRatio = 0.4F
                        behavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // The dialog is dismissed whenever the fragment stops. State loss is allowed because
        // onStop can follow onSaveInstanceState, where a plain dismiss would throw.
        dismissAllowingStateLoss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only a logic that already exists is destroyed; none is created just to be destroyed.
        m_accountChooserLogic?.destroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // May create the logic from the arguments here if no view was ever built.
        getOrCreateLogic().onSaveInstanceState(outState)
    }

    override fun onCancel(dialog: DialogInterface) {
        // The logic is notified before the superclass handles the cancel.
        getOrCreateLogic().onCancel()
        super.onCancel(dialog)
    }

    private fun show(fm: FragmentManager) {
        // showNow adds the fragment synchronously, so a following findFragmentByTag with the same
        // tag finds it at once.
        super.showNow(fm, DIALOG_TAG)
    }

    /**
     * Chooser options, set through chained setters that return this and carried as a Parcelable.
     * Accounts are written as their account-or-allocation id and looked up again on read, so an
     * account AllocationDataHolder cannot find comes back as an empty Optional.
     */
    class DataHolder() : Parcelable {

        var selectedAccountOpt: Optional<Account> = Optional.empty()
        var defaultTradeAccountOpt: Optional<Account> = Optional.empty()
        var allowManageAccount = true
        var changeAccountOnServer = false
        var allocationDisplayMode = ExpandableAllocationDisplayMode.PRIMARY_CHOOSER
        var changeSelectedAccount = false
        var disablePrivacyMode = false
        var differentAccounts = false
        var allowChangeDefaultAccount = false
        var allowSelectCurrent = false

        fun prepareBundle(): Bundle {
            val b = Bundle()
            b.putParcelable(PARCELABLE, this)
            return b
        }

        /**
         * Must read fields in exactly the order writeToParcel writes them, with the same SDK
         * split. Below Q booleans travel as ints, and from Q on as booleans. Any added or
         * reordered field has to change both methods together.
         */
        constructor(parcel: Parcel) : this() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                changeAccountOnServer = parcel.readInt() != 0
                changeSelectedAccount = parcel.readInt() != 0
                disablePrivacyMode = parcel.readInt() != 0
                differentAccounts = parcel.readInt() != 0
                allowChangeDefaultAccount = parcel.readInt() != 0
                allowSelectCurrent = parcel.readInt() != 0
                allowManageAccount = parcel.readInt() != 0
            } else {
                changeAccountOnServer = parcel.readBoolean()
                changeSelectedAccount = parcel.readBoolean()
                disablePrivacyMode = parcel.readBoolean()
                differentAccounts = parcel.readBoolean()
                allowChangeDefaultAccount = parcel.readBoolean()
                allowSelectCurrent = parcel.readBoolean()
                allowManageAccount = parcel.readBoolean()
            }
            allocationDisplayMode = ExpandableAllocationDisplayMode.modeByName(parcel.readString())
            // The lookup result is wrapped with ofNullable, so a missing account becomes empty
            // rather than null.
            selectedAccountOpt = parcel.readString().let { AllocationDataHolder.findAccountByAllocId(it) }.let { Optional.ofNullable(it) }
            defaultTradeAccountOpt = parcel.readString().let { AllocationDataHolder.findAccountByAllocId(it) }.let { Optional.ofNullable(it) }
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                parcel.writeInt(if (changeAccountOnServer) 1 else 0)
                parcel.writeInt(if (changeSelectedAccount) 1 else 0)
                parcel.writeInt(if (disablePrivacyMode) 1 else 0)
                parcel.writeInt(if (differentAccounts) 1 else 0)
                parcel.writeInt(if (allowChangeDefaultAccount) 1 else 0)
                parcel.writeInt(if (allowSelectCurrent) 1 else 0)
                parcel.writeInt(if (allowManageAccount) 1 else 0)
            } else {
                parcel.writeBoolean(changeAccountOnServer)
                parcel.writeBoolean(changeSelectedAccount)
                parcel.writeBoolean(disablePrivacyMode)
                parcel.writeBoolean(differentAccounts)
                parcel.writeBoolean(allowChangeDefaultAccount)
                parcel.writeBoolean(allowSelectCurrent)
                parcel.writeBoolean(allowManageAccount)
            }
            // The enum name written here is turned back into a mode by modeByName on read.
            parcel.writeString(allocationDisplayMode.name)
            // An empty Optional is written as a null string.
            parcel.writeString(selectedAccountOpt.map { it.accountOrAllocId() }.orElse(null))
            parcel.writeString(defaultTradeAccountOpt.map { it.accountOrAllocId() }.orElse(null))
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Each setter returns this so calls chain, as in showSystemAccountChooser.
         */
        fun selectedAccount(v: Optional<Account>): DataHolder {
            selectedAccountOpt = v
            return this
        }

        fun defaultTradeAccount(v: Optional<Account>): DataHolder {
            defaultTradeAccountOpt = v
            return this
        }

        fun changeAccountOnServer(changeAccountOnServer: Boolean): DataHolder {
            this.changeAccountOnServer = changeAccountOnServer
            return this
        }

        fun allocationDisplayMode(v: ExpandableAllocationDisplayMode): DataHolder {
            allocationDisplayMode = v
            return this
        }

        fun changeSelectedAccount(changeSelectedAccount: Boolean): DataHolder {
            this.changeSelectedAccount = changeSelectedAccount
            return this
        }

        fun disablePrivacyMode(disablePrivacyMode: Boolean): DataHolder {
            this.disablePrivacyMode = disablePrivacyMode
            return this
        }

        fun differentAccounts(differentAccounts: Boolean): DataHolder {
            this.differentAccounts = differentAccounts
            return this
        }

        fun allowChangeDefaultAccount(allowChangeDefaultAccount: Boolean): DataHolder {
            this.allowChangeDefaultAccount = allowChangeDefaultAccount
            return this
        }

        fun allowSelectCurrent(allowSelectCurrent: Boolean): DataHolder {
            this.allowSelectCurrent = allowSelectCurrent
            return this
        }

        fun allowManageAccount(allowManageAccount: Boolean): DataHolder {
            this.allowManageAccount = allowManageAccount
            return this
        }

        /**
         * Unparcelling looks up the static CREATOR field, and naming the companion CREATOR
         * provides it.
         */
        companion object CREATOR : Parcelable.Creator<DataHolder> {
            override fun createFromParcel(parcel: Parcel): DataHolder {
                return DataHolder(parcel)
            }

            override fun newArray(size: Int): Array<DataHolder?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object {
        /**
         * The listener is set only on the instance, not in the bundle.
         */
        fun newAccountChooserInstance(bundle: Bundle, listener: IExpandableAllocationDialogCallback?): Oe2AccountBottomSheetDialogFragment {
            val exp = Oe2AccountBottomSheetDialogFragment()
            exp.arguments = bundle
            exp.m_accountChangeListener = listener
            return exp
        }

        /**
         * Reattaches a listener to a dialog that is already attached, such as one recreated by the
         * system, and does nothing when none has the tag. The cast throws if another fragment type
         * uses the tag.
         */
        fun setListenerIfNeeded(fm: FragmentManager, listener: IExpandableAllocationDialogCallback?) {
            val f = fm.findFragmentByTag(DIALOG_TAG) ?: return
            (f as Oe2AccountBottomSheetDialogFragment).m_accountChangeListener = listener
            f.m_accountChooserLogic?.m_allocationChangeListener = listener
        }

        @JvmStatic
        fun showSystemAccountChooser(fm: FragmentManager) {
            showSystemAccountChooser(fm, false, null)
        }

        @JvmStatic
        fun showSystemAccountChooser(fm: FragmentManager, disablePrivacyMode: Boolean) {
            showSystemAccountChooser(fm, disablePrivacyMode, null)
        }

        @JvmStatic
        fun showSystemAccountChooser(fm: FragmentManager, disablePrivacyMode: Boolean, listener: IExpandableAllocationDialogCallback?) {
            // The current account from Control is preselected; null becomes an empty Optional.
            val acNonProp = Optional.ofNullable(Control.instance().account())
            showIfNeeded(fm, DataHolder()
                .selectedAccount(acNonProp)
                .changeAccountOnServer(true)
                .changeSelectedAccount(true)
                .allocationDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER)
                .disablePrivacyMode(disablePrivacyMode), listener)
        }

        @JvmStatic
        fun showIfNeeded(fm: FragmentManager, bundleBuilder: DataHolder, listener: IExpandableAllocationDialogCallback?): Oe2AccountBottomSheetDialogFragment? {
            // If the given manager is destroyed, this falls back to the top-most activity's
            // manager when that activity is a FragmentActivity.
            val useFm: FragmentManager =
                if (fm.isDestroyed && SharedBaseActivityLogic.topMostActivity() is FragmentActivity)
                    (SharedBaseActivityLogic.topMostActivity() as FragmentActivity).supportFragmentManager
                else fm
            // Gives up with null when even the fallback manager is destroyed.
            if (useFm.isDestroyed) return null
            val frag = useFm.findFragmentByTag(DIALOG_TAG)
            if (frag == null) {
                val newFrag = newAccountChooserInstance(bundleBuilder.prepareBundle(), listener)
                newFrag.show(useFm)
                return newFrag
            } else {
                val fff = frag as Oe2AccountBottomSheetDialogFragment
                fff.m_accountChangeListener = listener
                fff.m_accountChooserLogic?.m_allocationChangeListener = listener
                fff.arguments = bundleBuilder.prepareBundle()
                return fff
            }
        }
    }
}

/**
 * Key under which prepareBundle stores the DataHolder.
 */
private const val PARCELABLE: String = "impact.account.dialog.data"

/**
 * Single tag for showing and finding the chooser, so each FragmentManager holds at most one
 * through these methods.
 */
private const val DIALOG_TAG: String = "AccountBottomSheetDialogFragment"
