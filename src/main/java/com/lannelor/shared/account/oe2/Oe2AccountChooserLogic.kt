/*
 * Drives an account chooser bottom sheet. It reads a DataHolder from the fragment arguments or
 * from saved state, builds an Oe2AllocationListAdapter over account allocation groups, and wires
 * the search, manage-account and default-account header controls. The host must call onViewCreated
 * before any adapter exists, and destroy to unregister the account listener added at construction.
 * Account-list changes from Control are replayed on the UI thread to rebuild adapter data. Clicks
 * branch on accountOperationMode: in SELECT_ACCOUNT they select an account and dismiss the sheet,
 * and in SET_DEFAULT_ACCOUNT they stage a default account that is committed through
 * DefaultTradeAccountManager when that mode is left.
 */
package com.lannelor.shared.account.oe2

import account.Account
import account.AccountsListListener

import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView

import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lannelor.shared.R
import com.lannelor.shared.account.AccountOperationMode
import com.lannelor.shared.account.BaseAllocationListAdapter
import com.lannelor.shared.account.ExpandableAllocationChildItem
import com.lannelor.shared.account.IExpandableAllocationDialogCallback
import com.lannelor.shared.app.BaseTwsPlatform
import com.lannelor.shared.app.DefaultTradeAccountManager
import com.lannelor.shared.i18n.L
import com.lannelor.shared.uar.UARDataManager
import com.lannelor.shared.ui.component.AccountChooserViewLogic
import com.lannelor.shared.ui.component.FormattedTextView
import com.lannelor.shared.ui.component.PrivacyDisplayMode
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.ssoserver.SsoProdUserSelector
import com.connection.util.BaseUtils

import control.AllowedFeatures
import control.Control

import ssoserver.SsoAction

import utils.ICallback
import utils.Optional
import utils.S

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
class Oe2AccountChooserLogic(arguments: Bundle) {
    /**
     * Holds the selection, the default account and the behaviour flags. It is replaced from saved
     * state in onViewCreated and written back in onSaveInstanceState, so changes made here survive
     * recreation.
     */
    private var dialogData: Oe2AccountBottomSheetDialogFragment.DataHolder

    /**
     * Set this before onViewCreated so that its allowedAllocationIds can restrict the first data
     * set; it is also told about each accepted selection.
     */
    var m_allocationChangeListener: IExpandableAllocationDialogCallback? = null

    /**
     * Supplies the context for switching accounts, showing the warning dialog and finding the
     * sheet fragment; while it is null, those steps get a null context.
     */
    var m_content: View? = null

    private var defAccViewModeHeaderContainer: ViewGroup? = null

    private var defAccEditModeHeaderContainer: ViewGroup? = null

    private var defaultAccountValueText: FormattedTextView? = null

    /**
     * Stays null until onViewCreated runs, so every use in this class is null-guarded.
     */
    var m_adapter: Oe2AllocationListAdapter? = null
        private set

    /**
     * Lets the recreate callback skip adapter work once destroy has run, since listener events can
     * still be queued on the UI thread.
     */
    private var m_destroyed = false

    private var accountOperationMode = AccountOperationMode.SELECT_ACCOUNT

    /**
     * Rebuilds the groups with the current allowed ids and display mode, re-selects Control's live
     * account and redraws the whole list. The adapter also receives this Runnable, so it can ask
     * for the same rebuild.
     */
    private val m_recreateAdapterCallBack: Runnable = Runnable {
        if (!m_destroyed) {
            with(m_adapter) {
                if (this != null) {
                    updateDataSet(createDataForAdapter())
                    selectedAccount(Control.instance().account())
                    notifyDataSetChanged()
                }
            }
        }
    }

    private val m_accountListener: AccountsListListener = object : AccountsListListener() {
        override fun onAccountListChanged() {
            // The list-change event is posted to the UI thread before the adapter is touched.
            BaseTwsPlatform.invokeInUIThread { m_recreateAdapterCallBack.run() }
        }
    }

