/*
 * Drives the order entry screen for both new orders and edits of existing ones. onCreateGuarded
 * and onBaseCreateViewGuarded copy launch arguments and saved state into fields, and
 * setAndInitDataHolder puts the data holder into edit or new-order mode. onPostResumeGuarded
 * pre-fills the holder from saved data or default presets, and m_mainOrderUpdater copies the
 * subscription's live order data into it on the UI thread. The fragment shares order data, rules,
 * the exit action, the transmit lock and record listeners with a BaseOrderEditSubscription.
 * Leaving the screen goes through a confirmation dialog when the user changed fields, and
 * overnight switching restarts the activity from a stored restart intent. Cost-report PDF
 * downloads fetch a server error text when they fail.
 */
package com.lannelor.shared.activity.orders;

import static mktdata.MktDataField.*;

import account.Account;

import amc.persistent.QuotePersistentItem;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.base.ISharedBaseActivity;
import com.lannelor.activity.contractdetails.TradingPermissionsTradingUtils;
import com.lannelor.shared.R;
import com.lannelor.shared.activity.orders.oe2.ImpactOrderCancelDialog;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.db.recentvisited.RecentVisitedHelper;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.md.IRecordListenable;
import com.lannelor.shared.md.RecordListener;
import com.lannelor.shared.msg.Suppressible;
import com.lannelor.shared.msg.SuppressibleDialog;
import com.lannelor.shared.msg.SuppressibleDialogEx;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;
import com.lannelor.shared.ui.AlertDialogFragment;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.PermissionsManager;
import com.lannelor.shared.util.QueryContractStarter;
import com.lannelor.shared.web.DownloadManagerMediator;
import com.lannelor.shared.web.OpenDownloadedContentBcastReceiver;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;
import com.ib.utils.IbCommonUtils;

import contract.ConidEx;
import contract.SecType;

import control.AllowedFeatures;
import control.Control;
import control.MktDataAvailability;
import control.Record;

import http.BaseHTTPRequestTask;
import http.HTTPRequester;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import mktdata.FlagsHolder;

import orders.AbstractOrderData;
import orders.CreateOrderRequest;
import orders.ICancelOrderProcessor;
import orders.OneCancelsAnotherDataManager;
import orders.OrderDataRecord;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatus;
import orders.OrderTypeToken;
import orders.preview.OrderPreviewCostsFlagsHolder;

import org.json.JSONObject;

import utils.BaseDeviceInfo;
import utils.ICallback;
import utils.NamedLogger;
import utils.S;
import utils.Timer;

/**
 * Order entry fragment currently supports the following order entry activities:
 * 1. existing order edition
 * 2. new order creation from different places
 */
 
