/*
 * Builds and maintains the impact app's navigation drawer, a fixed-order menu list built from
 * ImpactMenuItemProvider entries plus two live items. The account summary item is fed by
 * market-data updates, and the carbon-offsets item by a yearly activity summary. onResume
 * subscribes to these feeds and onPause undoes the subscriptions. Each callback switches to the
 * activity's UI thread before it touches an item. A compliance-annotation update stores the
 * annotate data and rebuilds the menu, which decides whether the excess-liquidity item and the
 * toolbar badge appear.
 */
package com.lannelor.impact.navigation;

import account.Account;
import account.AccountAnnotateData;
import account.AccountDataMktWrapper;
import account.IAccountListener;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.navmenu.MenuItemDataHolder;
import com.lannelor.activity.navmenu.NavMenuCompleteApplicationItem;
import com.lannelor.activity.navmenu.NavMenuExcessLiquidityItem;
import com.lannelor.activity.navmenu.NavMenuGeneralItem;
import com.lannelor.activity.navmenu.NavMenuItem;
import com.lannelor.activity.navmenu.NavigationDrawer;
import com.lannelor.handydsa.R;
import com.lannelor.shared.carbonoffsets.CarbonOffsetsDataManager;
import com.lannelor.shared.ui.FooterDecoration;
import com.lannelor.shared.ui.TwsToolbar;

import contract.ConidEx;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import utils.ICallback;

public class ImpactNavigationDrawer extends NavigationDrawer {
    /**
     * Subscribes to ImpactNavigationAccountSummaryItem.CONIDS and forwards each update to
     * onUpdate; onResume and onPause start and stop the subscription.
     */
    public final AccountDataMktWrapper.AccountDataMktCallback m_accountDataMktCallback = new AccountDataMktWrapper.AccountDataMktCallback(
            ImpactNavigationAccountSummaryItem.CONIDS, this::onUpdate);

    /**
     * On an account switch the carbon-offsets item is blanked before the new summary is requested,
     * so the previous account's figures do not stay on screen.
     */
    public final IAccountListener m_accountChangeListener = (account) -> {
        if (this.m_carbonOffsetsItem != null) {
            this.m_carbonOffsetsItem.update(null);
            notifyItemChanged(this.m_carbonOffsetsItem);
        }

        requestCarbonOffsetsData();
    };

    /**
     * Success shows the summary and failure clears it. The null checks cover the case where a menu
     * rebuild has dropped the item before the reply arrives.
     */
    public final ICallback m_carbonOffsetsUpdateCallback
            = new ICallback() {
        @Override
        public void done(final Object data) {
            m_activity.runOnUiThread(() -> {
                if (m_carbonOffsetsItem != null) {
                    m_carbonOffsetsItem.update((CarbonOffsetsDataManager.ActivitySummary) data);
                    notifyItemChanged(m_carbonOffsetsItem);
                }
            });
        }

        @Override
        public void fail(final String error) {
            m_activity.runOnUiThread(() -> {
                if (m_carbonOffsetsItem != null) {
                    m_carbonOffsetsItem.update(null);
                    notifyItemChanged(m_carbonOffsetsItem);
                }
            });
        }
    };

    public ImpactNavigationAccountSummaryItem m_accountSummaryItem;
    public AccountAnnotateData m_accountAnnotateData;
    /**
     * Kept across menu rebuilds so pending carbon-offset replies update the instance that is in
     * the list; set to null when the provider no longer offers the entry.
     */
    public NavMenuCarbonOffsetsItem m_carbonOffsetsItem;

    //----------------------------------------------------------------------------------
    public ImpactNavigationDrawer(View view, BaseActivity activity) {
        super(view, activity);
    }

    @Override
    public void expandScrollHighlightTransferPay() {
        // ignore
    }

    @Override
    public void expandScrollHighlightDebitCards() {
        // ignore
    }

    @Override
    public void expandScrollHighlightTwoFactor() {
        // ignore
    }

    @Override
    public int layoutId() {
        return R.layout.impact_drawer_layout;
    }

    @Override
    public void onNavDrawerInitialized(Context context, RecyclerView navDrawerView) {
        navDrawerView.addItemDecoration(new FooterDecoration(context, R.dimen.nav_m));
    }

