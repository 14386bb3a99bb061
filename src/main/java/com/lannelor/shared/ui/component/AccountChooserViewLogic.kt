/*
 * Holds the settings and state for an account chooser tied to a target view, and opens an
 * ExpandableAllocationDialog just above that view. Settings set through the setter methods go into
 * the dialog's Bundle when the dialog is created. The dialog reports back through a single
 * callback object. That callback filters the allowed allocation ids and fans each selection out to
 * the registered listeners before storing it as the selected account. At most one dialog exists at
 * a time, and dismissing it clears the reference so another can be opened.
 */
package com.lannelor.shared.ui.component

import account.Account
import account.AllocationDataHolder
import account.IAccountListener
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import com.lannelor.shared.R
import com.lannelor.shared.account.ExpandableAllocationDialog
import com.lannelor.shared.account.ExpandableAllocationDisplayMode
import com.lannelor.shared.account.IExpandableAllocationDialogCallback
import control.Control
import utils.S

open class AccountChooserViewLogic(val m_targetView: View) {
    /**
     * Whitelist applied by the callback's allowedAllocationIds(). allowedAllocIds() replaces it as
     * a whole, clearing it before adding the new ids.
     */
    private val m_allowedAllocIds: MutableList<String> = ArrayList(1)

    /**
     * Null listeners are ignored. Duplicates are not checked, so a listener added twice is
     * notified twice per selection.
     */
    fun addAccounListener(listener: IAccountListener?) {
        if (listener != null) {
            m_accountListenerList.add(listener)
        }
    }

    fun removeAccounListener(listener: IAccountListener?) {
        if (listener != null) {
            m_accountListenerList.remove(listener)
        }
    }

    val m_accountListenerList: MutableList<IAccountListener> = ArrayList()

    private var m_changeAccount = true
    fun changeAccount(changeAccount: Boolean) {
        this.m_changeAccount = changeAccount
    }

    fun changeAccount(): Boolean = m_changeAccount

    private var m_allocationDisplayMode = ExpandableAllocationDisplayMode.PRIMARY_CHOOSER
    fun allocationDisplayMode(mode: ExpandableAllocationDisplayMode) {
        m_allocationDisplayMode = mode
    }

    var m_expandableAllocationDialog: ExpandableAllocationDialog? = null

    private var m_respectPrivacyMode = true
    fun respectPrivacyMode(respectPrivacyMode: Boolean) {
        m_respectPrivacyMode = respectPrivacyMode
    }

    fun respectPrivacyMode(): Boolean = m_respectPrivacyMode

    /**
     * Passed unchanged to AllocationDataHolder.generateAccountList by accounts(). It therefore
     * decides which accounts the allowed-id filter starts from.
     */
    private var m_showAllocMode = 65L
    fun showAllocMode(): Long = m_showAllocMode
    fun showAllocations(showAllocMode: Long) {
        m_showAllocMode = showAllocMode
    }

    private var m_selectedAccount: Account? = null
    fun selectedAccount(): Account? = m_selectedAccount
    fun selectedAccount(account: Account?) {
        m_selectedAccount = account
    }

    private var m_showAccountHeader = false
    fun showAccountHeader(showAccountHeader: Boolean) {
        m_showAccountHeader = showAccountHeader
    }

    private var m_sendRequest = true
    fun sendRequest(sendRequest: Boolean) {
        m_sendRequest = sendRequest
    }

    fun sendRequest(): Boolean = m_sendRequest

    /**
     * Open so subclasses can supply their own list, which then becomes the source for
     * allowedAllocationIds().
     */
    open fun accounts(): List<Account> {
        return AllocationDataHolder.generateAccountList(showAllocMode()) as List<Account>
    }

    private val m_allocationDialogListener: IExpandableAllocationDialogCallback =
        object : IExpandableAllocationDialogCallback {
            // Listeners run before m_selectedAccount is updated, so a listener calling
            // selectedAccount() still sees the previous account.
            override fun onAllocationSelected(account: Account?) {
                for (listener in m_accountListenerList) {
                    listener.accountSelected(account)
                }
                selectedAccount(account)
            }