public abstract class BaseOrderEditFragment<T extends BaseOrderEditSubscription, H extends BaseOrderEntryDataHolder>
	extends ContractOrdersFragment<T>
	implements IRecordListenable
	, CancelOrderLogic.ICancelOrderDataProvider {

    public static final String MANUAL_CANCEL_TIME_TAG = "manualCancelTimeTag";
	public static final String MANUAL_CANCEL_ALL_TIME_TAG = "manualCancelAllTimeTag";
	/**
	 * Market data fields that every record listener built here subscribes to. createFlagHolders
	 * wraps this set in a new FlagsHolder for each listener.
	 */
	protected static final FlagsHolder FLAGS = new FlagsHolder(
            MARKET_DATA_AVAILABILITY,
            LAST_PRICE,
            CHANGE_PRICE,
            CHANGE_PERCENT,

            BID_SIZE,
            BID_PRICE,
            ASK_SIZE,
            ASK_PRICE,
            WIDE_PRICE_ATTRIBUTES,

            HIGH,
            LOW,

            CONTRACT_DESCRIPTION_1,
            CONTRACT_DESCRIPTION_2,
            CONTRACT_DESCRIPTION_4,

            OI_ORDER_SUBTYPE,
            LAST_SIZE,
			MID_PRICE,
			BOND_FIXED_DATA,

            SEC_TYPE,
            SYMBOL,
            LISTING_EXCHANGE,

            IS_ZERO_COMMISSION_SECURITY,

            CAN_BE_TRADED,
            COMBO_CAPABILITIES,
            TRADING_INELIGIBILITY_REASONS,
            EXTERNAL_POSITION_HOLDER,

            CONTRACT_CLARIFICATION_TYPE,
            AVAILABLE_CHART_PERIODS,
            CURRENCY,
            DIRECTED_EXCHANGE,
            US_OVERNIGHT_TRADING,
            IS_EVENT_TRADING,
            ALLOW_RECURRING_INV,
            RESTRICT_CHART,

            UNDERLYING_CONID,
            ULTIMATE_UNDERLYING_CONID
    );

	/**
	 * Argument key; m_mainOrderUpdater writes false under it once the tracked order is active.
	 */
	protected static final String FORCE_SUBMIT_MODE = "force_submit_mode";
	/**
	 * Saved-state key for m_addedToRecentItems, so the recent-visited insert happens once per
	 * screen even across recreation.
	 */
	private static final String SAVED_STATE_ADDED_TO_RECENT = "SAVED_STATE_ADDED_TO_RECENT";
	/**
	 * Tags used to find an already shown dialog fragment, so a second copy is not shown and a
	 * restored one can be rewired.
	 */
	private static final String ACCOUNT_NOT_SELECTED_DIALOG_TAG = "ACCOUNT_NOT_SELECTED_DIALOG_TAG";
	private static final String ORDER_CONDITIONS_REMOVE_DIALOG_TAG = "ORDER_CONDITIONS_REMOVE_DIALOG_TAG";
	private boolean m_addedToRecentItems = false;
	/**
	 * Fragment arguments copied into an Intent in onCreateGuarded, so that Intent extra getters
	 * with defaults can be used. onBaseCreateViewGuarded still guards every read against null.
	 */
	protected Intent m_intentData;
	protected ContractSelectedParcelable m_contract;
	private QuotePersistentItem m_contractDetails;
	/**
	 * Absolute value of the size extra, or 0 when the extra is absent.
	 */
	protected double m_predefinedSize;
    /**
     * Boxed flags set in onBaseCreateViewGuarded from the close extras; they default to false when
     * there is no intent.
     */
    protected Boolean m_closePosition;
    protected Boolean m_closeSide;
	protected H m_dataHolder;
	/**
	 * Expected to be 'B' or 'S'. It comes from the side extra (default 'B'), and a non-zero side
	 * in the edit state overrides it in setAndInitDataHolder.
	 */
	protected char m_side;
	protected Record m_record;
	/**
	 * Pending order data from saved state or arguments. onPostResumeGuarded applies it once and
	 * then sets it to null.
	 */
	protected OrderDataParcelable m_orderData;
	private Long m_orderId;		// order id, saved with the instance state
    protected String m_origin;
    protected String m_partitionId;
	protected String m_localOrderId; // generated locally unless restored from saved state or taken from the OCA child order id
	/**
	 * A non-empty group id marks an OCA secondary order. The child id tells an edit of an existing
	 * child apart from a new one.
	 */
	protected String m_ocaGroupId;
	protected OrderDataParcelable m_ocaSavedOrderData;
	protected String m_ocaGroupChildOrderId;
	protected String m_comboConidex;
	/**
	 * m_initialOrderType is LIMIT unless S.isNull reports the initial dominant price as null. The
	 * price is read with Double.MAX_VALUE as its default.
	 */
	protected OrderTypeToken m_initialOrderType;
    protected Double m_initialDominantPrice;

	/**
	 * Static, so one value is shared by every instance of every subclass; simulateOCAOrderEdit
	 * reads the local order id from here.
	 */
	protected static String s_simulatedOCALocalOrderId;
	protected static OrderDataParcelable s_simulatedOCAOrderData;
	protected static CreateOrderRequest s_simulatedOCAOrderRequest;
    /**
     * getNameForLog is called from a field initializer, which runs inside this class's constructor
     * before any subclass field is initialized. A subclass override must therefore not rely on its
     * own fields.
     */
    protected final NamedLogger m_logger = new NamedLogger(getNameForLog());

    /**
     * Built in onViewCreatedGuarded and released in onDestroyViewGuarded. Dialog id 20 in
     * onCreateDialog returns this instance.
     */
    private SuppressibleDialog m_exitDialog;
    /**
     * Built in onCreateGuarded. m_mainOrderUpdater later adds the order id to it, and
     * switchOvernightTrading rewrites its contract extras before a restart.
     */
    private Intent m_restartIntent;
    /**
     * Reports download results to the subscription's cost-report stats holder: success marks the
     * report viewed and failure marks it failed. Both do nothing when there is no subscription or
     * no holder.
     */
    private final ICallback m_downloadCallBack = new ICallback() {
        @Override
        public void done(Object urlObj) {
            final String url = (String) urlObj;
            BaseOrderEditSubscription subscription = getSubscription();
            OrderPreviewCostsFlagsHolder reportStatsHolder = subscription != null
                    ? subscription.costsReportStatsHolder()
                    : null;
            if (reportStatsHolder != null) {
                reportStatsHolder.onView();
            }
        }

        @Override
        public void fail(String info) {
            BaseOrderEditSubscription subscription = getSubscription();
            OrderPreviewCostsFlagsHolder reportStatsHolder = subscription != null
                    ? subscription.costsReportStatsHolder()
                    : null;
            if (reportStatsHolder != null) {
                reportStatsHolder.onViewFailed();
            }
        }
    };
    /**
     * The helper always reports no empty content and ignores onEmptyContent, so downloads go
     * through the normal success and failure callbacks.
     */
    protected final EUCostsDownloadManagerMediator m_downloadManagerMediator = new EUCostsDownloadManagerMediator(
            new DownloadManagerMediator.IDownloadMediatorHelper() {
                @Override
                public Activity getActivity() {
                    return BaseOrderEditFragment.this.getActivity();
                }

                @Override
                public boolean emptyContentDetected() {
                    return false;
                }

                @Override
                public void onEmptyContent() {

                }
            },
            new NamedLogger("BaseOrderEditFragment.DownloadManagerMediator")
            , m_downloadCallBack);

	/**
	 * Inner, not static, class so it can reach the fragment's download callback and logger. It
	 * also keeps the requested cost report text, which is added to failure explanations.
	 */
	public class EUCostsDownloadManagerMediator extends DownloadManagerMediator {

        public String m_costReportForLogging;

        public EUCostsDownloadManagerMediator(
                IDownloadMediatorHelper helper,
                ILog log,
                ICallback callback) {

            super(helper, log, callback);
        }

        /**
         * Stores the report text before the download starts, so a failure arriving later can log
         * it. The content is requested as application/pdf.
         */
        public void startDownload(String url, String costReport) {
            m_costReportForLogging = costReport;
            onDownloadStart(url, null, null, "application/pdf", 0);
        }

        @Override
        public BroadcastReceiver createBroadCastReceiver(long requestId) {
            return new ExtraActionsOnFailContentBcastReceiver(
                    requestId, BaseOrderEditFragment.this.m_downloadCallBack, BaseOrderEditFragment.this.logger());
        }

        /**
         * Returns "ABSENT" when no report text was stored.
         */
        private String formatRequestedCostReport() {
            return BaseUtils.isNotNull(m_costReportForLogging) ? m_costReportForLogging : "ABSENT";
        }

        @Override
        public String loggerName() {
            return "DownloadFileListener";
        }

        public class ExtraActionsOnFailContentBcastReceiver extends OpenDownloadedContentBcastReceiver {

            public ExtraActionsOnFailContentBcastReceiver(
                    long downloadId, ICallback callback, ILog log) {

                super(downloadId, callback, log);
            }

            @Override
            public String loggerName() {
                return "ExtraActionsOnFailContentBcastReceiver";
            }

            @Override
            public void onFail(final Context context, final String errorForUser, final String explanation) {
                String url = EUCostsDownloadManagerMediator.this.getUrl();
                if (!BaseUtils.isNotNull(url)) {
                    super.onFail(
                            context
                            , errorForUser
                            , explanation + " Error explanation was not request from service. URL is empty. Original data in request: " + formatRequestedCostReport()
                    );
                    return;
                }

                HTTPRequester.getInstance().sendRequest(
                        new BaseHTTPRequestTask(
                                HTTPRequester.getInstance()
                                , url
                                , null
                                , new HashMap<String, String>()
                        {{
                            put( "Accept", "application/json");
                            put("Content-Type", "application/json");
                            put("User-Agent", "Mozilla/5.0");
                        }}, null
                        ), new ICallback() {
                    @Override
                    public void done(Object dataObj) {
                        // The response is assumed to arrive as a byte array.
                        byte[] data = (byte[]) dataObj;
                        ExtraActionsOnFailContentBcastReceiver.super.onFail(
                                context
                                , errorForUser
                                , new String(data, StandardCharsets.UTF_8) + "Original data in request: " + formatRequestedCostReport()
                        );
                    }

                    @Override
                    public void fail(String info) {
                        ExtraActionsOnFailContentBcastReceiver.super.onFail(
                                context
                                , errorForUser
                                , "Can't download error report. Reason: " + info + "Original data in request: " + formatRequestedCostReport()
                        );
                    }
                });
            }
        }

    };

    /**
     * Runs on the UI thread through updateMainOrderFromOrderData, and does nothing once the
     * activity is gone. It acts only on status-record order data that is available. It writes the
     * order id into both the arguments and the restart intent, so a recreated or restarted screen
     * reopens the same order in edit mode.
     */
    private final Runnable m_mainOrderUpdater = new Runnable() {
        @Override
        public void run() {
            if (getActivityIfSafe() == null) {
                S.err("OrderEditFragment.onOrderSubmitted ignored: activity is missing or dead");
                return;
            }

            BaseOrderEditSubscription subscription = getSubscription();
			AbstractOrderData orderData = subscription != null ? subscription.orderData() : null;

			if (orderData instanceof AbstractOrderData.StatusRecordOrderData && orderData.dataAvailable()) {

                Bundle intentData = requireArguments();
                intentData.putLong("com.lannelor.act.order.orderId", subscription.orderId());
                // Once the order is active, force-submit mode is turned off in the arguments so a
                // recreated screen does not reuse it.
                if (orderData.isActive())
                    intentData.putBoolean(FORCE_SUBMIT_MODE, false);
                m_restartIntent.putExtra("com.lannelor.act.order.orderId", subscription.orderId());
                m_dataHolder.updateMainFromAbstractData(orderData);
                checkOrderIsDone();
                if (BaseUtils.isNull(orderData.algoStrategy()))  // if IBALGO do not touch order type
                    m_dataHolder.setOrderTypeFilterIfNeeded(orderData.getOrderType(), true);
                // Buttons, labels and visibility are refreshed after the holder is filled.
                // setVisible(true) undoes the hiding done in setAndInitDataHolder.
                checkButtons();
                m_dataHolder.checkLabels();
                m_dataHolder.setVisible(true);
                m_dataHolder.checkVisibility();
            }
        }
    };

    public boolean isClosePosition() {
		return m_closePosition;
	}

    public boolean isCloseSide() {
        return m_closeSide;
    }

    /**
     * Shared exit path. RESULT_OK is set only when the holder reports the order transmitted. The
     * isFinishing check makes a second call harmless, for example the delayed close after a cancel
     * racing a user exit.
     */
    private final Runnable m_exit = new NamedAction("exit") {
        @Override
        public void run()   // this is a common exit to the previous activity
        {
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
				H holder = BaseOrderEditFragment.this.dataHolder();
                if (holder != null && holder.isTransmitted()) {
                    //pass the result to the calling activity
                    activity.setResult(Activity.RESULT_OK);
                }
                activity.finish();
            }
        }
    };
	protected final FullSearch m_fullSearch = new FullSearch();

	/**
	 * Goes by the contract details captured in onBaseCreateViewGuarded; it is false before then.
	 */
	public boolean isOvernight() { return m_contractDetails != null && m_contractDetails.conidEx().isOvernight(); }

	/**
	 * The switch is offered only for new orders with contract details and arguments. It is allowed
	 * when the current contract is not overnight, or when a previous contract is stored to return
	 * to. Example: a new order opened directly on an overnight contract with no previous contract
	 * gives false.
	 */
	public boolean allowOvernightTradingSwitch() {
		QuotePersistentItem details = contractDetails();
		Bundle args = getArguments();

		return !isEditMode() && details != null && args != null
			  && (!details.conidExchObj().isOvernight()
			         || args.getParcelable("com.lannelor.contractdetails.data.previous") != null);
	}

	/**
	 * Opens contract search for order creation. Any side other than 'B' or 'S' falls back to 'B'.
	 * Call textToSearch before running to seed the query.
	 */
	public class FullSearch extends NamedAction {
		public String m_textToSearch;
		public FullSearch() { super("full_search"); }

		@Override
		public void run() {
			//
			// open contract search to create an order for the current side
			//
			char side = m_side == 'B' || m_side == 'S' ? m_side : 'B';
			FragmentActivity activity = getActivityIfSafe();
			if (activity != null) {
				Intent intent = QueryContractStarter.searchIntentForOrderCreation(activity, side, m_textToSearch, true);
				startActivity(intent);
			}
		}

		public void textToSearch(String textToSearch) { m_textToSearch = textToSearch; }
	}

	/**
	 * Equality compares names only, so two instances created by different fragment objects match.
	 * onResumeGuarded relies on this to recognize a stored exit action.
	 */
	public abstract static class NamedAction implements Runnable {
		public final String m_name;
		public NamedAction(String name) { m_name = name; }

		@Override
		public boolean equals(Object object) {
			if (object == this) return true;
			if (!(object instanceof NamedAction)) return false;
			return BaseUtils.equals(((NamedAction)object).m_name, m_name);
		}

		@Override
		public String toString() {
			return m_name;
		}
	}

	/**
	 * An order id that is null or zero means a new order; any other value means edit mode.
	 */
	public boolean isEditMode() {
        return m_orderId != null && !S.isZero(m_orderId);
    }

	public boolean isOrderEditModeWithRecord() {
		BaseOrderEditSubscription subscription = getSubscription();
		return subscription != null && subscription.orderData() != null && subscription.orderData().dataAvailable() && isEditMode();
	}

	/**
	 * Always false while the AllowedFeatures flag checked here is on. If the user already has any
	 * recurring investment, the Config flag is switched off for good and no ad is shown. Otherwise
	 * the ad also needs a record that allows recurring investments, a data holder whose account is
	 * eligible, and a manager that is not updating.
	 */
	public boolean showRecurringInvestmentAds(Record record) {

		if(AllowedFeatures.useHsbcUi()) {
			return false;
		}

		boolean showAds = Config.INSTANCE.showRecurringInvestmentOrderAds();
		if (showAds) {
			RecurringInvestmentManager recurringInvestmentManager;
			if ((recurringInvestmentManager = RecurringInvestmentManager.instance()).recurringInvestmentCount() > 0) {
				Config.INSTANCE.showRecurringInvestmentOrderAds(false);
				showAds = false;
			} else {
				showAds = showAds
						   && record.allowRecurringInvestments()
						   && m_dataHolder != null
						   && recurringInvestmentManager.isAccountEligibleForRecurringInvestments(m_dataHolder.account())
						   && !recurringInvestmentManager.isUpdating();
			}
		}
		return showAds;
	}

	/**
	 * OCA predicates: a group id makes the order secondary, and a child order id decides between
	 * editing that child and creating a new one.
	 */
	public boolean isOCASecondaryOrder() { return !BaseUtils.isNull(m_ocaGroupId); }
	public boolean isNewOCASecondaryOrder() { return isOCASecondaryOrder() && BaseUtils.isNull(m_ocaGroupChildOrderId); }
	public boolean isOCASecondaryOrderEdit() { return isOCASecondaryOrder() && !BaseUtils.isNull(m_ocaGroupChildOrderId); }

	@Override
	abstract public FragmentActivity activity();

	public abstract void hideOvernightTradingAd();
	public abstract AlertDialog createOvernightTradingSwitchDialog(Bundle params);

    //
    // order management
    //
	public abstract void processOrderRules(OrderRulesResponse orderRules, final char side);
	public abstract void updateRecurringInvestmentAds(final Record record);
	public abstract void processIbalgoConfig();
	public abstract void processIbalgoParameters();
    public abstract void onOrderSubmitted(Long orderId);
    public abstract void onOrderDone(String status);
    @Override
    public abstract void updateContactOrders();   // update list of orders for contract
    public abstract void resetSliders();

	public abstract void transmitOrder();
    public void checkButtons() {}

	/**
	 * Requires the data holder to be set.
	 */
	public OrderDataParcelable getOrderData(OrderDataParcelable.ParcelableContext context) {
        return dataHolder().getParcelable(context);
    }

    public abstract String getNameForLog();

    @Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		//
		// set order data
		//
		if (savedInstanceState != null) {
			initOrderEditState(savedInstanceState);
		}

		m_intentData = new Intent();
		m_intentData.putExtras(getArguments());
		m_contract = ContractSelectedParcelable.getFromIntent(m_intentData);
		m_side = m_intentData.getCharExtra("com.lannelor.act.contractdetails.orderSide", 'B');
        m_record = findRecord(m_contract);

		m_comboConidex = m_intentData.getStringExtra("com.lannelor.activity.order.open.combo.conid");
        m_initialDominantPrice = m_intentData.getDoubleExtra("com.lannelor.act.order.initial_dominant_price", Double.MAX_VALUE);
        m_initialOrderType = S.isNull(m_initialDominantPrice) ? OrderTypeToken.NULL : OrderTypeToken.LIMIT;
		String avail = m_intentData.getStringExtra("com.lannelor.form.quotes.mktDataAvailability");
		if (BaseUtils.isNotNull(avail)) {
			// An availability passed by the caller overwrites the one on the shared record.
			m_record.mktDataAvailability(avail);
		}
		m_restartIntent = createIntentForRestart();
    }

    public abstract void initOrderEditState(Bundle savedInstanceState);

    /**
     * Does nothing without a data holder. CancelOrderLogic calls back into this fragment as its
     * ICancelOrderDataProvider, for example cancelIsAllowed and cancelStarted.
     */
    public void cancelOrder() {
		CancelOrderLogic logic = new CancelOrderLogic(this);
		H dataHolder = dataHolder();
		if (dataHolder != null) {
			logic.startToCancel(dataHolder.account());
		}
    }

	public Record findRecord(ContractSelectedParcelable contract) { return Control.instance().getRecord(contract); }

	/**
	 * Copies a fixed set of argument keys into a new intent for the same activity class, with a
	 * fresh activity counter and sameRecord set to true. The order id defaults to 0 when absent;
	 * combo and partition ids are copied only when present. getActivity must not be null here.
	 */
	public Intent createIntentForRestart() {
		final Intent intent = new Intent(getContext(), getActivity().getClass());

		Bundle data = new Bundle(getArguments());
		intent.putExtra("com.lannelor.intent.counter", ISharedBaseActivity.getNextActivityCounter());
		intent.putExtra("com.lannelor.contractdetails.data", (ContractSelectedParcelable) data.getParcelable("com.lannelor.contractdetails.data"));
		intent.putExtra("com.lannelor.contractdetails.data.previous", (ContractSelectedParcelable) data.getParcelable("com.lannelor.contractdetails.data.previous"));
		intent.putExtra("com.lannelor.act.contractdetails.orderSize", data.getDouble("com.lannelor.act.contractdetails.orderSize"));
		intent.putExtra("com.lannelor.act.contractdetails.orderSide", data.getChar("com.lannelor.act.contractdetails.orderSide"));
		intent.putExtra("com.lannelor.act.contractdetails.orderClose", data.getBoolean("com.lannelor.act.contractdetails.orderClose"));
		intent.putExtra("com.lannelor.activity.orders.sameRecord", true);
		intent.putExtra("com.lannelor.form.quotes.mktDataAvailability", data.getString("com.lannelor.form.quotes.mktDataAvailability"));
		intent.putExtra("com.lannelor.act.contractdetails.orderOrigin", data.getString("com.lannelor.act.contractdetails.orderOrigin"));
		intent.putExtra("com.lannelor.act.order.orderId", data.getLong("com.lannelor.act.order.orderId", 0L));
		intent.putExtra("com.lannelor.act.order.oca_group_id", data.getString("com.lannelor.act.order.oca_group_id"));
		intent.putExtra("com.lannelor.act.order.oca_child_order_id", data.getString("com.lannelor.act.order.oca_child_order_id"));
        String comboConidex;
        if (BaseUtils.isNotNull(comboConidex = data.getString("com.lannelor.activity.order.open.combo.conid"))) {
            intent.putExtra("com.lannelor.activity.order.open.combo.conid", comboConidex);
        }
        String partitionId;
        if (BaseUtils.isNotNull(partitionId = data.getString("com.lannelor.pportfolio.partition.id"))) {
            intent.putExtra("com.lannelor.pportfolio.partition.id", partitionId);
        }
		return intent;
	}

	/**
	 * Returns the edit state cast to the caller's type. When the bundle has none, it logs an error
	 * and returns null.
	 */
	@CallSuper
	public <E extends BaseOrderEditState> E restoreOrderEditState(Bundle bundle) {
		BaseOrderEditState state = bundle.getParcelable("com.lannelor.act.order.edit_state");
		if (state == null) {
			S.err(getClass().getSimpleName() + ".onCreateGuarded com.lannelor.act.order.edit_state was not found in bundle");
		}

		return (E)state;
	}

	@CallSuper
	public void onBaseCreateViewGuarded(android.view.View view, Bundle savedInstanceState) {
		m_contractDetails = m_contract != null ? m_contract.quoteItem() : null;
		m_predefinedSize = m_intentData != null ? Math.abs(m_intentData.getDoubleExtra("com.lannelor.act.contractdetails.orderSize", 0)) : 0;
		m_closePosition = m_intentData != null && m_intentData.getBooleanExtra("com.lannelor.act.contractdetails.orderClose", false);
		m_closeSide = m_intentData != null && m_intentData.getBooleanExtra("com.lannelor.act.contractdetails.orderCloseSide", false);
		m_origin = m_intentData != null ? m_intentData.getStringExtra("com.lannelor.act.contractdetails.orderOrigin") : null;
		m_orderId = m_intentData != null ? m_intentData.getLongExtra("com.lannelor.act.order.orderId", 0) : 0;
		m_partitionId = m_intentData != null ? m_intentData.getStringExtra("com.lannelor.pportfolio.partition.id") : null;

		m_ocaGroupId = m_intentData != null ? m_intentData.getStringExtra("com.lannelor.act.order.oca_group_id") : null;
		m_ocaGroupChildOrderId = m_intentData != null ? m_intentData.getStringExtra("com.lannelor.act.order.oca_child_order_id") : null;
		if (savedInstanceState != null) {
			m_localOrderId = savedInstanceState.getString("com.lannelor.act.order.localOrderId");
			m_orderData = savedInstanceState.getParcelable("com.lannelor.act.order.orderData");
			// take the saved order id only when none came with the intent
			if (m_orderId == 0) {
				m_orderId = savedInstanceState.getLong("com.lannelor.act.order.orderId");
			}
			m_addedToRecentItems = savedInstanceState.getBoolean(SAVED_STATE_ADDED_TO_RECENT, false);
		}

        // When an existing OCA child is edited without saved data, its stored order data is loaded
        // from the OCA data manager.
        if (isOCASecondaryOrderEdit() && m_orderData == null) {
            m_ocaSavedOrderData = OneCancelsAnotherDataManager.instance().getOrderById(m_ocaGroupChildOrderId).orderData();
        }

		// A saved local id is kept. Otherwise an OCA edit reuses the child's id, and anything else
		// uses elapsed realtime millis as a string, e.g. "8412345".
		if (m_localOrderId == null) {
			m_localOrderId = isOCASecondaryOrderEdit() ? m_ocaGroupChildOrderId : Long.toString(SystemClock.elapsedRealtime());
		}
		m_placeHolder = view.findViewById(R.id.placeholder);
	}

	@CallSuper
	@Override
	public void onResumeGuarded () {
		final BaseOrderEditSubscription subscription = getSubscription();
		OrderRulesResponse orderRules = subscription != null ? subscription.orderRules() : null;
		if (orderRules != null && !m_dataHolder.isUpdatedFromRules()) {
			m_dataHolder.updateFromOrderRules(orderRules, m_side);
		}
		Bundle intentData = getArguments();
		if (m_orderData == null && intentData != null) {
			m_orderData = intentData.getParcelable("com.lannelor.act.order.orderData");
		}
        //
        // Set/Change action for exit
        //
        if (subscription != null) {
            // The stored exit action may come from an earlier instance of this fragment. Because
            // NamedAction compares by name, it is swapped for this instance's object, whose outer
            // reference is the current fragment.
            final Runnable action = subscription.onExitOkAction();
            if (BaseUtils.equals(action, m_exit)) {
                subscription.onExitOkAction(m_exit);
            } else if (BaseUtils.equals(action, m_fullSearch)) {
                subscription.onExitOkAction(m_fullSearch);
            }
            updateExitDialogAction(subscription.onExitOkAction());
        }

		RecurringInvestmentManager.instance().updateRecurringInvestmentsDataIfNeeded(requireContext());
    }

	public Record getRecordOrSnapshot() {
		if (isSnapshotRecordEligible()) {
			return getSnapshotRecord();
		}
		return m_record;
	}

	@CallSuper
	@Override
	public void onPostResumeGuarded() {
        super.onPostResumeGuarded();

		H dataHolder = dataHolder();
		if (dataHolder == null) return;

		BaseOrderEditSubscription subscription = getSubscription();
		OrderRulesResponse orderRules = subscription != null ? subscription.orderRules() : null;
        dataHolder.resetChangedByUser();
        //
        // Pre-fill it with saved order data if there is any
        // Else do it initial default data re-fill
        //
        if (m_orderData != null) {
            updateFromSavedState(m_orderData);
            // Cleared so the same saved data is not applied again on the next resume.
            m_orderData = null;
        } else if (m_orderId == null && orderRules != null && !subscription.updatedFromOrderRules()) {
            updateFromDefaultData();
        }
        //
        // Restore order change flags in case if there was edit state
        //
        restoreOrderDataDirtyFlagsIfNeeded();
        //
        // Update portion
        //
        updateMainOrderFromOrderData();
        //
        // Set view buttons
        //
        checkButtons();
	}

    public void updateFromSavedState(OrderDataParcelable orderData) {
        m_dataHolder.updateFromAbstractData(orderData);
    }

    /**
     * ORs each saved flag into the holder item with the same index and invalidates that item. The
     * saved array must have been taken from a holder with the same item order and at least as many
     * items. The flags are cleared afterwards, so this runs once per saved state.
     */
    public void restoreOrderDataDirtyFlagsIfNeeded() {
		BaseOrderEditState orderEditState = orderEditState();
		if (orderEditState == null) return;
        final boolean[] changeFlags = orderEditState.orderDataFlags();
        final H dataHolder = dataHolder();
        if (changeFlags != null && dataHolder != null) {
            for (int i=0; i<dataHolder.size(); i++) {
                final AOrderParamItem orderData = dataHolder.get(i);
                orderData.changedByUser(orderData.changedByUser() || changeFlags[i]);
                orderData.invalidate();
            }
			orderEditState.orderDataFlags(null);
        }
    }

    /**
     * Takes a snapshot of each item's changed-by-user flag, in holder index order. The data holder
     * must be set.
     */
    public void saveOrderDataDirtyFlags() {
		BaseOrderEditState orderEditState = orderEditState();
		if (orderEditState == null) return;
        final H dataHolder = dataHolder();
        final boolean[] changeFlags = new boolean[dataHolder.size()];
        for (int i=0; i<dataHolder.size(); i++) {
            final AOrderParamItem orderData = dataHolder.get(i);
            changeFlags[i] = orderData.changedByUser();
        }
		orderEditState.orderDataFlags(changeFlags);
    }

    @Override
    public void onViewCreatedGuarded(View v, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(v, savedInstanceState);
        m_exitDialog = new SuppressibleDialog(getActivity(), 20)
        {
            @Override
            public void onCreate(Bundle savedInstanceState) {
                setMessage(R.string.ARE_YOU_SURE_YOU_WANT_TO_LEAVE);
                setNegativeButton(L.getString(R.string.NO), null);
                setPositiveButton(L.getString(R.string.YES), () -> {
                    BaseOrderEditSubscription subscription = getSubscription();
                    Runnable action = subscription != null ? subscription.onExitOkAction() : null;
                    if (action != null) {
                        action.run();
                    }
                });
                super.onCreate(savedInstanceState);
            }
        };

		m_tradingIneligibilityReasonsContainer = v.findViewById(R.id.trading_ineligibility_reasons_container);
		m_tradingIneligibilityReasonsTextView = v.findViewById(R.id.trading_ineligibility_reasons);

		Fragment alertDialogFragment = activity()
				.getSupportFragmentManager()
				.findFragmentByTag(ORDER_CONDITIONS_REMOVE_DIALOG_TAG);

		if (alertDialogFragment != null) {
			((AlertDialogFragment)alertDialogFragment).setOnAlertDialogFragmentListener(m_alertDialogListener);
		}
	}

    /**
     * A null action becomes m_exit. The subscription and the exit dialog always receive the same
     * action. m_exitDialog must already exist, so call this only after onViewCreatedGuarded.
     */
    public void updateExitDialogAction(Runnable action)
    {
        if (action == null)
            action = m_exit;

        final BaseOrderEditSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.onExitOkAction(action);
        }
        m_exitDialog.setDefaultAction(action);
    }

    /**
     * Ineligibility reasons are shown only when the user has trading permission and the record
     * lists reasons; every other case hides the container.
     */
    public void updateFromRecordImpl(Record record)
	{
		if (TradingPermissionsTradingUtils.hasTradingPermission(record)) {
			String[] reasons = record.tradingIneligibilityReasons();
			if (reasons != null) {
				m_tradingIneligibilityReasonsContainer.setVisibility(View.VISIBLE);
				m_tradingIneligibilityReasonsTextView.setText(TradingPermissionsTradingUtils.formatTradingIneligibilityReasons(reasons));
			}
			else {
				m_tradingIneligibilityReasonsContainer.setVisibility(View.GONE);
			}
		}
		else {
			m_tradingIneligibilityReasonsContainer.setVisibility(View.GONE);
		}

        // A missing contract, or one without a symbol, is rebuilt from the record when the record
        // has an underlying.
        if ((m_contract == null
		   || BaseUtils.isNull(m_contract.contractInfo().symbol()) || BaseUtils.isNull(m_contract.contractInfo().symbol()))
				&& (BaseUtils.isNotNull(record.underlying())))
        {
			// Java evaluates format arguments left to right, so the old contract is captured
			// before the assignment replaces it, and the log shows old then new.
			m_logger.warning(String.format("Replaced contract data '%s' by '%s'", m_contract, (m_contract = ContractSelectedParcelable.createFromRecord(record))));
        }
    }
    /**
     * Marks back navigation on the subscription, which must exist. A confirmation is shown only
     * when the user changed a field; otherwise the action runs at once.
     */
    public void navigateAway(Runnable action) {
		getSubscription().backNavigation(true);
		H dataHolder = dataHolder();
		if (dataHolder != null && dataHolder.isChangedByUser()) {
			// confirm to exit order window only if an information has been entered
			updateExitDialogAction(action);
			// exit order-entry flow safely after confirmation
			m_exitDialog.showDialog();
		} else {
			// if information is not entered navigate back immediately to the caller
			action.run();
		}
    }

    public void navigateAway() {
	    navigateAway(m_exit);
    }

	/**
	 * Order data is written to the arguments as well as outState, so onResumeGuarded can pick it
	 * up from the arguments when m_orderData is empty.
	 */
	public void onBaseSaveInstanceGuarded(Bundle outState) {
		outState.putString("com.lannelor.act.order.localOrderId", m_localOrderId);
        outState.putBoolean(SAVED_STATE_ADDED_TO_RECENT, m_addedToRecentItems);

		OrderDataParcelable orderData = getOrderData(OrderDataParcelable.ParcelableContext.SAVE_STATE);
		if (orderData != null) {
			outState.putParcelable("com.lannelor.act.order.orderData", orderData);

			Bundle intentData = getArguments();
			if (intentData != null) {
				intentData.putParcelable("com.lannelor.act.order.orderData", orderData);
			}
		}

		if (m_orderId != null) {
			outState.putLong("com.lannelor.act.order.orderId", m_orderId);
		}
	}

	/**
	 * Inserts the record into recent items at most once per screen; the flag survives recreation
	 * through saved state.
	 */
	public void updateRecentlyVisited(Record record) {
		if (!m_addedToRecentItems) {
			RecentVisitedHelper.insertOrUpdateRecentRecordIfAllowed(getActivity(), record.conidExchObj(), SecType.get(record.secType()));
			m_addedToRecentItems = true;
		}
	}

	/**
	 * The holder stays hidden until m_mainOrderUpdater shows it. A zero order id is cleared to
	 * null and the screen starts in new-order mode.
	 */
	public void setAndInitDataHolder(H dataHolder) {

		m_dataHolder = dataHolder;
		m_dataHolder.setVisible(false);
		if (BaseUtils.isNull(m_orderId) || !S.isZero(m_orderId)) {
			initWithOrderEditMode();
		} else {
			orderId(null);
			initWithNewOrderMode();
		}

		BaseOrderEditState orderEditState = orderEditState();
		char sideFromState;
		// The edit state must not be null here. A saved side other than '\0' overrides the side
		// from the intent.
		if ((sideFromState = orderEditState.side()) != '\0') {
			m_side = sideFromState;
		}

		m_logger.log(" (for " + m_contract.contractInfo().toString() + "). Side: " + m_side, true);
		// Sides other than 'B' and 'S' leave the holder side untouched.
		if (m_side == 'B' || m_side == 'S') {
			initWithOrderSide(m_side);
		}
	}

    /**
     * On each layout, the placeholder height is set to the parent's height minus prevView's top
     * plus bottomPanelExtraPadding(). Example: a parent 1000 tall and a prevView top of 600 give
     * 400. It is written only when it changed, so requestLayout does not repeat on every pass.
     */
    public void setupToIncreaseOeHeight(final View parentView, final View prevView) {
        if (m_placeHolder != null) {
            parentView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
				int lastView = parentView.getBottom() - parentView.getTop();
				int dataHolder = lastView - prevView.getTop() + bottomPanelExtraPadding();
				if (m_placeHolder.getLayoutParams().height != dataHolder) {
					m_placeHolder.getLayoutParams().height = dataHolder;
					m_placeHolder.requestLayout();
				}
			});
        }
    }

    /**
     * Hook for subclasses to add extra height under the order panel.
     */
    public int bottomPanelExtraPadding() {
        return 0;
    }

	public void initWithOrderSide(char side) { m_dataHolder.side(side); }
	public void initWithNewOrderMode() {
        checkButtons();
	}
	public void initWithOrderEditMode() { m_dataHolder.setOrderEditMode(); }

    /**
     * Turns the ad flag off before opening the recurring investment SSO. The data holder must be
     * set, and nothing happens when no account is selected.
     */
    public void openRecurringInvestments() {
        final Account acccount = dataHolder().account();
        if (acccount != null) {
            Config.INSTANCE.showRecurringInvestmentOrderAds(false);
			final FragmentActivity activity = getActivity();
			if (activity != null) {
				RecurringInvestmentManager.createRecurringInvestmentSso(activity, record().conidExchObj().conid(), acccount.accountOrAccountCode());
			} else {
				logger().err("createOrModifyRecurringInvestment. Can't open SSO action. Activity is null");
			}
        }
    }

	public void updateMainOrderFromOrderData() { runOnUiThread(m_mainOrderUpdater); }
	/**
	 * update order entry with pre-filled portion of default data
	 */
	public void updateFromDefaultData() {
		updateFromDefaultData(null);
	}
	/**
	 * Applies the subscription's order data to the holder as defaults, skipping presets of the
	 * given type; null skips none. Any presets error message is shown afterwards.
	 */
	public void updateFromDefaultData(OrderRulesType skipPresetsOfType) {
		m_dataHolder.updateFromAbstractData(((BaseOrderEditSubscription)getSubscription()).orderData(), true, skipPresetsOfType);
		showPresetsErrorMessageIfNeeded();
    }

	public void checkOrderIsDone() {
		final BaseOrderEditSubscription subscription = getSubscription();
		if (subscription != null) {
			String status = (String) subscription.orderData().getOrderStatus();
			checkOrderIsDone(status);
		}
	}

	/**
	 * A done status marks the holder done and calls the subclass hook. A "Cancelled" status also
	 * closes the screen 2000 ms later through m_exit on the UI thread, unless the checked
	 * AllowedFeatures flag is on.
	 */
	public void checkOrderIsDone(final String status) {
		if (OrderStatus.orderDone(status)) {
			m_dataHolder.setOrderDone();
            onOrderDone(status);
        }
        //
        // close the screen shortly after the order got cancelled
        //
        if ("Cancelled".equals(status) && !AllowedFeatures.useHsbcUi()) {
            Timer.runLater("SelfDestructor", 2000, () -> runOnUiThread(m_exit));
        }
    }

    /**
     * The record key is cast to Long and used as the order id, so the intent opens the order in
     * edit mode with no origin.
     */
    public static Intent getStartIntent(final Context context, final OrderDataRecord through, final Boolean sameRecord, final Double dominantPrice) {
        Character side = through.side();
        Long orderId = (Long) through.key();

        return getStartIntent(context, sameRecord, dominantPrice, getContractData(through), side, orderId, null, through.mktDataAvailability());
    }

    /**
     * Builds contract data from the order record alone; the symbol is also used as the underlying.
     */
    private static ContractSelectedParcelable getContractData(OrderDataRecord order) {
        return new ContractSelectedParcelable(
                new QuotePersistentItem.Builder(new ConidEx(order.conidExch()))
                        .underlying(order.symbol())
                        .companyName(order.companyName())
                        .secType(order.secType())
                        .symbol(order.symbol())
                        .description(
								order.contractDescription1()
								, order.contractDescription2()
								, order.contractDescription3()
								, order.contractDescription4()
						)
                        .listingExch(order.listingExchange())
                        .build()
        );
    }

    /**
     * With an order id, the price goes under the dominant_price key. Without one, it goes under
     * initial_dominant_price, which onCreateGuarded reads to choose LIMIT. Any non-null
     * sameRecord, including false, stores true.
     */
    public static Intent getStartIntent(final Context context, final Boolean sameRecord, final Double dominantPrice, final ContractSelectedParcelable contract, Character side, Long orderId, String origin, String mktDataAvailability) {
        final Intent res = new Intent(context, SharedFactory.getClassProvider().getOrderEditActivity());
        res.putExtra("com.lannelor.contractdetails.data", contract);
        res.putExtra("com.lannelor.act.contractdetails.orderSide", side);
        if (orderId != null) {
            res.putExtra("com.lannelor.act.order.orderId", orderId);
            if (dominantPrice != null) {
                res.putExtra("com.lannelor.act.order.dominant_price", dominantPrice);
            }
        } else if(dominantPrice != null) {
            res.putExtra("com.lannelor.act.order.initial_dominant_price", dominantPrice);
        }

        if (sameRecord != null)
            res.putExtra("com.lannelor.activity.orders.sameRecord", true);

        if (BaseUtils.isNotNull(origin)) {
            res.putExtra("com.lannelor.act.contractdetails.orderOrigin", origin);
        }
		if (BaseUtils.isNotNull(mktDataAvailability)) {
			res.putExtra("com.lannelor.form.quotes.mktDataAvailability", mktDataAvailability);
		}
        return res;
    }

	public Record getSnapshotRecord() {
		return Control.instance().getSnapshotRecord(m_record.conidExch());
	}

	public abstract void addOvernightTradingAdIfNeeded(View adView, OrderRulesResponse orderRules);

	/**
	 * Subscribes to secondary rules only when the holder can build a presets request for the given
	 * type.
	 */
	public void requestSecondaryRules(final OrderRulesType type, final boolean manualOrderRulesRequestMode) {
		H dataHolder = dataHolder();
		JSONObject request = dataHolder != null ? dataHolder.createSecondaryOrderRulesRequestPresets(type, manualOrderRulesRequestMode) : null;
		if (request != null) {
			((BaseOrderSubscription) getOrCreateSubscription()).subscribeSecondaryOrderRules(type, request);
		}
	}

	@Override
    public Dialog onCreateDialog(int dialogId, Bundle arguments, Activity activity) {
        Dialog out = null;
        switch (dialogId)
        {
			case 20: { out = m_exitDialog; break; }
            case 11:
            {
                // OK transmits the order; Cancel releases the transmit lock.
                out = BaseUIUtil.createOKCancelDialog(getContext(), R.string.TRANSMIT_ORDER_CONFIRM, ORDER_TRANSMITER, TRANSMIT_UNLOCKER);
                out.setCancelable(true);
	            break;
            }
            case 12:
            {
                if (AllowedFeatures.impactBuild()) {
					out = new ImpactOrderCancelDialog(activity, 12, ORDER_CANCELER);
                } else {
					out = BaseUIUtil.createOKCancelDialog(getActivity(), L.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER), R.string.YES, R.string.NO, ORDER_CANCELER, null);
                }
                break;
            }

            case 13: { out = getSubscription().confirmationDialog(); break; }   // confirm order submission
            case 16: { out = getSubscription().warningDialog(); break; }        // submit warning
            case 124: { out = InvalidPresetsDialog.createDialog(activity, arguments); break; }
            case 165: {
				// The warning text is filled with the trading currency and price magnifier passed
				// in the dialog arguments.
				String msg = L.getString(R.string.CASH_QTY_ORDER_WITH_PRICEMAG_WARNING, arguments.getString("com.lannelor.order.rule.trading.currency"), arguments.getString("com.lannelor.order.rule.price.magnifier"));
				SuppressibleDialogEx dlg = new SuppressibleDialogEx(activity, 165, null, null, msg);
				dlg.setNegativeButton(null, null);
				dlg.setPositiveButton(L.getString(R.string.OK), null);
				out = dlg;
				 break;
			}
			case 200: {
            	out = createOvernightTradingSwitchDialog(arguments);
				break;
			}
        }

        return out != null ? out : super.onCreateDialog(dialogId, arguments, activity);
    }

	@CallSuper
	@Override
	public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Every dialog prepared here releases the subscription's transmit lock when dismissed.
		dialog.setOnDismissListener(m_dialogDismissListener);
		return super.onPrepareDialog(id, dialog, args);
	}

	private final DialogInterface.OnDismissListener m_dialogDismissListener = dialog -> getSubscription().transmitLock(false);

	@Override
    public void onDestroyViewGuarded() {
		if (m_exitDialog != null) {
			m_exitDialog.setDefaultAction(null);
			m_exitDialog = null;
		}

        super.onDestroyViewGuarded();
        final H destroyable = dataHolder();
        if (destroyable != null)
            destroyable.destroy();
    }

    /**
     * Passing false always installs a new listener; passing true installs one only when none
     * exists. The subscription must exist.
     */
    public void setRecordListener(boolean checkRecord) {
        BaseOrderEditSubscription subscription = getSubscription();

        if (!checkRecord || subscription.recordListener() == null) {
            FlagsHolder flagHolder = createFlagHolders();
            subscription.recordListener(new RecordListener(this, flagHolder));
        }
    }

	public FlagsHolder createFlagHolders() { return new FlagsHolder(FLAGS); }

    private final Runnable ORDER_CANCELER = () -> cancelOrder();
    private final Runnable ORDER_TRANSMITER = () -> transmitOrder();
    private final Runnable TRANSMIT_UNLOCKER = () -> getSubscription().transmitLock(false);
    /**
     * May be called off the UI thread; the update is posted to it.
     */
    @Override
    public void updateFromRecord(final Record record)
    {
        runOnUiThread(() -> updateFromRecordImpl(record));
    }

	/**
	 * Presets errors are not shown for rules of type ON_RESUME.
	 */
	public void showPresetsErrorMessageIfNeeded() {
		OrderRulesResponse orderRules = getSubscription().orderRules();
		OrderPresets presets = orderRules != null ? orderRules.orderPresets() : null;
		if (presets != null && orderRules.type() != OrderRulesType.ON_RESUME) {
			showPresetsErrorMessageIfNeeded(presets);
		}
	}

	/**
	 * Edits of existing orders skip the error dialog; new orders show it as dialog 124 with the
	 * message under ERROR_MESSAGE.
	 */
	public void showPresetsErrorMessageIfNeeded(OrderPresets presets) {
		String notAllowedOrder = presets != null ? presets.errorMessage() : null;

		if (BaseUtils.isNotNull(notAllowedOrder) && !isEditMode()) { // skip on edit (change) order
			Bundle args = new Bundle();
			args.putString("ERROR_MESSAGE", notAllowedOrder);
			showDialog(124, args);
		}
	}

    public IRecordListenable snapshotListenable() { return m_snapshotListenable; }

    /**
     * A separate listener object that forwards to updateFromRecord, so the snapshot listener is a
     * different object from the main one.
     */
    private final IRecordListenable m_snapshotListenable = this::updateFromRecord;

	/**
	 * Creates the subscription if needed, and adds the snapshot listener only once, when the data
	 * is incomplete.
	 */
	public void setSnapshotListenerIfNeeded() {
        if (isSnapshotRecordEligible()) {
	        BaseOrderEditSubscription subscription = (BaseOrderEditSubscription) getOrCreateSubscription();
	        if (subscription.snapshotRecordListener() == null) {
		        FlagsHolder flagHolder = createFlagHolders();
		        getSubscription().snapshotRecordListener(new RecordListener(m_snapshotListenable, flagHolder));
	        }
        }
    }

    public boolean isSnapshotRecordEligible() {
        return isIncompleteWithVdr();
    }

	/**
	 * Uses the live record's availability, which onCreateGuarded may have overwritten from the
	 * arguments.
	 */
	public boolean isIncompleteWithVdr() { return MktDataAvailability.isIncompleteWithVdr(record().mktDataAvailability()); }

	public boolean isDataDelayed() { return MktDataAvailability.DELAYED.valueContains(m_record.mktDataAvailability()); }

	/**
	 * True only for available order data whose status OrderStatus treats as done.
	 */
	public static boolean isOrderDone(AbstractOrderData order) {
		return order != null && order.dataAvailable() && OrderStatus.orderDone((String) order.getOrderStatus());
	}

	/**
	 * Field checks come first; any messages go to the subscription and stop the request. Otherwise
	 * a pending flag is set before asking for storage permission. If no request was needed, the
	 * flag is cleared and the preview is requested at once. If one was, storagePermissionsChanged
	 * re-runs this method once permission is granted.
	 */
	public void requestOrderPreviewWithIbkrEuCostReport() {
		BaseOrderEditSubscription subscription = locateSubscription();
		if (subscription == null) {
			S.err("BaseOrderEditFragment: failed to request Order Preview for IBKR EU Cost Report since no order subscription available.");
		} else {
			BaseOrderEntryDataHolder dataHolder = dataHolder();
			StringBuilder messages = dataHolder != null ? dataHolder.verifyFields() : null;
			if (BaseUtils.isNotNull(messages)) {
				subscription.setMessageState(
						messages.toString()
				);
			} else {
				subscription.shouldRequestIbkrEuCostReportAfterPermissionsChange(true);
				if (!PermissionsManager.requestExternalStoragePermissionsIfNeeded(activity())) {
					subscription.shouldRequestIbkrEuCostReportAfterPermissionsChange(false);
					subscription.requestOrderPreviewWithIbkrEuCostReport();
				} else {
					S.err("BaseOrderEditFragment.requestOrderPreviewWithIbkrEuCostReport: no external storage permission");
				}
			}
		}
	}

	/**
	 * Cancel is allowed only when logged in, order data is available and the order status permits cancelation.
	 */
	@Override
	public boolean cancelIsAllowed() {
		return Control.instance().isLoggedIn()
               && getSubscription().orderData().dataAvailable()
               && OrderStatus.cancelationAllowed(((String) getSubscription().orderData().getOrderStatus()));
	}

	@Override
	public void cancelStarted() {
		// Called by CancelOrderLogic when cancelling begins.
		getSubscription().setInCancelState();
	}

	@Override
	public Runnable negativeCalBack() {
		// Runs when the user declines the cancel; it releases the transmit lock and resets the
		// sliders.
		return () -> {
			getSubscription().transmitLock(false);
			resetSliders();
		};
	}

	@Override
	public ICancelOrderProcessor cancelOrderProcessor() {
		return getSubscription().orderCancelProcessor();
	}

	/**
	 * A new local id is generated only if one existed, and clearing the order id makes later
	 * checks treat the screen as a new order.
	 */
	public void clearFailedOrderState() {
		if (m_localOrderId != null) {
			m_localOrderId = Long.toString(SystemClock.elapsedRealtime());
		}
		orderId(null);
	}

	public abstract BaseOrderEditState orderEditState();

	public String localOrderId() { return m_localOrderId; }

    public Record record() { return m_record; }

	@Override
	public Long orderId() { return m_orderId; }

	public void orderId(Long orderId) { m_orderId = orderId; }

    public char side() { return m_side; }

    public String orderOrigin() { return m_origin; }

    @Override
    public DialogInterface.OnDismissListener dialogDismissListener() { return m_dialogDismissListener; }

    public String partitionId() { return m_partitionId; }
	public QuotePersistentItem contractDetails() { return m_contractDetails; }
    public H dataHolder() { return m_dataHolder; }

    public Intent restartIntent() { return m_restartIntent; }

	/**
	 * Once permission is granted, the pending download is restarted, and a deferred cost-report
	 * request is re-run on the UI thread.
	 */
	@Override
	public void storagePermissionsChanged(boolean value) {
		super.storagePermissionsChanged(value);
		if (value) {
			m_downloadManagerMediator.restartDownload();
			BaseOrderSubscription subscription = getSubscription();
			if (subscription != null && subscription.shouldRequestIbkrEuCostReportAfterPermissionsChange()) {
				BaseTwsPlatform.invokeInUIThread(this::requestOrderPreviewWithIbkrEuCostReport);
			}
		}
	}

	private TextView m_tradingIneligibilityReasonsTextView;
	private View m_tradingIneligibilityReasonsContainer;
	protected View m_placeHolder;

    public BaseOrderEditFragment.EUCostsDownloadManagerMediator downloadManagerMediator() { return m_downloadManagerMediator; }

	/**
	 * Acts only when the current contract is not overnight and the switch is allowed. A
	 * confirmation (dialog 200) is shown only when the user changed fields and that dialog is not
	 * suppressed.
	 */
	public void switchToOvernightTrading() {
		QuotePersistentItem details;
		if ((details = contractDetails()) != null && !details.conidExchObj().isOvernight()) {
			if (allowOvernightTradingSwitch()) {
				H holder = dataHolder();
				if (holder == null || !holder.isChangedByUser() || Suppressible.getDialogHidden(200)) {
					switchOvernightTrading(true);
				} else {
					Bundle args = new Bundle();
					args.putBoolean("com.lannelor.act.order.overnight_trading_enable_or_disable", true);
					showDialog(200, args);
				}
			}
		}
	}

	/**
	 * Dialog 208 goes through m_alertDialogListener, whose positive button removes the attached
	 * conditions. The tag check keeps it to one copy.
	 */
	public void showOrderConditionsRemoveDialog() {
		AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
		alertDialogFragment.setOnAlertDialogFragmentListener(m_alertDialogListener);
		alertDialogFragment.setArguments(AlertDialogFragment.createFragmentBundle(
				208,
				L.getString(R.string.DISCARD_ATTACHED_ORDER_CONDITIONS),
				L.getString(R.string.DISCARDED_CONDITIONS_WILL_BE_LOST),
				L.getString(R.string.CONTINUE),
				L.getString(R.string.CANCEL),
				true
		));

		FragmentManager fm = activity().getSupportFragmentManager();
		if (fm.findFragmentByTag(ORDER_CONDITIONS_REMOVE_DIALOG_TAG) == null) alertDialogFragment.show(fm, ORDER_CONDITIONS_REMOVE_DIALOG_TAG);
	}

	/**
	 * Dialog 209 is informational only and has no listener.
	 */
	public void showAccountNotSelectedDialog() {
		AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
		alertDialogFragment.setArguments(AlertDialogFragment.createFragmentBundle(
				209,
				null,
				L.getString(R.string.YOU_MUST_SPECIFY_ACCOUNT),
				L.getString(R.string.OK),
				null
		));

		FragmentManager fm = activity().getSupportFragmentManager();
		if (fm.findFragmentByTag(ACCOUNT_NOT_SELECTED_DIALOG_TAG) == null) alertDialogFragment.show(fm, ACCOUNT_NOT_SELECTED_DIALOG_TAG);
	}

	private final AlertDialogFragment.IAlertDialogFragmentListener m_alertDialogListener = new AlertDialogFragment.IAlertDialogFragmentListener() {
		@Override
		public void onClick(int dialogId, DialogInterface dialogInterface, int buttonId) {
			switch (dialogId) {
				case 208: {
					if (buttonId == Dialog.BUTTON_POSITIVE) {
						OrderConditionsController controller = m_dataHolder.orderConditionsController();
						if (controller != null) {
							controller.removeConditions();
						}
					}
					break;
				}
			}
		}

		@Override
		public void onCancel(int dialogId, DialogInterface dialogInterface) {

		}

		@Override
		public void onDismiss(int dialogId, DialogInterface dialogInterface) {

		}
	};

	/**
	 * Marks dialog id 201 as hidden in Suppressible before hiding the ad.
	 */
	public void hideAndSuppressOvernightTradingAd() {
		Suppressible.setDialogHidden(201);
		hideOvernightTradingAd();
	}

	/**
	 * sameRecord is set false because the contract changes. The current contract is always stored
	 * as the previous one so the switch can be undone. Turning overnight off needs a stored
	 * previous contract, and without one the activity finishes. Turning it on swaps in the
	 * previous contract, or builds one with the same conid on the OVERNIGHT exchange. Other
	 * combinations do nothing.
	 */
	public void switchOvernightTrading(boolean enable) {
		Intent intent = restartIntent();
		if (intent != null) {
			intent.putExtra("com.lannelor.activity.orders.sameRecord", false);
			ContractSelectedParcelable current = intent.getParcelableExtra("com.lannelor.contractdetails.data");
			ConidEx currContract = current.conidExchObj();
			if (currContract.isOvernight() && !enable) {
				Parcelable previous = intent.getParcelableExtra("com.lannelor.contractdetails.data.previous");
				if (previous != null) {
					intent.putExtra("com.lannelor.contractdetails.data", previous);
					intent.putExtra("com.lannelor.contractdetails.data.previous", current);
					restartActivityWithRestartIntent();
				} else {
					S.err("OrderEditFragment: Invalid state. Trying to switch off Overnight Trading on order entry that was originally opened for OVERNIGHT exchange");
					activity().finish();
				}
			} else if (!currContract.isOvernight() && enable) {
				Parcelable previous = intent.getParcelableExtra("com.lannelor.contractdetails.data.previous");
				if (previous != null) {
					intent.putExtra("com.lannelor.contractdetails.data", previous);
					intent.putExtra("com.lannelor.contractdetails.data.previous", current);
				} else {
					ConidEx conidEx = new ConidEx(currContract.conid(), "OVERNIGHT");
					QuotePersistentItem details = new QuotePersistentItem.Builder(conidEx)
							.copyFrom(current.quoteItem())
							.conidEx(conidEx)
							.listingExch("OVERNIGHT")
							.directedExchange("OVERNIGHT")
							.build();

					intent.putExtra("com.lannelor.contractdetails.data", new ContractSelectedParcelable(details));
					intent.putExtra("com.lannelor.contractdetails.data.previous", current);
				}

				restartActivityWithRestartIntent();
			}
		}
	}

	/**
	 * Finishes the activity and starts the restart intent. Without one, it restarts with the old
	 * intent under a fresh activity counter. The work always runs on the UI thread.
	 */
	public void restartActivityWithRestartIntent() {
		Runnable task = () -> {
            final Activity activity = getActivity();
            if (activity != null) {
                final Intent intent = restartIntent();
                if (intent != null) {
                    activity.finish();
                    activity.startActivity(intent);
                } else {
                    final Intent oldIntent = activity.getIntent();
                    oldIntent.putExtra("com.lannelor.intent.counter", ISharedBaseActivity.getNextActivityCounter());

                    activity.finish();
                    startActivity(oldIntent);
                }
            } else if (BaseDeviceInfo.instance().isDailyOrDevBuild()) {
                logger().warning(".restartActivityWithRestartIntent not executed. Activity is null");
            }
        };

        if (IbCommonUtils.isUiThread()) {
            task.run();
        } else {
            runOnUiThread(task);
        }
	}

	/**
	 * Builds an intent carrying only contract, side and OCA ids. A null child id opens a new
	 * secondary order; a non-null one edits that child.
	 */
	public static Intent createIntentForOCAGroupOrder(
			Activity activity
			, ContractSelectedParcelable contract
			, char side
			, String ocaGroupId
			, String childOrderId
	) {
		Intent intent = new Intent(activity, SharedFactory.getClassProvider().getOrderEditActivity());
		intent.putExtra("com.lannelor.contractdetails.data", contract);
		intent.putExtra("com.lannelor.act.contractdetails.orderSide", side);
		intent.putExtra("com.lannelor.act.order.oca_group_id", ocaGroupId);
		intent.putExtra("com.lannelor.act.order.oca_child_order_id", childOrderId);

		return intent;
	}

	/**
	 * Opens a new OCA secondary buy order on the current contract with a fixed group id literal;
	 * simulateOCAOrderEdit instead edits the child stored in s_simulatedOCALocalOrderId.
	 */
	public void simulateNewOCAOrder() {
		ContractSelectedParcelable contract = restartIntent().getParcelableExtra("com.lannelor.contractdetails.data");

		Intent intent = createIntentForOCAGroupOrder(
				activity()
				, contract
				, 'B'
				, "83"
				, null
		);

		startActivity(intent);
	}

	public void simulateOCAOrderEdit() {
		ContractSelectedParcelable contract = restartIntent().getParcelableExtra("com.lannelor.contractdetails.data");

		Intent intent = createIntentForOCAGroupOrder(
				activity()
				, contract
				, 'B'
				, "83"
				, s_simulatedOCALocalOrderId
		);

		startActivity(intent);
	}
}
