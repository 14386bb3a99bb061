/*
 * Runs the phone order entry screen for a single buy or sell order. It creates a
 * PhoneAlraFenOrderEntryLogic from its launching intent and hands dialogs, transmits, record
 * updates, the snapshot button and the saving of selections to that logic. The same logic supplies
 * the values for a new AlraFenOrderEntrySubscription when no existing one is located, so it must
 * exist before getSubscription is first called. The screen's colors come from the order side. The
 * page configuration menu offers a symbol transactions shortcut, an order confirmation checkbox
 * and, when allowed, an exchange codes toggle kept in user storage.
 */
package com.lannelor.activity.alrafen;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.alrafen.AlraFenOrderEntrySubscriptionLogic;
import com.lannelor.shared.activity.alrafen.IAlraFenOrderEntryProvider;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.orderstrades.OrdersTradesPageType;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.OrdersTradesIntentBuilder;
import com.connection.util.BaseUtils;
import com.google.android.material.tabs.TabLayout;

import contract.ContractInfo;
import contract.SecType;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import utils.S;
import utils.TwsPrivacyModeSnackbar;

public class AlraFenOrderEntryActivity extends BaseAlraFenActivity<AlraFenOrderEntrySubscription>
        implements IAlraFenOrderEntryProvider, AlraFenOrderEntrySubscriptionLogic.IAlraFenSubscriptionProvider,IPageConfigurable
{
    /**
     * Bundle key under which m_changedByUser survives activity recreation.
     */
    private static final String CHANGED_BY_USER_KEY = "changed_by_user";

    private AlraFenOrderEntryLogic m_logic;
    private AlraFenOrderEntrySubscription m_subscription;

    /**
     * Set through changedByUser, written in onSaveInstanceStateGuarded and read back in
     * onRestoreInstanceStateGuarded, with false when the key is absent.
     */
    private boolean m_changedByUser = false;

    /**
     * These three colors are chosen once in onCreateGuarded from the order side; statusBarColor()
     * returns the first.
     */
    private int m_statusBarColor;
    private int m_bgColor;
    private int m_tabIndicatorColor;

    @Override
    public AlraFenOrderEntrySubscription getSubscription() {

        // Built lazily once and then cached. An existing subscription found by locateSubscription
        // wins; otherwise a new one is built from the logic's current values, so m_logic must
        // already be set.
        if (m_subscription == null) {
            AlraFenOrderEntrySubscription sbs = locateSubscription();
            m_subscription = (sbs != null) ? sbs : new AlraFenOrderEntrySubscription(
                    createSubscriptionKey(),
                    SecType.get(m_logic.secType()),
                    m_logic.conidExch(),
                    m_logic.toolId(),
                    m_logic.side(),
                    m_logic.snapshotMode(),m_logic.record(),
                    m_logic.orderRules());
        }
        return m_subscription;
    }

    @Override
    public Dialog onCreateDialog(int id) {

        // The logic gets the first chance at every dialog id, and the base class handles only the
        // ids for which it returns null.
        Dialog dlg = m_logic.onCreateDialog(id);
        return (dlg != null) ? dlg : super.onCreateDialog(id);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setRootContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        setContentView(R.layout.alrafen_order_editor);
        new TwsPrivacyModeSnackbar().showIfNeeded(this,findViewById(R.id.container));

        // Must come before side() and getSubscription(), since both read from m_logic.
        m_logic = new PhoneAlraFenOrderEntryLogic(this, getIntent());
        // Only 'B' counts as buy; any other side character takes the red sell palette.
        boolean buy = side() == 'B';

        // tint tab and its background with buy/sell color
        m_bgColor = BaseUIUtil.getColorFromTheme(this, buy ? R.attr.buy_blue_10 :  R.attr.common_red_10);
        m_statusBarColor = BaseUIUtil.getColorFromTheme(this, buy ? R.attr.buy_blue_60 :  R.attr.common_red_60);
        m_tabIndicatorColor = BaseUIUtil.getColorFromTheme(this, buy ? R.attr.buy_blue_100 :  R.attr.common_red_100);

        // The subscription is handed to the logic only after the colors are set and before the
        // toolbar and tabs are styled.
        m_logic.onCreate(getSubscription());

        View tabs = findViewById(R.id.tabs);
        getTwsToolbar().setTitleText(BaseUIUtil.getSideString(side()) + " " + L.getString(R.string.ORDER));
        getTwsToolbar().setBackgroundColor(m_bgColor);
        tabs.setBackgroundColor(m_bgColor);

        TabLayout tabLayout = (TabLayout)tabs;
        tabLayout.setSelectedTabIndicatorColor(m_tabIndicatorColor);
        // The same primary text color is passed for both normal and selected tab text, so only the
        // indicator marks the chosen tab.
        int primText = BaseUIUtil.getColorFromTheme(getActivity(), R.attr.primary_text);
        tabLayout.setTabTextColors(primText, primText);
        tintStatusBar(m_statusBarColor,false);
        getTwsToolbar().getNavigationView().setOnClickListener(v -> {
            onBackPressed(); // call the activity's onBackPressed method
        });

    }

    @Override
    public void transmitImpl(int trType)
    {
       m_logic.transmitImpl(trType);
    }

    public void openLiveOrders()
    {
        // Passes the contract details, conid/exchange and symbol extras of this activity's own
        // intent on to the orders page.
        startActivity(new OrdersTradesIntentBuilder(OrdersTradesPageType.ORDERS)
                .contractDetails((ContractSelectedParcelable) getIntent().getParcelableExtra("com.lannelor.contractdetails.data"))
                .conIdEx(getIntent().getStringExtra("com.lannelor.activity.conidExchange"))
                .symbol(getIntent().getStringExtra("com.lannelor.activity.symbol"))
                .openInRoot(false)
                .transparent(true)
                .build(this));
    }


    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();

        // m_logic is still null if the activity is destroyed before onCreateGuarded assigned it.
        if (m_logic != null) {
            m_logic.destroy();
        }
    }
    @Override
    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
        super.onRestoreInstanceStateGuarded(savedInstanceState);

        m_changedByUser = savedInstanceState.getBoolean(CHANGED_BY_USER_KEY, false);

    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        // re-read Show Exchanges option in case it was changed
        IUserPersistentStorage storage = UserPersistentStorage.instance();

        // With no storage instance, the error is logged and the logic keeps its previous
        // show-exchanges setting.
        if (storage != null) {
            m_logic.showExchanges(storage.showExchanges());
        } else {
            S.err("UserPersistentStorage instance is null.");
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        // Selections are pushed to the logic before the flag is written and before the base class
        // saves its state.
        m_logic.storeSelectedValues();
        outState.putBoolean(CHANGED_BY_USER_KEY, m_changedByUser);
        super.onSaveInstanceStateGuarded(outState);
    }

    public char side()
    {
        return m_logic.side();
    }

    public void storeSelectedValues()
    {
        m_logic.storeSelectedValues();
    }

    @Override
    public TextView getTitleView() {
        TwsToolbar toolbar = getTwsToolbar();
        // Yields null when there is no toolbar or its title view is not a TextView.
        return (toolbar != null && toolbar.getTitleView() instanceof TextView) ?
                (TextView)toolbar.getTitleView() : null;
    }

    @Override
    public void updateSnapshotButton() {
        m_logic.updateSnapshotButton();
    }

    @Override
    public void updateFromRecord(Record rec) {
        m_logic.updateFromRecord(rec);
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> list = new ArrayList<>();
        // The symbol transactions action appears only when the logic exists and the record's
        // description is not null; choosing it opens live orders and closes the menu.
        if (m_logic != null) {
            String symbol = ContractInfo.getDescription(m_logic.record());
            if (!BaseUtils.isNull(symbol)) {
                list.add(new PageConfigContext(
                        L.getString(R.string.SYMBOL_TRANSACTIONS, symbol),
                        PageConfigContext.PageConfigType.ACTION,
                        ()-> {
                            openLiveOrders();
                            dismissPageConfigurationDialog();
                        },
                        null,
                        "SymbolTransactions",
                        R.drawable.tws_toolbar_orders));
            }
        }

        list.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR)); // separator

        // forceConfirmation is true only when the record has neither a directed exchange nor a
        // contract clarification type.
        boolean forceConfirmation = BaseUtils.isNull(m_logic.record().directedExchange()) && BaseUtils.isNull(m_logic.record().contractClarificationType());
        // If confirmation is not forced, the checkbox shows checked. If it is forced, it shows
        // m_logic.confirm(). For example, with an empty directed exchange and clarification type
        // and confirm() false, the box shows unchecked.
        boolean confirm = !forceConfirmation || m_logic.confirm();
        list.add(new PageConfigContext(
                L.getString(R.string.ORDER_CONFIRMATION),
                PageConfigContext.PageConfigType.CHECK_BOX,
                m_logic::onConfirmToggle,
                confirm,
                forceConfirmation, "Confirm")
                );

        IUserPersistentStorage storage = UserPersistentStorage.instance();

        // The exchange codes toggle is offered only when the feature is allowed, the screen is not
        // in snapshot mode and user storage is available.
        if (Control.instance().allowedFeatures().allowShowExchanges() && !m_logic.snapshotMode() && storage != null) {

            Runnable run = ()-> {
                // Storage is fetched again when the toggle runs, because it may differ from the
                // instance seen when the menu was built. A stored false becomes true, and
                // showExchanges(true) is then pushed to the logic.
                IUserPersistentStorage st = UserPersistentStorage.instance();
                if (st != null) {
                    st.showExchanges(!st.showExchanges());
                    m_logic.showExchanges(st.showExchanges());
                }
            };

            list.add(new PageConfigContext(
                    L.getString(R.string.EXCHANGE_CODES),
                    PageConfigContext.PageConfigType.CHECK_BOX_DISMISS,
                    run,
                    storage.showExchanges(),
                    "ShowConsolidaedExchange"
                    ));
        }

        list.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR)); // separator

        return list;
    }

    @Override
    public void onStoragePermissionsChanged(boolean granted) {
        // A denied permission does nothing.
        if (!granted) {
            return;
        }

        // request the preview with the IBKR EU cost report once storage permissions are granted
        if (m_subscription != null && m_subscription.shouldRequestIbkrEuCostReportAfterPermissionsChange()) {
            // runOnUiThread makes the preview request run on the main thread, whichever thread
            // delivers this callback.
            runOnUiThread(()->m_logic.requestOrderPreviewWithIbkrEuCostReport());
        }
    }

    @Override
    public void changedByUser(boolean changedByUser) {
        m_changedByUser = changedByUser;
    }

    @Override
    public View contentView() {
        return null;
    }

    public boolean isChangedByUser() {
        return m_changedByUser;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public int statusBarColor() {
        return m_statusBarColor;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
