/*
 * Shows live orders in a list, optionally narrowed to one contract or symbol taken from the
 * fragment arguments, and turns taps and menu actions into order edit screens or cancel requests.
 * Rows come from a LiveOrdersSubscription whose table model feeds a LiveOrdersAdapter. The model's
 * logic helper gets market data and order field flags on every resume, and gets status or symbol
 * filters when the user changes them. A single cancel goes from the context menu to confirmation
 * dialog 12, then through the read-write switch into onRoRwUpgrade, then optionally through a
 * manual cancel time dialog, and finally to Control. Cancel-all starts from the page config menu
 * instead. After recreation, child fragment tags and saved state are used to reattach the cancel
 * time dialogs and the pending order id.
 */
package com.lannelor.activity.liveorders;

import account.Account;

import amc.datamodel.orders.ContractLiveOrdersLogic;
import amc.datamodel.orders.LiveOrdersLogic;
import amc.datamodel.orders.SymbolFilter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.columnchooser.WebAppColumnsChooserActivity;
import com.lannelor.activity.futuredelivery.DeliveryIntentActivity;
import com.lannelor.handydsa.R;
import com.lannelor.impact.app.eventtrader.EventTraderOrderBottomSheetDialog;
import com.lannelor.impact.transactionhistory.UnsupportedOrderBottomSheetFragment;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.liveorders.ContractLiveOrdersTableModel;
import com.lannelor.shared.activity.liveorders.LiveOrderRow;
import com.lannelor.shared.activity.liveorders.LiveOrdersAdapter;
import com.lannelor.shared.activity.orders.BaseOrderEditFragment;
import com.lannelor.shared.activity.orders.ManualCancelTimeDialog;
import com.lannelor.shared.activity.orders.OrderUtils;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.BaseTableModelAdapter;
import com.lannelor.shared.ui.table.Layout;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.ui.table.TableListFragment;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.SecType;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import orders.CancelOrderMessage;
import orders.OrderDataRecord;
import orders.OrderStatus;
import orders.OrdersStatusFilter;

import utils.S;

/**
 * Implements IPageConfigurable so that configItemsList supplies the cancel-all, column and
 * pending-only actions for this page's config menu.
 */
public class OrdersFragment extends TableListFragment<LiveOrdersSubscription> implements IPageConfigurable {
    /**
     * ORDER_ID and ACCOUNT_ALLOCATION_ID are bundle keys. cancelOrder writes them into the bundle
     * it passes to startRoRwSwitch, and onRoRwUpgrade reads them back from the upgrade intent.
     */
    public static final String ORDER_ID = "order_id";

    public static final String ACCOUNT_ALLOCATION_ID = "account_allocation_id";

    /**
     * Key under which onSaveInstanceGuarded stores the symbol argument, and only when that
     * argument is non-null.
     */
    private static final String SYMBOL_FILTER = "SYMBOL_FILTER";

    /**
     * Flag written as true on every save.
     */
    private static final String ACTIVITY_STORED = "ACTIVITY_STORED";

    /**
     * Created in onViewCreatedGuarded. Most methods dereference it without a check, so they assume
     * the view has been created.
     */
    private LiveOrdersAdapter m_adapter;
    /**
     * Tags for the three cancel time dialog kinds in the child fragment manager.
     * onViewCreatedGuarded looks the dialogs up by these tags after recreation and attaches their
     * Runnables again, because those Runnables are set in code rather than stored with the dialog.
     */
    private static final String MANUAL_CANCEL_TIME_TAG = "manualCancelTime";
    private static final String MANUAL_CANCEL_ALL_TIME_TAG = "manualCancelAllTime";
    private static final String MANUAL_CANCEL_ALL_ORDER_TIME_TAG = "manualCancelAllOrderTime";
    private static final String PENDING_CANCEL_ORDER = "pendingCancelOrder";
    /**
     * Id of the order waiting for a manual cancel time. It is set when that dialog opens, cleared
     * once the cancel is sent, and saved only while non-null.
     */
    private Long m_pendingCancelOrder;
    /**
     * Positive action of dialog 134. It sends an untimed cancel-all at once when no cancellable
     * row maps to a manual-cancel-time account, or when none of those accounts supports a manual
     * time. Otherwise it first asks the user for a time.
     */
    private final Runnable m_cancelAllCallback = () -> {
        Set<Account> accounts = getAllOrdersAccountList();
        if (accounts.isEmpty() || !hasManualOrderCancelTimeAccount(accounts)) {
            cancelAllOrderInt(null);
        } else {
            showManualCancelAllOrderTimeDialog();
        }
    };

