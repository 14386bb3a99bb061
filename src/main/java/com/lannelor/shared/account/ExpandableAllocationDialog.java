/*
 * Shows a searchable, expandable list of allocations and accounts in a dialog and reports the
 * chosen account to an IExpandableAllocationDialogCallback. The constructor reads its options from
 * the Bundle. It builds the group list from the callback's allowed allocation ids and the display
 * mode, wires the adapter, search box and click handler, then restores or computes which groups
 * start expanded. When account-on-demand is allowed, a data listener rebuilds the list as models,
 * groups and profiles arrive, and hides the progress bar once both have arrived. dismiss releases
 * the listener and adapter, then saves the expanded group ids per chooser kind for the next
 * opening.
 */
package com.lannelor.shared.account;

import account.Account;
import account.AllocationDataGlobalModelsProfileListener;
import account.AllocationDataHolder;
import account.IAccountListener;

import android.content.Context;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.WindowManager;
import android.widget.SearchView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.shared.R;
import com.lannelor.shared.app.AppCompatBaseDialog;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.component.AccountChoicerView;
import com.lannelor.shared.ui.component.AccountChooserViewLogic;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.List;

import utils.S;

public class ExpandableAllocationDialog extends AppCompatBaseDialog {
    /**
     * Bundle keys read by the constructor; the display mode key is read as a literal string
     * instead of a constant.
     */
    public static String SELECTED_ALLOCATION_ID = "selected_allocation_id";
    public static String SEND_ACCOUNT_CHANGE_REQUEST = "send_account_change_request";
    public static String SHOW_ALLOCATIONS_HEADER = "show_allocations_header";
    public static String CHANGE_ACCOUNT = "change_account";
    public static String RESPECT_PRIVACY_MODE = "respect_privacy_mode";

    /**
     * Both flags default to true when their keys are absent; m_changeAccount gates the switch in
     * processSelection and m_sendRequest is passed on to that switch.
     */
    public final boolean m_sendRequest;
    public final boolean m_changeAccount;
    public final SearchView m_searchView;
    /**
     * Null when the Bundle has no selected allocation id; selectedAccount() resolves the account
     * from it on each call.
     */
    public final Account m_selectedAccount;
    public final ExpandableAllocationListAdapter m_adapter;

    public final IExpandableAllocationDialogCallback m_callBack;
    public final View m_progressBar;
    public final ExpandableAllocationDisplayMode m_displayMode;
    /**
     * Shared paint used to measure one line of item text in calculateRowsPeerScreen.
     */
    public static TextPaint ITEM_TEXT_PAINT = new TextPaint();