            override fun onDismissed() {}
            // Keeps accounts() order. An id is skipped only when S.isNull(m_allowedAllocIds) is
            // false and the whitelist lacks it. For example, accounts A, B, C with whitelist [C,
            // A] yield [A, C].
            override fun allowedAllocationIds(): List<String> {
                val allowedAllocationIds: MutableList<String> = ArrayList<String>()
                for (account in accounts()) {
                    val allocId = account.accountOrAllocId()
                    if (!S.isNull(m_allowedAllocIds) && !m_allowedAllocIds.contains(allocId)) {
                        continue
                    }
                    allowedAllocationIds.add(allocId)
                }
                return allowedAllocationIds
            }
        }

    fun allowedAllocIds(allocIds: List<String>) {
        m_allowedAllocIds.clear()
        m_allowedAllocIds.addAll(allocIds)
    }

    /**
     * Sends a programmatic change through the same path as a dialog pick, so listeners are
     * notified and the selection is stored.
     */
    fun changeAllocation(account: Account?) {
        m_allocationDialogListener.onAllocationSelected(account)
    }

    /**
     * Returns early while a dialog is still referenced. The reference is cleared only by the
     * dismiss listener set below.
     */
    open fun showAllocationDialog() {
        if (null != m_expandableAllocationDialog) {
            return
        }
        // The bundle is built now, so settings changed later do not affect a dialog that is
        // already open.
        m_expandableAllocationDialog = ExpandableAllocationDialog(
            m_targetView.context,
            createAllocationDialogBundle(),
            m_allocationDialogListener
        )
        m_expandableAllocationDialog!!.show()
        m_expandableAllocationDialog!!.setOnDismissListener { m_expandableAllocationDialog = null }
        val location = IntArray(2)
        //get the targetview x,y position on the screen
        m_targetView.getLocationOnScreen(location)

        //get the dialogs attributes and create new ones
        val window = m_expandableAllocationDialog!!.window
        val attributes = window!!.attributes
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(attributes)

        //calculate the point which the dialog should be presented at
        val y = location[1] - m_targetView.height
        val gravity = Gravity.TOP

        //set the attributes
        layoutParams.y = y
        layoutParams.gravity = gravity

        //add the new attributes to the window
        window.attributes = layoutParams
    }

    /**
     * Snapshot of the current settings read by the dialog. The display mode is stored by its enum
     * name.
     */
    open fun createAllocationDialogBundle(): Bundle {
        val bundle = Bundle()
        bundle.putBoolean(ExpandableAllocationDialog.SEND_ACCOUNT_CHANGE_REQUEST, m_sendRequest)
        bundle.putBoolean(ExpandableAllocationDialog.CHANGE_ACCOUNT, m_changeAccount)
        bundle.putString(
            "expandable_allocation_display_mode",
            m_allocationDisplayMode.name
        )
        // With no selected account, the selected-id key is left out of the bundle entirely.
        if (null != m_selectedAccount) {
            bundle.putString(
                ExpandableAllocationDialog.SELECTED_ALLOCATION_ID,
                m_selectedAccount!!.accountOrAllocId()
            )
        }
        bundle.putBoolean(ExpandableAllocationDialog.RESPECT_PRIVACY_MODE, m_respectPrivacyMode)
        bundle.putBoolean(
            ExpandableAllocationDialog.SHOW_ALLOCATIONS_HEADER,
            m_showAccountHeader
        )
        return bundle
    }

    /**
     * The dismiss listener then sets m_expandableAllocationDialog back to null.
     */
    fun dismiss() {
        if (null != m_expandableAllocationDialog) {
            m_expandableAllocationDialog!!.dismiss()
        }
    }

    companion object {
        @JvmStatic
        fun switchAccount(selected: Account, broadcasted: Boolean, context: Context?) {
            val ctrl = Control.instance()
            val data = Control.instance().allocatDataHolder()
            if (data.isAllowedAllocation(selected)) {
                ctrl.selectAccount(selected, broadcasted)
                if (context != null) {
                    Toast.makeText(
                        context, R.string.SWITCH_ACCOUNT,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                // A null type is shown as "none" in the error log.
                val allocationType = selected.type() ?: "none"
                S.err("Ignored to switch application to allocation " + selected + " since " + allocationType + " isn't allowed")
            }
        }
    }
}