    /**
     * Raised from outside through columnsChanged and consumed once by the next onResumeGuarded,
     * which then resubscribes.
     */
    private boolean m_columnsChanged;

    /**
     * True when the arguments describe a contract-scoped view. This decides which config items
     * appear and forces the status filter to NONE.
     */
    public boolean isSearchByConIdEx(){
        return OrdersTradesUtils.isSearchByConIdEx(
            getArguments()
        );
    }

    /**
     * Returns null when the fragment has no arguments.
     */
    private String symbol() {
        Bundle bundle = getArguments();
        return bundle != null ? bundle.getString("com.lannelor.activity.symbol") : null;
    }

    /**
     * Scopes the subscription to one contract when the arguments carry a non-null conidExchange
     * string, and leaves the scope null otherwise. The varargs are not used.
     */
    @Override
    public LiveOrdersSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object ... args) {
        ConidEx conIdEx = null;
        Bundle intent = getArguments();
        if(intent != null) {
            String ceiId = intent.getString("com.lannelor.activity.conidExchange");
            if(BaseUtils.isNotNull(ceiId)) {
                conIdEx = new ConidEx(ceiId);
            }
        }
        return new LiveOrdersSubscription(conIdEx, key);
    }

    /**
     * Routes a tapped order. Without conidExch or a BaseActivity host it only logs and shows a
     * toast. If the status allows editing, the checks run in order: an event-trading order in the
     * impact build gets its bottom sheet, another order in the impact build whose sec type is
     * unsupported gets the unsupported sheet, a physical delivery contract opens
     * DeliveryIntentActivity, and anything else opens the order edit screen. Because event trading
     * is checked first, those orders never reach the unsupported sheet. Orders that are not
     * editable open contract details.
     */
    public void onItemClickInternal(View view, LiveOrderRow row) {
        FragmentActivity activity = getActivity();
        OrderDataRecord orderData = row.record();
        String conidEx = orderData != null ? orderData.conidExch() : null;
        if(conidEx == null || !(activity instanceof BaseActivity)) {
            logger().err(".m_listItemClick.onItemClick Click on order without conidExch: " +
                    row.record() + " activity: " + activity);
            Toast.makeText(activity, L.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER), Toast.LENGTH_SHORT).show();
        } else {
            if (OrderUtils.allowOrderEditOpening(orderData.orderStatus())) {
                SecType secType = SecType.get(orderData.secType());
                if(AllowedFeatures.impactBuild() && orderData.isEventTrading()) {
                    EventTraderOrderBottomSheetDialog.newInstance(orderData).show(getParentFragmentManager());
                } else if (AllowedFeatures.impactBuild() && !SecType.supportedByImpactOrderEdit(secType)) {
                    UnsupportedOrderBottomSheetFragment.newInstance(orderData).show(getParentFragmentManager());
                } else if (orderData.isPhysicalDeliveryContract()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("com.lannelor.activity.conidExchange", orderData.conidExch());
                    Intent intent = BaseUIUtil.createIntentWithBundleExtras(getContext(), DeliveryIntentActivity.class, bundle);
                    // Both activity launches go through the read-write switch, so they start in
                    // read-write mode.
                    roRwSwitchLogic().startActivityRwMode(intent);
                } else {
                    Intent intent = BaseOrderEditFragment.getStartIntent(activity, orderData, null, null);
                    roRwSwitchLogic().startActivityRwMode(intent);
                }
            } else {
                getSubscription().openContractDetails(orderData);
            }
        }
    }

    /**
     * The position is checked against the adapter count because rows can shrink between the touch
     * and this callback. Auxiliary rows ignore clicks.
     */
    private final AdapterView.OnItemClickListener m_listItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            if(m_adapter.getCount() > position) {
                LiveOrderRow row = (LiveOrderRow)m_adapter.getItem(position);
                if(!row.auxiliary()) {
                    onItemClickInternal(view, row);
                }
            } else {
                logger().err(".m_listItemClick.onItemClick Adapter size changed since click event");
            }
        }
    };

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.live_orders_adv, null);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // The header wrapper may be absent from the layout. When it is present it stays hidden.
        View tableHeaderWrapper = findViewById(R.id.table_header_wrapper);
        if (tableHeaderWrapper != null) {
            tableHeaderWrapper.setVisibility(View.GONE);
        }
        // The model is obtained first, creating the subscription if needed. The adapter is then
        // attached to the model before it is set on the list. onShowAllSwitch(false) sets the
        // status filter without triggering a resubscribe.
        ContractLiveOrdersTableModel model = getOrCreateSubscription().model();
        ListView list = getList();
        m_adapter = createAdapter(model);
        model.adapter(m_adapter);
        list.setNestedScrollingEnabled(true);
        list.setAdapter(m_adapter);
        list.setOnItemClickListener(m_listItemClick);
        BaseUIUtil.bindEmptyView(view, list, m_adapter);
        onShowAllSwitch(false);
        registerForContextMenu(list);
        View emptyText = view.findViewById(R.id.empty_list_view_text);
        if (emptyText != null) {
            // Sets the empty-list text width to the full screen width.
            emptyText.getLayoutParams().width = BaseUIUtil.getScreenWidth(getActivity());
        }
        // Reattaches listeners to any cancel time dialog that survived recreation. The
        // single-order dialog is rewired only when saved state exists, because its order id is
        // read from that state.
        FragmentManager manager = getChildFragmentManager();
        ManualCancelTimeDialog manualCancelTimeDialog = (ManualCancelTimeDialog) manager.findFragmentByTag(MANUAL_CANCEL_TIME_TAG);
        if (manualCancelTimeDialog != null && savedInstanceState != null) {
            m_pendingCancelOrder = savedInstanceState.getLong(PENDING_CANCEL_ORDER);
            setCancelTimeDialogListener(manualCancelTimeDialog, createManualCancelRunnable(manualCancelTimeDialog, m_pendingCancelOrder));
        }
        ManualCancelTimeDialog manualCancelAllTimeDialog = (ManualCancelTimeDialog) manager.findFragmentByTag(MANUAL_CANCEL_ALL_TIME_TAG);
        if (manualCancelAllTimeDialog != null) {
            setCancelTimeDialogListener(manualCancelAllTimeDialog, createManualCancelAllRunnable(manualCancelAllTimeDialog));
        }
        ManualCancelTimeDialog manualCancelAllOrderTimeDialog = (ManualCancelTimeDialog) manager.findFragmentByTag(MANUAL_CANCEL_ALL_ORDER_TIME_TAG);
        if (manualCancelAllOrderTimeDialog != null) {
            setCancelTimeDialogListener(manualCancelAllOrderTimeDialog, createManualCancelAllOrderRunnable(manualCancelAllOrderTimeDialog));
        }
    }

    /**
     * Public hook that builds the adapter from the model. onViewCreatedGuarded calls it once.
     */
    public LiveOrdersAdapter createAdapter(ContractLiveOrdersTableModel model) {
        return new LiveOrdersAdapter(this, model);
    }

    /**
     * Builds two flag lists: the subscription's base market data flags plus the layout's column
     * fields, and the layout's order-column fields. Null column lists are skipped. Both lists are
     * pushed into the logic before super.onResumeGuarded runs. After that, a pending column change
     * triggers one resubscribe, and the headers are adjusted last.
     */
    @Override
    public void onResumeGuarded() {
        List mdFlags = new ArrayList<>();
        mdFlags.addAll(LiveOrdersSubscription.mdFlags());
        List orderFlags = new ArrayList<>();
        List columnMdFldNames = m_adapter.layout().getColumnsMktDataField();
        if(!S.isNull(columnMdFldNames)) {
            mdFlags.addAll(columnMdFldNames);
        }
        List oddColumnMdFldNames = m_adapter.layout().getColumnsMktDataFieldForOrders();
        if(!S.isNull(oddColumnMdFldNames)) {
            orderFlags.addAll(oddColumnMdFldNames);
        }
        ContractLiveOrdersLogic logic = (ContractLiveOrdersLogic) getOrCreateSubscription().model().helper();
        logic.setFlags(mdFlags);
        logic.setOrderFlags(orderFlags);
        super.onResumeGuarded();
        if (m_columnsChanged) {
            m_columnsChanged = false;
            getOrCreateSubscription().resubscribe();
        }
        m_adapter.adjustHeaders();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        String symbol = symbol();
        if(BaseUtils.isNotNull(symbol)) {
            outState.putString(SYMBOL_FILTER, symbol);
        }
        // Written on every save, whatever the symbol or pending order state.
        outState.putBoolean(ACTIVITY_STORED, true);
        if(m_pendingCancelOrder != null) {
            outState.putLong(PENDING_CANCEL_ORDER, m_pendingCancelOrder);
        }
        super.onSaveInstanceGuarded(outState);
    }

    /**
     * The position is checked against the sorted rows before indexing, and a null row adds
     * nothing. "Cancel Order" is offered only for statuses that allow cancelling. Its intent
     * carries the row's order id and account for the later confirmation steps.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        super.onCreateContextMenu(menu, v, menuInfo);
        int position = info.position;
        List<?> allData = m_adapter.getSortedRows();
        LiveOrderRow row = allData.size() > position ? (LiveOrderRow) allData.get(position) : null;
        OrderDataRecord order = row != null ? row.record() : null;
        if(order != null && OrderStatus.cancelationAllowed(order.orderStatus())) {
            MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, L.getString(R.string.CANCEL_ORDER));
            Intent intent = new Intent();
            intent.putExtra("com.lannelor.act.order.orderId", row.orderId());
            intent.putExtra("com.lannelor.act.order.account", row.getAccount());
            item.setIntent(intent);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are added with Menu.NONE ids, so the cancel item is recognised by its localized
        // title.
        if(BaseUtils.equals(item.getTitle(), L.getString(R.string.CANCEL_ORDER))) {
            Activity activity = getActivity();
            LiveOrdersSubscription subscription = getSubscription();
            if(activity != null && subscription != null) {
                // Request confirmation first
                subscription.intentOfOrderToCancel(item.getIntent());
                activity.showDialog(12);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Takes the stored intent and clears it, so each confirmation acts once. It continues only if
     * the logic still has a record for that order id. If it does, the id and account go to the
     * read-write switch, which ends in onRoRwUpgrade. If it does not, the user gets a "not found"
     * toast.
     */
    private void cancelOrder() {
        LiveOrdersSubscription subscription = getSubscription();
        if(subscription == null) {
            return;
        }
        Intent intent = subscription.intentOfOrderToCancel();
        subscription.intentOfOrderToCancel(null);
        Bundle extras = intent != null ? intent.getExtras() : null;
        Long orderId = extras != null ? extras.getLong("com.lannelor.act.order.orderId") : null;
        if(orderId != null) {
            ContractLiveOrdersLogic logic = (ContractLiveOrdersLogic)subscription.model().helper();
            if(logic != null && logic.indexOfRecord(orderId) >= 0) {
                String accountId = extras.getString("com.lannelor.act.order.account");
                Bundle bundle = new Bundle();
                bundle.putLong(ORDER_ID, orderId);
                bundle.putString(ACCOUNT_ALLOCATION_ID, accountId);
                roRwSwitchLogic().startRoRwSwitch(bundle);
            } else {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity, R.string.ORDER_NEEDS_TO_BE_CANCELLED_NOT_FOUND, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public RoRwSwitchLogic createRoRwSwitchLogic() {
        // The base upgrade handling runs first. Only when it does not handle the intent is the
        // intent treated as a cancel request built by cancelOrder.
        return new RoRwSwitchLogic(this) {

            @Override
            public boolean onRoRwUpgrade(Activity act, Intent intent) {
                if(super.onRoRwUpgrade(act, intent)) {
                    return true;
                } else {
                    // Long.MIN_VALUE is the default when the intent has no order id.
                    Long orderId = intent.getLongExtra(ORDER_ID, Long.MIN_VALUE);
                    String accountId = intent.getStringExtra(ACCOUNT_ALLOCATION_ID);
                    // Accounts that need a manual cancel time get the time dialog. All others are
                    // cancelled at once with a null time.
                    if (Account.isManualOrderCancelTimeRequired(accountId)) {
                        showManualCancelTimeDialog(orderId);
                    } else {
                        cancelOrderInt(orderId, null);
                    }
                    return true;
                }
            }

            @Override
            public String loggerName() {
                return "OrdersFragment.RoRwSwitchLogic";
            }
        };
    }

    /**
     * Collects the distinct manual-cancel-time accounts of rows whose status allows cancelling.
     * Rows whose account lookup returns null are skipped. The HashSet removes duplicates, so ten
     * orders on one account yield one entry. An empty table gives an empty set.
     */
    private Set<Account> getAllOrdersAccountList() {
        Set<Account> accounts = new HashSet<>();
        for (Object item : m_adapter.getSortedRows()) {
            LiveOrderRow orderRow = (LiveOrderRow) item;
            OrderDataRecord order = orderRow != null ? orderRow.record() : null;
            if (order != null && OrderStatus.cancelationAllowed(order.orderStatus())) {
                Account account = Account.getManualOrderCancelTimeAccount(orderRow.getAccount());
                if(account != null) {
                    accounts.add(account);
                }
            }
        }
        return accounts;
    }

    /**
     * Returns true as soon as one account supports a manual time, and returns false for an empty
     * collection.
     */
    private boolean hasManualOrderCancelTimeAccount(Collection<Account> accounts) {
        for(Account account : accounts) {
            if(account.supportsManualOrderTime()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the list's selected item, or logs an error and returns null when the list view
     * cannot be found.
     */
    private Object getSelectedOrder() {
        ListView orders = (ListView) findViewById(R.id.live_orders_list);
        if (orders != null) {
            return orders.getSelectedItem();
        } else {
            logger().err("OrdersFragment.OrdersFragment can't find orders list");
            return null;
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
        // Dialog 31 is shown only for a contract-scoped model. Its action cancels through
        // cancelAllInt, limited to that contract, and asks for a time first under the same account
        // test as m_cancelAllCallback.
        if (id == 31) {
            Runnable action = () -> {
                Set<Account> accounts = getAllOrdersAccountList();
                if (accounts.isEmpty() || !hasManualOrderCancelTimeAccount(accounts)) {
                    cancelAllInt(null);
                } else {
                    showManualCancelAllTimeDialog();
                }
            };
            return BaseUIUtil.createCancelAllOrdersDialog(action, activity);
        } else if (id == 134) {
            return BaseUIUtil.createCancelAllOrdersDialog(m_cancelAllCallback, activity);
        } else if (id == 12) {
            return BaseUIUtil.createOKCancelDialog(activity, L.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER),
                R.string.YES, R.string.NO,
                this::cancelOrder,
                () -> {
                    LiveOrdersSubscription subscription = getSubscription();
                    if(subscription != null) {
                        subscription.intentOfOrderToCancel(null);
                    }
                    activity.removeDialog(12);
                }
            );
        } else {
            return super.onCreateDialog(id, args, activity);
        }
    }

    /**
     * Wraps the Runnable as the dialog's confirm action. setInitialArguments is then called on the
     * dialog.
     */
    private void setCancelTimeDialogListener(ManualCancelTimeDialog dialog, Runnable runnable) {
        dialog.setOnAlertDialogFragmentListener(ManualCancelTimeDialog.createOnAlertDialogFragmentListener(runnable, null, null));
        dialog.setInitialArguments();
    }

    private void showManualCancelTimeDialog(Long orderId) {
        ManualCancelTimeDialog dialog = new ManualCancelTimeDialog();
        // Stored before the dialog is shown so that a save during the dialog keeps the order id.
        m_pendingCancelOrder = orderId;
        setCancelTimeDialogListener(dialog, createManualCancelRunnable(dialog, orderId));
        dialog.show(getChildFragmentManager(), MANUAL_CANCEL_TIME_TAG);
    }

    /**
     * The chosen time is read from the dialog in milliseconds when the user confirms, not when the
     * Runnable is created. The pending id is cleared only after the request has been sent.
     */
    private Runnable createManualCancelRunnable(ManualCancelTimeDialog dialog, Long orderId) {
        return () -> {
            cancelOrderInt(orderId, dialog.getValuesInMilliSeconds());
            m_pendingCancelOrder = null;
        };
    }

    /**
     * Sends a cancel with only an order id and an optional time. The reply goes to the
     * subscription's orderCancelProcessor.
     */
    private void cancelOrderInt(Long orderId, Long cancelTime) {
        CancelOrderMessage msg = CancelOrderMessage.createRequest(null, orderId, null, cancelTime);
        Control.instance().requestCancelOrder(msg,
            getOrCreateSubscription().orderCancelProcessor());
    }

    private void showManualCancelAllTimeDialog() {
        ManualCancelTimeDialog dialog = new ManualCancelTimeDialog();
        setCancelTimeDialogListener(dialog, createManualCancelAllRunnable(dialog));
        dialog.show(getChildFragmentManager(), MANUAL_CANCEL_ALL_TIME_TAG);
    }

    private Runnable createManualCancelAllRunnable(ManualCancelTimeDialog dialog) {
        return () -> cancelAllInt(dialog.getValuesInMilliSeconds());
    }

    /**
     * Cancels every order of the current account's account-or-allocation id on the table model's
     * contract. The reply goes to orderCancelByConidProcessor. Nothing is sent when there is no
     * current account.
     */
    private void cancelAllInt(Long cancelTime) {
        Account account = Control.instance().account();
        if (account != null) {
            CancelOrderMessage msg = CancelOrderMessage.createRequest(account.accountOrAllocId(), null, m_adapter.liveOrdersTableModel().conIdEx(), cancelTime);
            Control.instance().requestCancelOrder(msg,
                    getOrCreateSubscription().orderCancelByConidProcessor());
        }
    }

    private void showManualCancelAllOrderTimeDialog() {
        ManualCancelTimeDialog dialog = new ManualCancelTimeDialog();
        setCancelTimeDialogListener(dialog, createManualCancelAllOrderRunnable(dialog));
        dialog.show(getChildFragmentManager(), MANUAL_CANCEL_ALL_ORDER_TIME_TAG);
    }

    private Runnable createManualCancelAllOrderRunnable(ManualCancelTimeDialog dialog) {
        return () -> cancelAllOrderInt(dialog.getValuesInMilliSeconds());
    }

    /**
     * Account-wide cancel keyed by allocationId, with -1L as the order id and no contract. Nothing
     * is sent when there is no current account.
     */
    private void cancelAllOrderInt(Long cancelTime) {
        Account account = Control.instance().account();
        if (account != null) {
            CancelOrderMessage msg = CancelOrderMessage.createRequest(account.allocationId(), -1L, null, cancelTime);
            Control.instance().requestCancelOrder(msg,
                    getOrCreateSubscription().orderCancelProcessor());
        }
    }

    /**
     * Reads the status of the selected row. When nothing is selected, or the selection is not a
     * LiveOrderRow, the status passed on is null.
     */
    private boolean allowOrderCancellation() {
        Object selectedOrder = getSelectedOrder();
        OrderDataRecord record = selectedOrder instanceof LiveOrderRow ? ((LiveOrderRow)selectedOrder).record() : null;
        String orderStatus = record != null ? record.orderStatus() : null;
        return OrderStatus.cancelationAllowed(orderStatus);
    }

    /**
     * Builds the red "Cancel all orders" action. When it runs, it does nothing if there is no
     * logic. If cancel-all is allowed, it shows dialog 31 in a contract-scoped view with a
     * non-null model conIdEx, or dialog 134 otherwise, both in read-write mode. If cancel-all is
     * not allowed, it shows a "no live orders" toast.
     */
    public void addCancelAllOrdersConfigItem(List<PageConfigContext> toList){
        PageConfigContext cancelAllConfig = new PageConfigContext(
            L.getString(R.string.CANCEL_ALL_ORDERS),
            PageConfigContext.PageConfigType.ACTION,
            () -> {
                ContractLiveOrdersTableModel model = getOrCreateSubscription().model();
                LiveOrdersLogic logic = ((LiveOrdersLogic) model.helper());
                if (logic == null){
                    return;
                }
                if (logic.isCancelAllAllowed()) {
                    if (isSearchByConIdEx() && model.conIdEx() != null) {
                        roRwSwitchLogic().showDialogInRwMode(31);
                    } else {
                        roRwSwitchLogic().showDialogInRwMode(134);
                    }
                } else {
                    Context ctx = getContext();
                    if (ctx != null){
                        Toast.makeText(ctx, L.getString(R.string.NO_LIVE_ORDERS_TO_CANCEL), Toast.LENGTH_SHORT).show();
                    }
                }
            },
            null,
            "CancelAllOrders",
            R.drawable.ic_cancel_red
        );
        cancelAllConfig.applyTextColorAsIconInt(false);
        cancelAllConfig.setIconTintAttr(R.attr.fg_red_100);
        cancelAllConfig.titleColorAttr(R.attr.fg_red_100);
        toList.add(cancelAllConfig);
    }

    /**
     * A contract-scoped view returns only cancel-all and column management. Any other view omits
     * cancel-all when searching by symbol, then adds columns, a separator and the pending-only
     * checkbox. The checkbox is checked whenever the current status filter is not show-all.
     */
    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> toList = new ArrayList<>();

        if (isSearchByConIdEx()) {
            addCancelAllOrdersConfigItem(toList);
            toList.add(new PageConfigContext(
                L.getString(R.string.MANAGE_COLUMNS),
                PageConfigContext.PageConfigType.ACTION,
                this::onColumnsConfigure,
                null,
                "Columns"
            ));
            return toList;
        }

        if (!OrdersTradesUtils.isSearchBySymbol(getArguments())) {
            addCancelAllOrdersConfigItem(toList);
        }

        toList.add(new PageConfigContext(
            L.getString(R.string.MANAGE_COLUMNS),
            PageConfigContext.PageConfigType.ACTION,
            this::onColumnsConfigure,
            null,
            "Columns"
        ));
        toList.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
        ContractLiveOrdersTableModel model = getOrCreateSubscription().model();
        ContractLiveOrdersLogic logic = (ContractLiveOrdersLogic)model.helper();
        boolean filtered = !OrdersStatusFilter.showAll(logic.ordersStatusFilter());
        toList.add(new PageConfigContext(
            L.getString(R.string.ONLY_SHOW_PENDING),
            PageConfigContext.PageConfigType.CHECK_BOX,
            this::onOrdersTypeToggle,
            filtered,
            "OnlyShowPending"
        ));
        return toList;
    }

    /**
     * Opens the column chooser for the shared live orders layout.
     */
    public void onColumnsConfigure() {
        Layout layout = BaseLayoutManager.getLiveOrdersLayout();
        WebAppColumnsChooserActivity.startActivityForResult(
            requireActivity(),
            layout
        );
    }

    /**
     * Flips the persisted show-all setting and applies it at once, including a resubscribe.
     */
    public void onOrdersTypeToggle() {
        Config.INSTANCE.showAllOrders(!Config.INSTANCE.showAllOrders());
        onShowAllSwitch(true);
    }

    /**
     * ALL is used only outside a contract-scoped view and only when the setting says show all. A
     * contract-scoped view with the setting on still gets NONE. Data is resubscribed only for a
     * user action.
     */
    public void onShowAllSwitch(boolean switchByUserAction) {
        LiveOrdersLogic logic = (LiveOrdersLogic) getOrCreateSubscription().model().helper();
        logic.ordersStatusFilter(!isSearchByConIdEx() && Config.INSTANCE.showAllOrders() ? OrdersStatusFilter.ALL : OrdersStatusFilter.NONE);
        if(switchByUserAction) {
            logic.subscribeData();
        }
    }

    /**
     * Applies the subscription's symbol filter to the logic, or clears it when there is no filter,
     * and resubscribes. If the logic is missing, it only logs.
     */
    public void onFilter() {
        LiveOrdersSubscription subscription = getOrCreateSubscription();
        LiveOrdersLogic logic = (ContractLiveOrdersLogic) subscription.model().helper();
        if(logic != null) {
            SymbolFilter filter = subscription.filter();
            logic.symbolFilter(filter != null ? filter.symbol() : null);
            logic.subscribeData();
        } else {
            logger().err(".onFilter can't filter. Logic component was not found");
        }
    }

    public SymbolFilter filter() {
        return getOrCreateSubscription().filter();
    }

    /**
     * Hands the filter and its active state to the subscription and returns the subscription's
     * result.
     */
    public boolean filter(SymbolFilter filter, boolean isActive) {
        return getOrCreateSubscription().setFilter(filter, isActive);
    }

    public void changeConidEx(ConidEx current){
        getOrCreateSubscription().changeConidEx(current);
    }

    @Override
    public BaseTableModelAdapter adapter() {
        return m_adapter;
    }

    /**
     * Read and reset by the next onResumeGuarded.
     */
    public void columnsChanged(boolean state) {
        m_columnsChanged = state;
    }

    @Override
    public int listId() {
        return R.id.live_orders_list;
    }

    @Override
    public String loggerName() {
        return "OrdersFragment";
    }
}