    @Override
    public void onResume() {
        super.onResume();
        m_accountDataMktCallback.subscribeManaged();
        // Account changes and the summary request matter only to the carbon-offsets item, so both
        // depend on that feature being allowed.
        if (AllowedFeatures.allowCarbonOffsets()) {
            Control.instance().addAccountListener(m_accountChangeListener);
            requestCarbonOffsetsData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        m_accountDataMktCallback.unsubscribeManaged();
        Control.instance().removeAccountListener(m_accountChangeListener);
    }

    public final boolean showExcessLiquidity() {
        // Example: a condition of 2 shows the excess-liquidity entry, while a condition of 1 or no
        // annotate data yet hides it.
        return m_accountAnnotateData != null && m_accountAnnotateData.condition() > 1;
    }

    @Override
    public List getMenuItemsInternal(Activity activity, boolean isComplianceOn) {
        // Created once and reused, so market updates in onUpdate reach the same instance after
        // each rebuild.
        if (m_accountSummaryItem == null) m_accountSummaryItem = new ImpactNavigationAccountSummaryItem();

        Map<String, MenuItemBasicHolder> menuItems = (Map) ImpactMenuItemProvider.INSTANCE.getMenuItems(activity, isComplianceOn);

        List<NavMenuItem> result = new ArrayList<NavMenuItem>();

        // Items appear in the order they are added: log out, account summary, the optional
        // application and excess-liquidity entries, carbon offsets, then the provider-keyed
        // entries.
        result.add(new NavMenuGeneralItem(NavMenuItem.Type.LOG_OUT, null));
        result.add(m_accountSummaryItem);

        if (Control.instance().allowedFeatures().isApplicant() && AllowedFeatures.finishApplicationAllowed()) {
            result.add(new NavMenuCompleteApplicationItem());
        }

        if (showExcessLiquidity()) {
            result.add(new NavMenuExcessLiquidityItem(m_accountAnnotateData));
        }

        MenuItemBasicHolder carbonOffsetsItem = menuItems.get("CARBON_OFFSETS_ID");
        if (carbonOffsetsItem != null) {
            if (m_carbonOffsetsItem == null) m_carbonOffsetsItem = new NavMenuCarbonOffsetsItem(carbonOffsetsItem);
            result.add(m_carbonOffsetsItem);
        } else {
            m_carbonOffsetsItem = null;
        }

        tryAddPendingTasksMenuItem((Map) menuItems, result, "PENDING_PORTAL_TASKS");

        tryAddMenuItemBasicImpact(menuItems, result, "INTERACTIVE_ADVISORS_ID");

        tryAddMenuItemBasicImpact(menuItems, result, "ACCOUNT");
        tryAddMenuItemBasicImpact(menuItems, result, "ORDERS_TRADES");
        tryAddMenuItemBasicImpact(menuItems, result, "HELP");

        tryAddMenuItemBasicImpact(menuItems, result, "LEGAL_ID");

        tryAddMenuItemBasicImpact(menuItems, result, "CONFIG");
        tryAddMenuItemBasicImpact(menuItems, result, "FEEDBACK");
        tryAddMenuItemBasicImpact(menuItems, result, "IBKEY_TWO_FACTOR", NavMenuItem.Type.TWO_FACTOR_IMPACT);

        tryAddFriendReferralMenuItem(menuItems, result, "FRIEND_REFERRAL");

        return result;
    }

    /**
     * Every update refreshes the summary item. Only a compliance-annotation update stores the
     * annotate data and rebuilds the menu and toolbars; its BaseActivity check matches the cast in
     * refreshMenuItems.
     */
    private void onUpdate(ConidEx conidEx, String prevPrice, String changePercent, String base1, AccountAnnotateData accountAnnotateData) {
        m_activity.runOnUiThread(() -> {
            m_accountSummaryItem.update(conidEx, prevPrice, changePercent, accountAnnotateData);
            notifyItemChanged(m_accountSummaryItem);
            if (conidEx.conid() == AccountDataMktWrapper.COMPLIANCE_ANNOTATION.conid() && m_activity instanceof BaseActivity) {
                m_accountAnnotateData = accountAnnotateData;
                refreshMenuItems();
            }
        });
    }

    @Override
    public boolean tryAddPendingTasksMenuItem(Map<String, MenuItemDataHolder> menuItems, List<NavMenuItem> items, String key) {
        MenuItemDataHolder pendingTasks = menuItems.get(key);
        if (pendingTasks != null) {
            items.add(new NavMenuGeneralItem(NavMenuItem.Type.PENDING_TASKS_OPEN_URL_IMPACT, pendingTasks));
            return true;
        }

        return false;
    }

    public final void tryAddFriendReferralMenuItem(Map<String, MenuItemBasicHolder> menuItems, List<NavMenuItem> items, String key) {
        // Adds an IMPACT_FRIEND_REFERRAL entry only when the key exists, and reports nothing back
        // to the caller.
        MenuItemDataHolder referral = menuItems.get(key);
        if (referral != null) {
            items.add(new NavMenuGeneralItem(NavMenuItem.Type.IMPACT_FRIEND_REFERRAL, referral));
        }
    }

    @Override
    public void refreshMenuItems() {
        super.refreshMenuItems();

        // Computed once, after the base rebuild, and then applied to the excess-liquidity badge of
        // each toolbar.
        boolean showExcessLiquidity = showExcessLiquidity();

        // m_activity must be a BaseActivity here, otherwise the cast throws ClassCastException.
        BaseActivity<?> baseActivity = (BaseActivity<?>) m_activity;
        for (TwsToolbar toolbar : baseActivity.getTwsToolbars()) {
            toolbar.hasImpactExcessLiqNotification(showExcessLiquidity);

            BaseActivity.updateToolbarNavigationView(baseActivity);
        }
    }

    public final void requestCarbonOffsetsData() {
        Account account = Control.instance().account();
        // With no current account nothing is requested, and the carbon-offsets item keeps whatever
        // it currently shows.
        if (account == null) return;

        // Asks for the current calendar year's summary for this account; the result arrives
        // through m_carbonOffsetsUpdateCallback.
        CarbonOffsetsDataManager.INSTANCE.requestActivitySummary(m_activity, account.accountCode(),
                Calendar.getInstance().get(Calendar.YEAR), m_carbonOffsetsUpdateCallback);
    }

}