    public ExpandableAllocationDialog(Context context, Bundle data, IExpandableAllocationDialogCallback callBack) {
        super(context);
        m_callBack = callBack;
        m_sendRequest = data.getBoolean(SEND_ACCOUNT_CHANGE_REQUEST, true);
        m_changeAccount = data.getBoolean(CHANGE_ACCOUNT, true);
        // findAccountByAllocId runs only when the key is present, so a missing key leaves the
        // field null rather than looking up a null id.
        m_selectedAccount = data.containsKey(SELECTED_ALLOCATION_ID)
                ? AllocationDataHolder.findAccountByAllocId(data.getString(SELECTED_ALLOCATION_ID)) : null;
        // A missing or unknown mode name falls back to PRIMARY_CHOOSER inside modeByName.
        m_displayMode = ExpandableAllocationDisplayMode.modeByName(data.getString("expandable_allocation_display_mode"));

        View rootView = getLayoutInflater().inflate(R.layout.expandable_list_container, null);
        setView(rootView);

        RecyclerView recyclerView = contentView().findViewById(R.id.expandable_list_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        m_progressBar = contentView().findViewById(R.id.list_progress_loading_container);
        // The header is shown only when SHOW_ALLOCATIONS_HEADER is true; unlike the other flags it
        // defaults to false.
        BaseUIUtil.visibleOrGone(contentView().findViewById(R.id.account_header), data.getBoolean(SHOW_ALLOCATIONS_HEADER));
        List allocGroups = BaseAllocationListAdapter.createExpandableAllocationGroupList(m_callBack.allowedAllocationIds(), m_displayMode);
        boolean respectPrivMode = data.getBoolean(RESPECT_PRIVACY_MODE, true);
        // The Runnable hands refreshAdapter to the adapter as its models-added callback.
        m_adapter = createAdapter(allocGroups, selectedAccount(), callBack, () -> refreshAdapter(), respectPrivMode);

        recyclerView.setAdapter(m_adapter);
        // While the search filter has a constraint, every data change expands all groups, so
        // matching children are not hidden inside collapsed groups.
        m_adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                BaseAllocationListAdapter.AllocationNameTrackableFilter filter = m_adapter.getFilter();
                if (m_adapter.getItemCount() > 0 && filter != null && filter.hasConstraint()) {
                    for (int i = 0; i < m_adapter.getGroupCount(); i++) {
                        m_adapter.getGroup(i).expanded(true);
                    }
                }
            }
        });

        // A click on the already selected account, or on a row without an account, only closes the
        // dialog; a different account is switched to (if allowed) and reported to the callback
        // before closing.
        m_adapter.accountClickListener(item -> {
            Account accountBeforeChange = selectedAccount();
            Account acc = item != null ? item.account() : null;
            if (acc != null && !BaseUtils.equals(accountBeforeChange, acc)) {
                processSelection(acc);
                callBack.onAllocationSelected(acc);
            }
            closeMe();
        });

        // Must run after m_adapter is assigned, since it asks the adapter to restore or expand
        // groups.
        restoreSavedExpandGroupsOrExpandAutomatically();

        m_searchView = contentView().findViewById(R.id.expandable_list_search_view);
        m_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextChange(String newText) {
                // Each keystroke refilters on the trimmed text, with a null query turned into a
                // non-null string first.
                m_adapter.getFilter().filter(BaseUtils.notNull(newText).trim());
                return true;
            }

            @Override public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's own handling, since filtering
                // already happens on each change.
                return false;
            }
        });
        // The search box appears only when there are more items than
        // MAX_ALLOCATIONS_TO_SHOW_SEARCH_VIEW; refreshAdapter repeats this check after the data
        // changes.
        m_searchView.setVisibility(m_adapter.getItemsCount() > BaseAllocationListAdapter.MAX_ALLOCATIONS_TO_SHOW_SEARCH_VIEW ? View.VISIBLE : View.GONE);

        // scroll to selected account
        int selection = m_adapter.getSelectedChildPosition();

        // -1 means no selected child position was found, so the list keeps its initial scroll.
        if (selection > -1) {
            recyclerView.scrollToPosition(selection);
        }
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the list stays usable while
        // typing a search.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The progress bar and the listener exist only when account-on-demand is allowed;
        // otherwise m_groupsAndProfilesListener stays null and the null checks in
        // checkModelsGroupsProfilesUpdated and dismiss skip it.
        boolean showProgress = control().allowedFeatures().allowAccountOnDemand();
        m_progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        if (showProgress) {
            m_groupsAndProfilesListener = new AllocationDataGlobalModelsProfileListener("ExpandableAllocationDialog") {
                @Override public void notifyAllAllocationsReceived() {
                    checkModelsGroupsProfilesUpdated();
                }
            };
            m_groupsAndProfilesListener.subscribe();
        }
    }

    /**
     * Called at construction and on every click, so the selection is resolved anew each time from
     * m_selectedAccount, which may be null.
     */
    public Account selectedAccount() {
        return AccountChoicerView.getSelectedAccountOrGlobal(m_selectedAccount);
    }

    private static Control control() {
        return Control.instance();
    }

    /**
     * Overridable hook; the allowed ids are taken again from the callback rather than from
     * allocGroups.
     */
    public ExpandableAllocationListAdapter createAdapter(List allocGroups, Account selectedAcc, IExpandableAllocationDialogCallback callBack, Runnable calBackOnModelsAdded, boolean respectPrivMode) {
        return new ExpandableAllocationListAdapter(allocGroups, selectedAcc, calBackOnModelsAdded, callBack.allowedAllocationIds(), respectPrivMode);
    }

    public AllocationDataGlobalModelsProfileListener m_groupsAndProfilesListener;

    /**
     * Rebuilds groups from the callback's current allowed ids and swaps them into the adapter. It
     * then re-checks search visibility and re-applies saved or automatic expansion.
     */
    public final void refreshAdapter() {
        List allocGroups = BaseAllocationListAdapter.createExpandableAllocationGroupList(m_callBack.allowedAllocationIds(), m_displayMode);
        m_adapter.updateDataSet(allocGroups);
        m_searchView.setVisibility(m_adapter.getItemsCount() > BaseAllocationListAdapter.MAX_ALLOCATIONS_TO_SHOW_SEARCH_VIEW ? View.VISIBLE : View.GONE);
        restoreSavedExpandGroupsOrExpandAutomatically();
    }

    /**
     * Refreshes as soon as either models or groups and profiles have arrived, but keeps the
     * progress bar until both have; models alone give a refresh with the bar still showing.
     */
    public final void checkModelsGroupsProfilesUpdated() {
        if (m_groupsAndProfilesListener != null) {
            if (m_groupsAndProfilesListener.globalModelsReceived() || m_groupsAndProfilesListener.groupsAndProfilesReceived()) {
                refreshAdapter();
                m_adapter.notifyDataSetChanged();
            }

            if (m_groupsAndProfilesListener.globalModelsReceived() && m_groupsAndProfilesListener.groupsAndProfilesReceived()) {
                m_progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void dismiss() {
        // Subscriptions of the listener and adapter are released here so no refresh reaches a
        // closed dialog; expanded groups are saved last, after the adapter's destroy.
        super.dismiss();
        if (m_groupsAndProfilesListener != null) {
            m_groupsAndProfilesListener.unSubscribe();
        }
        if (m_adapter != null) {
            m_adapter.destroy();
        }
        saveExpandedGroupsToUserStorage(m_displayMode.isSecondaryChooser());
    }

    /**
     * Saved ids win. When none are stored, or the adapter reports it could not restore them,
     * groups are expanded by the adapter's own rule with a row budget three less than the rows per
     * screen.
     */
    public final void restoreSavedExpandGroupsOrExpandAutomatically() {
        boolean secondaryChooser = m_displayMode.isSecondaryChooser();
        String savedGroups = getSavedExpandedGroups(secondaryChooser);
        if (BaseUtils.isNull(savedGroups) || !m_adapter.restoreExpandedItems(savedGroups)) {
            int linesInGroup = calculateRowsPeerScreen();
            m_adapter.expandGroupWithSelectedItemOrAllIfCanFit(linesInGroup-3);
        }
    }

    public final int calculateRowsPeerScreen() {
        // Measures a sample six-character line laid out at 300 px width with no extra line
        // spacing, using the shared ITEM_TEXT_PAINT.
        int textHeight = new StaticLayout("100000", ITEM_TEXT_PAINT, 300, Layout.Alignment.ALIGN_NORMAL, 1f, 0.0f, true).getHeight();
        int itemHeight = L.getDimensionPixels(R.dimen.component_gap) * 2 + textHeight;
        int screenHeight = BaseUIUtil.getDisplayDimension(getContext()).heightPixels;
        // Integer division: a 1920 px screen with 20 px text and a 16 px gap gives 52 px items and
        // 1920/52 = 36 rows, so 33 are passed on for expansion.
        return screenHeight / itemHeight;
    }

    /**
     * Only switches the global account when CHANGE_ACCOUNT allowed it; the click handler reports
     * the account to the callback either way.
     */
    public void processSelection(Account account) {
        if (m_changeAccount) {
            AccountChooserViewLogic.switchAccount(account, m_sendRequest, getContext());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The account listener is attached only while started, matching the removal in onStop, so
        // selection changes elsewhere redraw rows only while the dialog is showing.
        control().addAccountListener(m_accountListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        control().removeAccountListener(m_accountListener);
    }

    public final IAccountListener m_accountListener = new IAccountListener() {
        @Override public void accountSelected(Account account) {
            // Posted to the UI thread so the redraw runs there whichever thread reports the
            // selection.
            BaseTwsPlatform.invokeInUIThread(m_adapter::notifyDataSetChanged);
        }
    };

    /**
     * Primary and secondary choosers keep separate stored group lists, so one chooser's expansion
     * does not overwrite the other's; nothing is saved when no storage instance exists.
     */
    public final void saveExpandedGroupsToUserStorage(boolean secondaryChooser) {
        IUserPersistentStorage userStorage = UserPersistentStorage.instance();
        if (userStorage != null) {
            if (secondaryChooser) {
                userStorage.allocationExpandedGroupsSecondary(m_adapter.expandedGroupIds());
            } else {
                userStorage.allocationExpandedGroups(m_adapter.expandedGroupIds());
            }
        }
    }

    /**
     * Returns null when no storage instance exists; reads the same key that
     * saveExpandedGroupsToUserStorage writes for that chooser kind.
     */
    public static String getSavedExpandedGroups(boolean secondaryChooser) {
        IUserPersistentStorage userStorage = UserPersistentStorage.instance();
        String expandedGroups = null;
        if (userStorage != null) {
            expandedGroups = secondaryChooser ? userStorage.allocationExpandedGroupsSecondary() : userStorage.allocationExpandedGroups();
        }
        // Logging only; the returned value is unaffected.
        if (S.extLogEnabled()) {
            if (!BaseUtils.isNull(expandedGroups)) {
                S.log(String.format("ExpandableAllocationDialog.getSavedExpandedGroups: restoring from %s to Allocations", expandedGroups));
            } else {
                S.log(String.format("ExpandableAllocationDialog.getSavedExpandedGroups: failed to restore from %s.", expandedGroups));
            }
        }
        return expandedGroups;
    }

    /**
     * Dismisses first, so cleanup and saving are done before the callback hears of the close.
     */
    public final void closeMe() {
        dismiss();
        m_callBack.onDismissed();
    }

    public ExpandableAllocationListAdapter allocationListAdapter() {
        return m_adapter;
    }
}