    init {
        // API 33 and later use the typed getParcelable, older releases use the untyped one. A
        // missing holder throws, so this logic cannot be built without it.
        dialogData =
            (if (Build.VERSION.SDK_INT >= 33) arguments.getParcelable(
                "impact.account.dialog.data",
                Oe2AccountBottomSheetDialogFragment.DataHolder::class.java
            ) else arguments.getParcelable<Oe2AccountBottomSheetDialogFragment.DataHolder>("impact.account.dialog.data"))
                    ?: throw IllegalArgumentException("Mandatory data missed in arguments: impact.account.dialog.data")
        // Registered here for the object's whole life; only destroy removes it.
        Control.instance().addAccountListener(m_accountListener)
    }

    fun onViewCreated(view: View, savedInstanceState: Bundle?, fragmentManager: FragmentManager) {
        // Cleared again so that a view recreated on the same instance gets list refreshes.
        m_destroyed = false
        val recyclerView =
            view.findViewById<RecyclerView>(R.id.impact_accounts_recycler_view).apply {
                layoutManager = LinearLayoutManager(view.context)
            }
        val data = createDataForAdapter()
        // Saved state uses the same key as the arguments and takes precedence over them.
        savedInstanceState?.let {
            dialogData =
                (if (Build.VERSION.SDK_INT >= 33) it.getParcelable(
                    "impact.account.dialog.data",
                    Oe2AccountBottomSheetDialogFragment.DataHolder::class.java
                ) else it.getParcelable<Oe2AccountBottomSheetDialogFragment.DataHolder>("impact.account.dialog.data"))
                        ?: throw IllegalArgumentException("Mandatory data missed in arguments: impact.account.dialog.data")
        }
        // Privacy masking in the list is on unless dialogData disables it.
        val adapter =
            Oe2AllocationListAdapter(
                data,
                dialogData.selectedAccountOpt.orElse(null),
                dialogData.defaultTradeAccountOpt.orElse(null),
                m_recreateAdapterCallBack,
                m_allocationChangeListener?.allowedAllocationIds(),
                !dialogData.disablePrivacyMode,
            )
        recyclerView.adapter = adapter
        m_adapter = adapter
        val searchView = view.findViewById<SearchView>(R.id.expandable_list_search_view)

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // The query is trimmed, so surrounding spaces do not change which rows match.
                // Returning true marks the change as handled, while submit returns false and
                // leaves the default behaviour in place.
                adapter.filter?.filter(BaseUtils.notNull(newText).trim())
                return true
            }
        })
        // The search box appears only when the item count exceeds the threshold; a count equal to
        // it keeps the box hidden.
        searchView.visibility =
            if (adapter.itemsCount <= BaseAllocationListAdapter.MAX_ALLOCATIONS_TO_SHOW_SEARCH_VIEW) View.GONE else View.VISIBLE
        adapter.accountClickListener(AccountClickListener())
        val selectedChildPosition = adapter.selectedChildPosition
        // A value of -1 means no child row is selected, so there is nothing to scroll to.
        if (selectedChildPosition > -1) {
            recyclerView.scrollToPosition(selectedChildPosition)
        }
        with(view.findViewById<View>(R.id.impact_manage_account)) {
            // All three conditions must hold, or the button is hidden. On click, the SSO selector
            // opens the account settings page only through its onProdUser path.
            if (dialogData.allowManageAccount &&
                !AllowedFeatures.limitedAccountDetails() &&
                UARDataManager.isAccountManagementAvailable()
            ) {
                setOnClickListener {
                    object : SsoProdUserSelector(fragmentManager) {
                        override fun onProdUser() {
                            AssoAuthenticator.openBrowser(it.context, SsoAction.ACCOUNT_SETTINGS)
                        }
                    }.select()
                }
            } else {
                visibility = View.GONE
            }
        }

        // Tapping the view-mode header enters default-account editing.
        defAccViewModeHeaderContainer =
            view.findViewById<ViewGroup?>(R.id.default_account_header_container)?.also {
                it.setOnClickListener { switchOperationMode(AccountOperationMode.SET_DEFAULT_ACCOUNT) }
            }
        defAccEditModeHeaderContainer =
            view.findViewById(R.id.default_account_edit_header_container)

        defaultAccountValueText =
            view.findViewById<FormattedTextView?>(R.id.default_account_value)?.also {
                if (dialogData.disablePrivacyMode) {
                    it.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL)
                }
            }

        view.findViewById<View>(R.id.back_button)?.setOnClickListener {
            // Back commits whatever default account is staged in the adapter.
            saveSelectedDefaultAccountOnExitFromMode(saveChanges = true)
        }

        view.findViewById<View?>(R.id.reset_default_acc)?.setOnClickListener {
            // Reset passes saveChanges=false, which requests no default account at all instead of
            // restoring the previous one.
            saveSelectedDefaultAccountOnExitFromMode(saveChanges = false)
        }

        // Header visibility is applied first, then the default-account text and the adapter are
        // filled from dialogData.
        updateUI()
        setDefaultAccount(dialogData.defaultTradeAccountOpt.orElse(null))
    }

    /**
     * At most one header is shown, chosen by mode, and both are hidden when
     * allowChangeDefaultAccount is false.
     */
    fun updateUI() {
        defAccViewModeHeaderContainer?.let {
            it.isVisible =
                dialogData.allowChangeDefaultAccount && accountOperationMode == AccountOperationMode.SELECT_ACCOUNT
        }
        defAccEditModeHeaderContainer?.let {
            it.isVisible =
                dialogData.allowChangeDefaultAccount && accountOperationMode == AccountOperationMode.SET_DEFAULT_ACCOUNT
        }
    }

    fun createDataForAdapter() = BaseAllocationListAdapter.createAccountAllocationGroupList(
        m_allocationChangeListener?.allowedAllocationIds(), dialogData.allocationDisplayMode
    )

    /**
     * The selection is always recorded in dialogData; the live account is switched only when
     * changeSelectedAccount is set.
     */
    fun processSelection(account: Account) {
        dialogData.selectedAccount(Optional.of(account))
        if (dialogData.changeSelectedAccount) {
            AccountChooserViewLogic.switchAccount(
                account, dialogData.changeAccountOnServer,
                m_content?.context
            )
        }
    }

    /**
     * A null account shows the NONE text unmasked, and any other account is masked unless privacy
     * mode is disabled. The display mode is re-initialised only when it differs, and the adapter
     * is updated only when its default differs.
     */
    fun setDefaultAccount(acc: Account?) {
        defaultAccountValueText?.let {
            val privacyDisplayMode =
                if (dialogData.disablePrivacyMode || acc == null) PrivacyDisplayMode.NORMAL else PrivacyDisplayMode.MASK
            if (it.privacyDisplayMode() != privacyDisplayMode) {
                it.initPrivacyDisplayMode(privacyDisplayMode)
            }
            it.text =
                acc?.displayName() ?: L.getString(R.string.NONE)
        }
        with(m_adapter) {
            if (this != null && !BaseUtils.equals(defaultAccount(), acc)) {
                defaultAccount(acc)
            }
        }
    }

    fun switchOperationMode(targetAccountOperationMode: AccountOperationMode) {
        // Re-entering the current mode does nothing.
        if (targetAccountOperationMode != accountOperationMode) {
            accountOperationMode = targetAccountOperationMode
            m_adapter?.accountOperationMode(accountOperationMode)
            updateUI()
        }
    }

    /**
     * Always returns to SELECT_ACCOUNT first. For example, with A as the saved default, tapping A
     * in edit mode clears the staged default; back then compares null with A, shows LOADING
     * unmasked, asks the manager to clear the default and records null in dialogData at once. If
     * nothing changed, the callback is called directly to redraw the text.
     */
    fun saveSelectedDefaultAccountOnExitFromMode(saveChanges: Boolean) {
        switchOperationMode(AccountOperationMode.SELECT_ACCOUNT)
        m_adapter?.let { adapter ->
            val selectedDefAccount = if (saveChanges) adapter.defaultAccount() else null
            if (!BaseUtils.equals(selectedDefAccount, dialogData.defaultTradeAccountOpt.orElse(null))) {
                defaultAccountValueText?.let {
                    if (it.privacyDisplayMode() != PrivacyDisplayMode.NORMAL) {
                        it.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL)
                    }
                    it.setText(R.string.LOADING)
                }
                DefaultTradeAccountManager.instance().ifPresent {
                    it.setDefaultAccount(
                        Optional.ofNullable(selectedDefAccount),
                        Optional.of(defaultAccountSetCallback)
                    )
                }
                dialogData.defaultTradeAccount(Optional.ofNullable(selectedDefAccount))
            } else {
                defaultAccountSetCallback.done(Optional.ofNullable(selectedDefAccount))
            }
        }
    }

    /**
     * Persists dialogData, including any staged default, under the same key it is read from.
     */
    fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("impact.account.dialog.data", dialogData)
    }

    /**
     * Dismissing the sheet while editing commits the staged default, just as back does.
     */
    fun onCancel() {
        if (accountOperationMode == AccountOperationMode.SET_DEFAULT_ACCOUNT) {
            saveSelectedDefaultAccountOnExitFromMode(saveChanges = true)
        }
    }

    /**
     * done expects an Optional of Account and redraws through setDefaultAccount. fail blanks the
     * text, replacing LOADING, and logs the message.
     */
    private val defaultAccountSetCallback = object : ICallback {
        override fun done(result: Any?) {
            val result = result as Optional<Account>
            setDefaultAccount(result.orElse(null))
        }

        override fun fail(message: String?) {
            defaultAccountValueText?.text = ""
            S.err("Oe2AccountChooserLogic.defaultAccountSetCallback.fail: $message")
        }
    }

    inner class AccountClickListener :
        BaseAllocationListAdapter.AccountClickListener {

        override fun onAccountClick(item: ExpandableAllocationChildItem?) {
            var account = item?.account()
            // A click is applied only when it differs from the selection held in dialogData or
            // when allowSelectCurrent is set. The sheet, found by its tag, is dismissed after 300
            // ms either way, even for a null item.
            if (accountOperationMode == AccountOperationMode.SELECT_ACCOUNT) {
                val defaultSelectedAccountOnEntry = dialogData.selectedAccountOpt.orElse(null)
                if (account != null && (!BaseUtils.equals(
                        defaultSelectedAccountOnEntry,
                        account
                    ) || dialogData.allowSelectCurrent)
                ) {
                    processSelection(account)
                    m_allocationChangeListener?.onAllocationSelected(account)
                    m_adapter?.updateListItems()
                }
                val fragmentManager =
                    BaseUIUtil.getSupportActivityFromContext(m_content?.context)?.supportFragmentManager
                val fragment = fragmentManager?.findFragmentByTag("AccountBottomSheetDialogFragment")
                if (fragment != null && fragment is Oe2AccountBottomSheetDialogFragment) {
                    BaseTwsPlatform.invokeInUIThread({ fragment.dismissAllowingStateLoss() }, 300)
                }
            } else if (accountOperationMode == AccountOperationMode.SET_DEFAULT_ACCOUNT) {
                // Tapping the current default account toggles it off, staging null.
                if (BaseUtils.equals(m_adapter?.defaultAccount(), account)) {
                    account = null
                }
                // When presets differ, a confirmation is required. Confirming clears the flag, so
                // later taps skip the dialog, while cancel leaves the staged default unchanged.
                if (dialogData.differentAccounts) {
                    AlertDialog.Builder(m_content?.context)
                        .setTitle(R.string.DEFAULT_ACCOUNT_SET_WARNING_TITLE)
                        .setMessage(R.string.DEFAULT_ACCOUNT_SET_WARNING)
                        .setPositiveButton(R.string.DEFAULT_ACCOUNT_OVERRIDE_PRESETS) { _, _ ->
                            setDefaultAccount(account)
                            dialogData.differentAccounts(false)
                        }
                        .setNegativeButton(R.string.CANCEL) { _, _ ->
                        }
                        .create()
                        .show()
                } else {
                    setDefaultAccount(account)
                }
            }
        }

    }

    /**
     * Marks the instance destroyed so that queued refreshes become no-ops, then detaches the
     * listener added in init.
     */
    fun destroy() {
        m_destroyed = true
        Control.instance().removeAccountListener(m_accountListener)
    }
}
