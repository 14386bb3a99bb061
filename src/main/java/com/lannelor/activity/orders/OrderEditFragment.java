package com.lannelor.activity.orders;

import account.Account;
import account.AccountAnnotateData;
import account.AllocationDataHolder;

import amc.persistent.QuotePersistentItem;
import amc.util.TwsColor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseFragmentLogic;
import com.lannelor.activity.combo.webapp.WebAppComboActivity;
import com.lannelor.activity.contractdetails.ChildOrdersTableModel;
import com.lannelor.activity.contractdetails.ContractDetailsData;
import com.lannelor.activity.contractdetails2.LegDataSectionWrapper;
import com.lannelor.activity.main.IAwayNavigationActivity;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.navmenu.NavigationDrawer;
import com.lannelor.activity.performancedetails.PerformanceDetailsExpandableHeader;
import com.lannelor.activity.performancedetails.PerformanceDetailsWebAppFragment;
import com.lannelor.activity.performancedetails.PerformanceDetailsWebAppSubscription;
import com.lannelor.activity.performancedetails.PerformanceDetailsWebappFragmentSubscription;
import com.lannelor.activity.trades.TradingSettingsActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.alerts.AlertsDialogFactory;
import com.lannelor.shared.activity.alerts.AlertsUtility;
import com.lannelor.shared.activity.base.ActivityStateMask;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.contractdetails.SnapshotDialog;
import com.lannelor.shared.activity.liveorders.LiveOrdersTableModel;
import com.lannelor.shared.activity.orders.BaseOrderEditFragment;
import com.lannelor.shared.activity.orders.BaseOrderEditSubscription;
import com.lannelor.shared.activity.orders.BaseOrderEntryDataHolder;
import com.lannelor.shared.activity.orders.CancelOrderLogic;
import com.lannelor.shared.activity.orders.FractionalSizeUtils;
import com.lannelor.shared.activity.orders.ManualCancelTimeDialog;
import com.lannelor.shared.activity.orders.OneCancelsAnotherController;
import com.lannelor.shared.activity.orders.OrderAccountRelatedData;
import com.lannelor.shared.activity.orders.OrderConditionsController;
import com.lannelor.shared.activity.orders.OrderDataParcelable;
import com.lannelor.shared.activity.orders.OrderEntryDataHolder;
import com.lannelor.shared.activity.orders.OrderParamItemWheelEditor;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.chart.ChartSettingsDialog;
import com.lannelor.shared.chart.ChartTraderLinePriceType;
import com.lannelor.shared.chart.IPriceSelectProvider;
import com.lannelor.shared.crypto.ContractClarificationUILogic;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.msg.Suppressible;
import com.lannelor.shared.msg.SuppressibleDialog;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.ui.OrderEntryExpandableHeader;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.ui.component.RoundFrameLayout;
import com.lannelor.shared.ui.component.SafeListView;
import com.lannelor.shared.ui.component.TwsSlider;
import com.lannelor.shared.ui.table.AdjustableTextView;
import com.lannelor.shared.ui.tooltip.Tooltip;
import com.lannelor.shared.ui.tooltip.TooltipFactory;
import com.lannelor.shared.ui.tooltip.TooltipType;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ContractDetailsUtils;
import com.connection.util.BaseUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import contract.ConidEx;
import contract.ContractDetails;
import contract.ContractInfo;
import contract.SecType;

import control.Control;
import control.LinksCache;
import control.MktDataAvailability;
import control.OrderEntryTelemetryManager;
import control.Price;
import control.Record;
import control.Side;
import control.SnapshotRecordManager;

import crypto.ContractClarificationOrigin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import links.ILinksProcessor;

import messages.InvalidDataException;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import orders.AbstractOrderData;
import orders.CancelOrderMessage;
import orders.CreateOrderRequest;
import orders.MuniCompliance;
import orders.OrderDataRecord;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatus;
import orders.OrderTypeToken;
import orders.preview.OrderPreviewMessage;

import ssoserver.SsoAction;

import utils.BaseDeviceInfo;
import utils.FeaturesHelper;
import utils.S;
import utils.StringUtils;
import utils.TwsPrivacyModeSnackbar;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppType;

public class OrderEditFragment extends BaseOrderEditFragment<OrderSubscription, OrderEntryDataHolder> implements IAwayNavigationActivity, IPageConfigurable, IPriceSelectProvider, ContractClarificationUILogic.OnClarificationValueListener {
    /**
     * Tag for the performance-details web fragment in the child fragment manager;
     * inflatePerformanceDetailsIfNeeded looks it up first, so a restored instance is reused
     * instead of a second one being added.
     */
    private final static String PERF_DET_FRAG_TAG = "performance_details_frag";

    /**
     * Set only in setupChartTrader and only when the activity hosts the chart price fragment; it
     * stays null otherwise, and chart trader code checks it or the right panel before use.
     */
    private TransparentSlidingPaneLayout m_slidingPanel; //for re-declare return type
    private FrameLayout m_slidingPanelRight;
    /**
     * Chart fragment found in the activity by id; null disables every chart trader path, which is
     * why most uses are null-checked.
     */
    private ChartPriceSelectFragment m_chartPriceSelectFragment;
    private View m_indicator;
    private View m_overlay;
    private View m_tabs;
    private View m_chartTraderBtn;

    /**
     * Replaced in initOrderEditState by the restored state, filled in onSaveInstanceGuarded and
     * stored in the saved bundle under the edit_state key.
     */
    private OrderEditState m_orderEditState = new OrderEditState();
    /**
     * True while the layout listener treats the keyboard as up; it makes the price panel collapse
     * only once per keyboard opening and is cleared when the full height returns.
     */
    private boolean m_keyboardUp = false;
    /**
     * Pending chart trader visibility: showChartTrader writes it and the posted runnable applies
     * it and sets it back to null, so when several calls happen before the post runs, only the
     * latest value is applied.
     */
    private Boolean m_requestedShowChartTrader;
    /**
     * Largest root layout height seen so far; the global layout listener measures the current
     * height against it to decide whether the keyboard is taking space.
     */
    private Integer m_initialHeight = null;
    private PerformanceDetailsWebAppFragment m_performanceDetailsWebappFragment;
    /**
     * Null until the first showChartTrader post has run; chartTraderShown() reads null as hidden.
     */
    private Boolean m_chartTraderShown;

    private PerformanceDetailsExpandableHeader m_performanceDetailsHeader;
    private BondDetailsExpandableHeader m_bondDetailsHeader;
    private ComparableBondsExpandableHeader m_comparableBondsHeader;
    private OrderEntryExpandableHeader m_legsHeader;
    private ContractClarificationUILogic m_contractClarificationLogic;
    /**
     * Theme colors resolved once in onCreateViewGuarded: updateToolbarColors uses the background,
     * status tint and icon tint per side, and the 100 shades also color buy and sell rows in the
     * combo leg list.
     */
    private int m_buyBg;
    private int m_buyBlue100;
    private int m_sellRed100;
    private int m_buyBlueStatusTint;
    private int m_sellRedStatusTint;

    /**
     * Last side-adjusted combo leg text that was rendered; updateFromRecordUi skips reparsing and
     * refilling the leg views when the new text matches it, ignoring case.
     */
    private String m_lastLegsDescription;
    private View m_eventTraderButtons;
    private OrderEditPricePanelViewModel m_pricePanel;
    private AppBarLayout m_pricePanelHolder;
    private TitleViewModel m_titleViewManager;

    private TextView m_recInvAdsText;
    private View m_recInvAds;

    private ViewGroup m_comboLegDetails;
    private View m_creditLabel;
    private View m_debitLabel;
    private View m_previewCreditLabel;
    private View m_previewDebitLabel;
    private View m_lmtPriceEditorHolder;
    private int m_twsToolbarTint;

    private View m_orderButtons;
    private TwsSlider m_transmitSlider;
    private TwsSlider m_transmitModifySlider;
    private FloatingActionButton m_transmitResetModificationsButton;
    private FloatingActionButton m_transmitCancelOrderButton;
    private TwsSlider m_cancelSlider;
    private TwsSlider m_muniPreviewButton;

    /**
     * Bundle keys under which the two ad-shown flags are saved and restored, so the flags survive
     * recreation of the fragment.
     */
    private static final String SHARES_AD_SHOWN = "shares_ad_shown";
    private static final String CASH_QTY_AD_SHOWN = "cash_qty_ad_shown";
    private boolean m_sharesAdShown;
    private boolean m_cashQuantityAdShown;
    private AdjustableTextView m_eventTraderOpen;

    private View m_commissionAndCostImpactContainer;
    private TextView m_commissionCostsText;
    /**
     * Built once in onCreateViewGuarded when the toolbar title exists; updateCommissionIndicator
     * only switches between the two.
     */
    private SpannableString m_commissionFreeSpannable;
    private SpannableString m_commissionPreviewSpannable;
    private FloatingActionButton m_previewButton;
    private Button m_costImpactButton;

    /**
     * Fragment tags for the help bottom sheets, used to find an existing sheet before a new one is
     * shown.
     */
    private static final String MIDPRICE_HELP_TAG = "midPriceHelp";
    private static final String FRAC_SHARES_HELP_TAG = "fracSharesHelp";

    @Override
    public String loggerName() {
        return "OrderEditFragment";
    }

    @Override
    public String getNameForLog() {
        return "Order edit";
    }

    /**
     * The returned switch logic carries out the pending action once write access is granted. If
     * the superclass already handled the upgrade, nothing else happens. An OCA secondary order is
     * saved locally and the screen closes instead of transmitting. Any other order sets the
     * transmit lock first, then either opens dialog 11 in basic display mode or transmits at once.
     */
    @Override
    public RoRwSwitchLogic createRoRwSwitchLogic() {
        return new RoRwSwitchLogic(this) {
            @Override
            public boolean onRoRwUpgrade(Activity activity, Intent intent) {
                if (super.onRoRwUpgrade(activity, intent)) {
                    return true;
                }
                if (OrderEditFragment.this.isOCASecondaryOrder()) {
                    OrderEditFragment.this.saveOCAOrder();
                } else {
                    // While the lock is held, handleOrder ignores further transmit and modify
                    // gestures, so the same order is not submitted twice; transmitOrder releases
                    // it when the user is no longer logged in.
                    OrderEditFragment.this.getSubscription().transmitLock(true);
                    if (Config.INSTANCE.basicDisplayMode()) {
                        OrderEditFragment.this.showDialog(11);
                    } else {
                        OrderEditFragment.this.transmitOrder();
                    }
                }
                // Every branch reports the upgrade as handled.
                return true;
            }

            @Override
            public String loggerName() {
                return "OrderEditFragment.RoRwSwitchLogic";
            }
        };
    }

    /**
     * Null-safe read of the applied chart trader state: before any show or hide has been applied,
     * the panel counts as hidden.
     */
    private boolean chartTraderShown() {
        return m_chartTraderShown == null ? false : m_chartTraderShown;
    }

    /**
     * Shared by the transmit, modify, cancel and municipal preview sliders; a swipe and a tap both
     * reach handleOrder, which tells them apart only for the cancel slider.
     */
    private final TwsSlider.OnSubmitListener m_sliderListener = new TwsSlider.OnSubmitListener() {
        @Override
        public void swipeSubmit(View slider) {
            handleOrder(slider, false);
        }

        @Override
        public void pressSubmit(View slider) {
            handleOrder(slider, true);
        }

        private void handleOrder(View sender, boolean byTap) {
            OrderEntryDataHolder holder = dataHolder();
            OrderSubscription subscription = getSubscription();
            // Nothing happens when logged out or before the data holder and subscription exist.
            if (Control.instance().isLoggedIn() && holder != null && subscription != null) {
                // The holder's simplified-view flag is passed to the subscription before every
                // action.
                subscription.setMode(holder.isSimplifiedOrderEntryView());
                // Transmit and modify gestures are ignored while the transmit lock is held. When
                // preview is forced and not yet open, the first submit only opens the preview and
                // a later one sends the order.
                if (!subscription.transmitLock() && (sender == m_transmitSlider || sender == m_transmitModifySlider)) {
                    if (holder.forcePreview() && !holder.previewOderExpanded()) {
                        togglePreview();
                    } else {
                        submitOrder();
                    }
                } else if (sender == m_cancelSlider) {
                    // A tap on the cancel slider asks first through dialog 12, while a completed
                    // swipe sets the lock and cancels at once.
                    if (byTap) {
                        showDialog(12);
                    } else {
                        subscription.transmitLock(true);
                        cancelOrder();
                    }
                } else if (sender == m_muniPreviewButton) {
                    togglePreview();
                }
            }
        }
    };

    /**
     * Handles the round buttons: reset, cancel-order and preview; every action requires a
     * logged-in user.
     */
    private final View.OnClickListener m_buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Control.instance().isLoggedIn()) {
                if (view == m_transmitResetModificationsButton) {
                    OrderEntryDataHolder holder = dataHolder();
                    // Reset clears the changed-by-user flags. For an existing order it also
                    // reloads the fields from the order data and closes the preview. In every case
                    // the current size is reported to the performance panel again.
                    holder.resetChangedByUser();
                    if (isOrderEditModeWithRecord()) {
                        holder.resetUI(getSubscription().orderData());
                        collapseOrderPreview();
                    }
                    onQuantityChanged(holder.getOrderSize());
                } else if (view == m_transmitCancelOrderButton) {
                    showDialog(12);
                } else if (view == m_previewButton) {
                    togglePreview();
                }
            }
        }
    };

    /**
     * Last step, shared by the direct path and by dialogs 164, 94 and 138, which receive or run
     * this task on confirmation. It commits pending editor input, verifies the order, and either
     * shows the verification message or starts the read/write switch, whose upgrade hook
     * transmits.
     */
    private final Runnable m_orderTransmitTask = new Runnable() {
        @Override
        public void run() {
            OrderEntryDataHolder holder = dataHolder();
            // Input still in an editor is committed first, so verify checks the values shown on
            // screen.
            holder.confirmUserInput();
            String error = holder.verify();
            if (BaseUtils.isNotNull(error)) {
                getSubscription().setMessageState(error);
            } else {
                roRwSwitchLogic().startRoRwSwitch(null);
            }
        }
    };

    /**
     * Registered once on the child-orders adapter in initOrdersList; each change to that list
     * makes the holder resync its simplified order entry mode.
     */
    private final DataSetObserver m_childOrdersObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            OrderEntryDataHolder holder = dataHolder();
            if (holder != null) {
                holder.syncSimplifiedOrderEntryMode();
            }
        }
    };

    /**
     * Runs the checks before transmit in a fixed order and shows at most one dialog. A pending
     * account stops with dialog 91. Otherwise paper acceptance (94) comes before the fractional or
     * cash quantity alert (164), which comes before the municipal bond compliance prompt (138).
     * The order is transmitted directly only when none of these applies.
     */
    private void submitOrder() {
        OrderEntryDataHolder holder = dataHolder();
        OrderSubscription subscription = getSubscription();
        if (holder != null && subscription != null) {
            Account account = holder.account();
            if (account != null && account.isPending()) {
                showDialog(91);
                return;
            }
            boolean paperAcceptanceRequired = SharedFactory.getClient().isRequiredPaperNoLongerInPreviewModeAcceptance();
            // Because && binds tighter than ||, the last clause reads "fractional size, or cash
            // mode on a new order". Example: an account and contract that both support fractions,
            // not closing a position, with size 2.5 show the alert; a whole size 3 in cash mode on
            // a new order also shows it. A true close flag never shows it, and a null close flag
            // counts as false.
            boolean showFractionsAlert = !S.safeUnbox(m_closePosition, false) && account != null && account.supportsFractionalSize()
                    && holder.supportsFractionalSize()
                    && (holder.isFractionalQuantity() || holder.isCashQuantityMode() && holder.isNewOrder());
            if (paperAcceptanceRequired) {
                showDialog(94);
            } else if (showFractionsAlert) {
                showDialog(164);
            } else {
                // The prompt needs a municipal bond and a non-empty compliance prompt in the
                // current order rules; without order rules the check is skipped and the order
                // transmits.
                MuniCompliance compliance = subscription.orderRules() != null ? subscription.orderRules().muniCompliance() : null;
                if (SecType.isMuniBond(record()) && compliance != null && BaseUtils.isNotNull(compliance.promptMsg())) {
                    showDialog(138);
                } else {
                    m_orderTransmitTask.run();
                }
            }
        }
    }

    /**
     * Flips the preview section. Passing true to checkOrderPreviewCreditDebitLabel always gives
     * NONE, so expanding hides both preview debit and credit labels; onOrderPreviewData shows them
     * again from the preview amount once data arrives.
     */
    private void togglePreview() {
        OrderEntryDataHolder holder = dataHolder();
        // The focused editor value is saved before the flip so the preview works from what is on
        // screen.
        holder.saveFocusedEditorValue(false);
        boolean expand = !holder.previewOderExpanded();
        holder.expandPreview(expand);
        holder.setPreviewButtonUI(m_previewButton);
        if (expand) {
            checkOrderPreviewCreditDebitLabel(true);
        }
        checkButtons();
    }

    /**
     * The fragment reference is given to the list only when it is a SafeListView; other list views
     * stay as the superclass set them up.
     */
    @Override
    public void initList() {
        super.initList();
        View listView = findViewById(listId());
        if (listView instanceof SafeListView) {
            ((SafeListView)listView).fragment(this);
        }
    }

    /**
     * Builds the subscription from the fields read from the launch arguments; null close-position
     * and close-side flags count as false.
     */
    @Override
    public OrderSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        OrderSubscription subs = new OrderSubscription(key, this, m_record, m_side
                , S.safeUnbox(m_closePosition, false)
                , S.safeUnbox(m_closeSide, false)
                , m_comboConidex, m_initialOrderType, m_initialDominantPrice, buildOrderOrigin()
                , isOCASecondaryOrder());
        // A predefined size of zero means none was passed and is not forwarded.
        if (m_predefinedSize != 0) {
            subs.predefinedSize(m_predefinedSize);
        }
        // When editing an existing order, status tracking for its order id starts together with
        // the subscription.
        if (isEditMode()) {
            subs.initStatusSubscription(orderId(), false);
        }
        return subs;
    }

    /**
     * Marks the subscription as transmitting, builds the request with changedByUser set, and hands
     * it to transmitOrderOrPostponeWithCostsReport. An InvalidDataException while building goes to
     * the submit processor's fail path instead of propagating. When logged out, the only effect is
     * that the transmit lock is released, so the sliders accept input again.
     */
    @Override
    public void transmitOrder() {
        OrderSubscription subscription = getSubscription();
        if (subscription == null) {
            logger().warning(".transmitOrder failed, no subscription found");
			return;
        }
        if (Control.instance().isLoggedIn()) {
            subscription.setInTransmitState();
            try {
                CreateOrderRequest request = createOrderRequestForTransmit();
                subscription.transmitOrderOrPostponeWithCostsReport(request);
            } catch (InvalidDataException e) {
                subscription.orderSubmitProcessor().fail(e.getMessage());
            }
        } else {
            subscription.transmitLock(false);
        }
    }

    /**
     * An OCA secondary order is kept locally instead of sent: its local id, saved-state order data
     * and a request go into the static s_simulatedOCA fields. A separately built second request is
     * added to the OCA controller when one exists, and the activity finishes. If a request cannot
     * be built, the error is logged and the screen stays open. Fields assigned before the failure
     * keep their new values.
     */
    private void saveOCAOrder() {
        try {
            s_simulatedOCALocalOrderId = m_localOrderId;
            s_simulatedOCAOrderData = getOrderData(OrderDataParcelable.ParcelableContext.SAVE_STATE);
            s_simulatedOCAOrderRequest = createOrderRequest(true, false);

            BaseOrderEntryDataHolder holder = dataHolder();
            OneCancelsAnotherController oca = holder != null ? holder.oneCancelsAnotherController() : null;
            if (oca != null) {
                oca.addChildOrder(createOrderRequest(true, false));
            }

            activity().finish();
        } catch (InvalidDataException e) {
            S.err(e.getMessage(), e);
        }
    }

    /**
     * Request for a real transmit, with create and changedByUser both true; saveOCAOrder passes
     * changedByUser false instead.
     */
    public CreateOrderRequest createOrderRequestForTransmit() throws InvalidDataException {
        return createOrderRequest(true, true);
    }
    /**
     * The data holder builds the base request from the contract's conid-exchange, the order ids,
     * close flag, partition and the two flags. This method then stamps the order origin and, when
     * the order rules carry muni compliance, its compliance string. It can throw
     * InvalidDataException from the holder.
     */
    public CreateOrderRequest createOrderRequest(boolean create, boolean changedByUser) throws InvalidDataException {
        CreateOrderRequest request = dataHolder().createOrderRequest(
                record().conidExch(), orderId(), m_localOrderId, m_closePosition, create
        , m_partitionId, changedByUser);
        request.orderOrigin(buildOrderOrigin());

        // getOrCreateSubscription is used here, so order rules are read even when no subscription
        // has been fetched yet; without rules no compliance string is added.
        OrderRulesResponse orderRules = getOrCreateSubscription().orderRules();
        MuniCompliance compliance = orderRules != null ? orderRules.muniCompliance() : null;
        if (compliance != null) {
            request.muniComplianceStr(compliance.compliance());
        }
        return request;
    }

    /**
     * Returns null when there is no launch intent. Otherwise it returns the origin passed in the
     * intent, replaced by ChartTrOE when the chart subscription reports that a price was changed
     * in the chart trader.
     */
    private String buildOrderOrigin() {
        if (m_intentData == null) {
            return null;
        }

        String orderOrigin = m_intentData.getStringExtra("com.lannelor.act.contractdetails.orderOrigin");
        if (m_chartPriceSelectFragment != null &&
                ((ChartPriceSelectSubscription)m_chartPriceSelectFragment.getSubscription()).getPriceChangedInChartTrader()) {
            orderOrigin = "ChartTrOE";
        }

        return orderOrigin;
    }

    /**
     * Runs the base update, then refreshes this screen only while attached to an activity; when
     * detached, debug builds only log a warning.
     */
    @Override
    public void updateFromRecordImpl(Record record) {
        super.updateFromRecordImpl(record);
        if (getActivity() != null) {
            // For records whose availability is incomplete with VDR: when setSnapshotMode returns
            // true, the snapshot listener, subscription and chart are switched to snapshot mode
            // and the update continues. When it returns false and the update is for the fragment's
            // own record object, the method returns without touching the UI, while a different
            // record object still goes through.
            if (MktDataAvailability.isIncompleteWithVdr(record.mktDataAvailability())) {
                //update already available data
                if (m_pricePanel != null && m_pricePanel.setSnapshotMode(true)) {
                    setSnapshotListenerIfNeeded();
                    getSubscription().setSnapshotMode();
                    m_chartPriceSelectFragment.switchToSnapshotMode();
                } else {
                    if (record == record()) {
                        return;
                    }
                }
            }
            // The commission line is refreshed first, then the record-driven views, then the
            // holder's market data fields.
            updateCommissionIndicator(record);
            updateFromRecordUi(record);
            if (dataHolder() != null) {
                dataHolder().syncMarketDataUi();
            }
        } else {
            if (BaseDeviceInfo.instance().isDailyOrDevBuild()) {
                logger().warning(".updateFromRecordImpl not executed. Activity is null");
            }
        }
    }

    /**
     * Shows a commission line only while the preview button is visible. Zero-commission contracts
     * get the "free" text, and lite users otherwise get the "preview to estimate" hint; zero
     * commission wins when both apply. In every other case only the text is hidden, and the shared
     * container keeps its visibility, which can also come from the cost impact button.
     */
    private void updateCommissionIndicator(Record record) {
        boolean isZeroCommission = false;
        ContractDetails contractDetails = record.contractDetails();
        if (contractDetails != null) {
            isZeroCommission = contractDetails.zeroCommission();
        }
        boolean previewShown = m_previewButton.getVisibility() == View.VISIBLE;

        if (previewShown && isZeroCommission) {
            m_commissionAndCostImpactContainer.setVisibility(View.VISIBLE);
            m_commissionCostsText.setText(m_commissionFreeSpannable);
            m_commissionCostsText.setVisibility(View.VISIBLE);
        } else if (previewShown && Control.instance().allowedFeatures().liteUser()) {
            m_commissionAndCostImpactContainer.setVisibility(View.VISIBLE);
            m_commissionCostsText.setText(m_commissionPreviewSpannable);
            m_commissionCostsText.setVisibility(View.VISIBLE);
        } else {
            m_commissionCostsText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the container and the cost impact button when the presets mark the order eligible for
     * the cost report; nothing here hides them again, so later rules without eligibility leave
     * them shown.
     */
    private void addCostImpactButtonIfNeeded(OrderRulesResponse orderRules) {
        OrderPresets presets = orderRules.orderPresets();
        if (presets != null && presets.isIbkrEuCostReportEligible()) {
            m_commissionAndCostImpactContainer.setVisibility(View.VISIBLE);
            m_costImpactButton.setVisibility(View.VISIBLE);
            m_costImpactButton.setOnClickListener(v -> requestOrderPreviewWithIbkrEuCostReport());
        }
    }

    /**
     * Restores the two ad-shown flags from the saved bundle, or starts both false on a fresh
     * create.
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        if (savedInstanceState != null) {
            m_sharesAdShown = savedInstanceState.getBoolean(SHARES_AD_SHOWN);
            m_cashQuantityAdShown = savedInstanceState.getBoolean(CASH_QTY_AD_SHOWN);
        } else {
            m_sharesAdShown = false;
            m_cashQuantityAdShown = false;
        }
    }

    /**
     * Works with the picked contract's non-backout record.
     */
    @Override
    public Record findRecord(ContractSelectedParcelable pick) {
        return pick.getNonBackoutRecord();
    }

    /**
     * Takes whatever restoreOrderEditState returns for this bundle and casts it to the screen's
     * own state type.
     */
    @Override
    public void initOrderEditState(Bundle savedInstanceState) {
        m_orderEditState = (OrderEditState) restoreOrderEditState(savedInstanceState);
    }

    /**
     * Inflates the order entry layout and looks up every control, wiring each one to the shared
     * slider and button listeners. Optional sections (combo legs, performance, bond details,
     * comparable bonds) are inflated from stubs only when they apply. Keyboard handling,
     * cancel-time dialog listeners, commission texts, post-trade links and the overnight ad are
     * set up only when the toolbar has a title view.
     */
    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.order_entry, container, false);
        onBaseCreateViewGuarded(rootView, savedInstanceState);

        m_pricePanelHolder = (AppBarLayout) rootView.findViewById(R.id.appBarLayout);

        // Theme colors are resolved against the inflated view, so they follow the current theme of
        // this screen.
        m_buyBlueStatusTint = BaseUIUtil.getColorFromTheme(rootView, R.attr.buy_blue_statusbar);
        m_sellRedStatusTint = BaseUIUtil.getColorFromTheme(rootView, R.attr.common_red_statusbar);
        m_buyBlue100 = BaseUIUtil.getColorFromTheme(rootView, R.attr.buy_blue_100);
        m_sellRed100 = BaseUIUtil.getColorFromTheme(rootView, R.attr.common_red_100);
        m_buyBg = BaseUIUtil.getColorFromTheme(rootView, R.attr.buy_blue_background);
        m_twsToolbarTint = BaseUIUtil.getColorFromTheme(rootView, R.attr.tool_icon_tint_buy_sell);

        View pricePanel = rootView.findViewById(R.id.pricePanel);
        ContractInfo contractInfo = m_contract != null ? m_contract.contractInfo() : null;
        // The price panel starts in snapshot mode when the record has incomplete VDR data.
        m_pricePanel = new OrderEditPricePanelViewModel(getActivity(), pricePanel, contractInfo, isIncompleteWithVdr());
        // With incomplete VDR data the button requests a snapshot; loading is shown and the chart
        // refreshed only if the request was actually issued. Otherwise the button opens the
        // snapshot dialog for the current record.
        m_pricePanel.setSnapshotOnClickListener(actView -> {
            if (isIncompleteWithVdr()) {
                if (getSubscription().requestSnapshotMktData()) {
                    m_pricePanel.indicateSnapshotLoading();
                    m_chartPriceSelectFragment.refreshChart();
                }
            } else {
                SnapshotDialog.showDialog(getActivity(), m_record);
            }
        });

        // Opens the record's bond report link when the platform can handle it.
        m_pricePanel.setBondReportOnClickListener(v -> BaseUIUtil.openUrlIfPossible(v.getContext(), m_record.bondReport()));
        ViewGroup orderEdit = (ViewGroup) rootView.findViewById(R.id.oe_scroll);
        OrderEditLayoutController edit = new OrderEditLayoutController(pricePanel, orderEdit);
        orderEdit.getViewTreeObserver().addOnGlobalLayoutListener(edit);

        if (savedInstanceState != null) {
            Long orderId = orderId();
            // On restore, the order id goes back into the restart intent so a restart keeps
            // editing the same order. This happens only when the id is non-zero.
            if (orderId != null && !S.isZero(orderId)) {
                restartIntent().putExtra("com.lannelor.act.order.orderId", orderId);
            }
        }

        // A non-empty partition id from the saved edit state replaces the one from the launch
        // arguments.
        String partitionId = m_orderEditState.partitionId();
        if (BaseUtils.isNotNull(partitionId)) {
            m_partitionId = partitionId;
        }

        m_creditLabel = rootView.findViewById(R.id.order_entry_credit_label);
        m_debitLabel = rootView.findViewById(R.id.order_entry_debit_label);
        m_previewCreditLabel = rootView.findViewById(R.id.order_preview_credit_label);
        m_previewDebitLabel = rootView.findViewById(R.id.order_preview_debit_label);
        m_lmtPriceEditorHolder = rootView.findViewById(R.id.LmtPriceEditorHolder);

        // The sliders and buttons are wired below to the two shared listeners, which tell the
        // senders apart by reference, so these fields must hold the same view instances the
        // listeners compare against.
        m_orderButtons = rootView.findViewById(R.id.OrderButtons);
        m_transmitSlider = (TwsSlider) rootView.findViewById(R.id.SliderTransmit);
        m_transmitModifySlider = (TwsSlider) rootView.findViewById(R.id.SliderTransmitModify);
        m_transmitResetModificationsButton = rootView.findViewById(R.id.ButtonResetModifications);
        BaseUIUtil.accessabilityDescription(m_transmitResetModificationsButton, null, "TRANSMIT_CANCEL_BTN");
        m_transmitCancelOrderButton = rootView.findViewById(R.id.ButtonTransmitCancelOrder);
        BaseUIUtil.accessabilityDescription(m_transmitCancelOrderButton, null, "TRANSMIT_CANCEL_ORDER_BTN");
        m_cancelSlider = (TwsSlider) rootView.findViewById(R.id.SliderCancel);
        m_previewButton = rootView.findViewById(R.id.ButtonPreview);
        BaseUIUtil.accessabilityDescription(m_previewButton, null, "PREVIEW_BTN");
        m_muniPreviewButton = (TwsSlider) rootView.findViewById(R.id.MuniPreviewButton);
        m_transmitSlider.setOnSubmitListener(m_sliderListener);
        m_transmitModifySlider.setOnSubmitListener(m_sliderListener);
        m_transmitResetModificationsButton.setOnClickListener(m_buttonListener);
        m_transmitCancelOrderButton.setOnClickListener(m_buttonListener);
        m_cancelSlider.setOnSubmitListener(m_sliderListener);
        m_previewButton.setOnClickListener(m_buttonListener);
        m_muniPreviewButton.setOnSubmitListener(m_sliderListener);
        // Transmit, modify and cancel sliders switch to accessibility mode in basic display mode
        // and for OCA secondary orders; the municipal preview slider is left unchanged.
        boolean accessibilityMode = Config.INSTANCE.basicDisplayMode() || isOCASecondaryOrder();
        m_transmitSlider.accessibilityMode(accessibilityMode);
        m_transmitModifySlider.accessibilityMode(accessibilityMode);
        m_cancelSlider.accessibilityMode(accessibilityMode);

        m_eventTraderButtons = rootView.findViewById(R.id.EventTraderButtons);
        m_eventTraderOpen = (AdjustableTextView) rootView.findViewById(R.id.EventTraderOpen);
        m_eventTraderOpen.setOnClickListener(view -> openEventTrader());
        // The event trader button label is built from a localized string filled with the feature
        // helper's label.
        String eventTraderText = L.getString(R.string.FORECAST_TRADER_OPEN_AB, FeaturesHelper.ABStrings.forecastTraderLabel(false));
        ContractDetailsUtils.setEventTraderBtn(m_eventTraderOpen, eventTraderText);

        m_recInvAds = rootView.findViewById(R.id.recurring_investment_ads);
        m_recInvAdsText = rootView.findViewById(R.id.recurring_investment_ads_text);
        m_recInvAds.setOnClickListener(x -> openRecurringInvestments());

        m_commissionAndCostImpactContainer = rootView.findViewById(R.id.commission_and_cost_impact_container);
        m_commissionCostsText = rootView.findViewById(R.id.commission_costs);
        m_costImpactButton = rootView.findViewById(R.id.cost_impact);
        // Only combo contracts get the legs section; it is inflated from the stub with the saved
        // expanded state, and the header stays null when the stub is not found.
        if (m_contract.contractInfo().isCombo()) {
            ViewStub legDetailsStub = rootView.findViewById(R.id.combo_legs_holder);
            if (legDetailsStub != null) {
                legDetailsStub.setLayoutResource(R.layout.order_entry_legs);
                View header = legDetailsStub.inflate();
                m_legsHeader = new OrderEntryExpandableHeader(header, R.id.legs_description, R.id.legs_description, L.getString(R.string.LEGS_HEADER), m_orderEditState.legsExpanded());
                m_comboLegDetails = rootView.findViewById(R.id.legs_description);
            }
        }

        // Each section checks its own conditions and whether it is already inflated, so
        // updateFromRecordUi can call the same helpers again later.
        inflatePerformanceDetailsIfNeeded(rootView);
        inflateBondDetailsIfNeeded(rootView);
        inflateComparableBondsIfNeeded(rootView);

        // Everything up to the end of this block needs the toolbar title view; without it the
        // title model, keyboard detection, cancel-time dialog listeners, commission texts,
        // post-trade links and the overnight ad are all skipped.
        LinearLayout title = (LinearLayout) activity().getTwsToolbar().getTitleView();
        if (title != null) {
            m_titleViewManager = new TitleViewModel(title, m_pricePanelHolder, m_contract.contractInfo().description(), R.drawable.ic_refresh_convertible);
            title.setOnClickListener(getSideChangeClickListener());

            SecType secType = SecType.get(record().secType());
            // Changing side from the title is blocked for crypto, funds, and when editing an
            // existing order.
            if (SecType.isCrypto(secType) || SecType.isFund(secType) || isEditMode()) {
                m_titleViewManager.blockSideChange();
            }

            // Only a buy or sell side gets the "Order" suffix in the title.
            if (m_side == 'B' || m_side == 'S') {
                m_titleViewManager.setTitleSuffix(L.getString(R.string.ORDER) + " ");
            }
            m_titleViewManager.setSide(m_side);

            View orderButtons = rootView.findViewById(R.id.order_edit_buttons);
            setupToIncreaseOeHeight(orderButtons, m_transmitSlider);
            ViewGroup rootLayout = rootView.findViewById(R.id.root_layout);
            // Detects the soft keyboard by height: the tallest height seen is the baseline, and
            // the buttons panel shows only when the baseline is at most 15% above the current
            // height. Example: baseline 2000 px and current 1800 px gives 2000 <= 2070, so the
            // panel shows; current 1200 px gives 2000 > 1380, so the keyboard counts as up.
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                if (getActivity() == null) {
                    return;//may be called after activity was dead
                }
                // The baseline only grows: a taller layout, such as after rotation, raises it, and
                // a shorter one leaves it.
                if (m_initialHeight == null || m_initialHeight < rootLayout.getHeight()) {
                    m_initialHeight = rootLayout.getHeight();
                    logger().log(".onCreateViewGuarded initialHeight=" + m_initialHeight, true);
                }

                int curHeight = rootLayout.getHeight();
                boolean showButtonsPanel = m_initialHeight <= curHeight * 1.15;
                if (S.extLogEnabled()) {
                    logger().log(".onCreateViewGuarded initialHeight=" + m_initialHeight + "; rootLayoutHeight=" + curHeight + " -> showButtonsPanel=" + showButtonsPanel, true);
                }
                if (showButtonsPanel) {
                    if (chartTraderShown()) {
                        updateChartSize();
                    }

                    // Showing the panel is posted to the next frame, while hiding below happens at
                    // once; with the panel shown, the chart trader button is hidden.
                    orderButtons.post(() -> {
                        BaseUIUtil.visibleOrGone(orderButtons, showButtonsPanel);
                        if (chartTraderShown()) {
                            BaseUIUtil.visibleOrGone(m_chartTraderBtn, !showButtonsPanel);
                        }
                    });

                    m_keyboardUp = false;
                } else { // HIDE
                    logger().debug(".onCreateViewGuarded Keyboard up - don't show the submit slider");
                    BaseUIUtil.visibleOrGone(orderButtons, showButtonsPanel);

                    if (chartTraderShown()) {
                        // With the keyboard up, the chart trader button shows only while the
                        // focused view carries the chart-trader-capable tag.
                        View focusedView = getActivity().getCurrentFocus();
                        BaseUIUtil.visibleOrGone(m_chartTraderBtn, focusedView != null && L.getString(R.string.CHART_TRADER_CAPABLE_TAG).equals(focusedView.getTag()));
                    }
                    // The price panel collapses once per keyboard opening, and only when some view
                    // has focus.
                    if (activity().getCurrentFocus() != null && !m_keyboardUp) {
                        m_pricePanelHolder.setExpanded(false);
                        m_keyboardUp = true;
                    }

                    if (chartTraderShown()) {
                        updateChartSize();
                    } else {
                        BaseUIUtil.visibleOrGone(m_chartTraderBtn, false);
                    }
                }
            });

            setWatermark();
            FragmentManager fm = activity().getSupportFragmentManager();
            // Cancel-time dialogs restored by the fragment manager under these tags are new
            // instances, so their listeners are attached again here.
            ManualCancelTimeDialog cancelTimeDialog = (ManualCancelTimeDialog) fm.findFragmentByTag("manualCancelTimeTag");
            if (cancelTimeDialog != null) {
                new CancelOrderLogic(this).setCancelTimeDialogListener(cancelTimeDialog);
            }
            ManualCancelTimeDialog cancelAllTimeDialog = (ManualCancelTimeDialog) fm.findFragmentByTag("manualCancelAllTimeTag");
            if (cancelAllTimeDialog != null) {
                setCancelTimeDialogListener(cancelAllTimeDialog, manualCancelAllTimeRunnable(cancelAllTimeDialog));
            }
            // For a label L and word W the text is "L W": the characters of L get the secondary
            // text color, and the rest, including the space, is bold.
            String commCosts = L.getString(R.string.COMMISSION_COSTS);
            String msgFree = commCosts + " " + L.getString(R.string.FREE);
            m_commissionFreeSpannable = new SpannableString(msgFree);
            m_commissionFreeSpannable.setSpan(new ForegroundColorSpan(BaseUIUtil.getColorFromTheme(getContext(), R.attr.secondary_text)), 0, commCosts.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            m_commissionFreeSpannable.setSpan(new StyleSpan(Typeface.BOLD), commCosts.length(), m_commissionFreeSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Here the label keeps its default color, and the characters from the end of the label
            // to the end of the text get the accent color.
            m_commissionPreviewSpannable = new SpannableString(commCosts + " " + L.getString(R.string.PREVIEW_TO_ESTIMATE));
            m_commissionPreviewSpannable.setSpan(new ForegroundColorSpan(BaseUIUtil.getAccentTextColor(getContext())), commCosts.length(), m_commissionPreviewSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Post-trade links are requested only when the post-trade web app is allowed; see
            // postTradeLinksRequest.
            if (Control.instance().allowedFeatures().allowPostTradeExpWebApp()) {
                postTradeLinksRequest();
            }
            // Uses whatever order rules the subscription already has; processOrderRules calls the
            // same method again when rules arrive.
            OrderSubscription orderSubs = getSubscription();
            if (orderSubs != null) {
                addOvernightTradingAdIfNeeded(rootView, orderSubs.orderRules());
            }
        }

        return rootView;
    }

    /**
     * Returns before calling super when there is no data holder, so the base resume work is
     * skipped entirely in that case.
     */
    @Override
    public void onResumeGuarded() {
        OrderEntryDataHolder holder = dataHolder();
        if (holder == null) {
            return;
        }
        super.onResumeGuarded();
        // For an existing order, side change is blocked and the transmit and cancel sliders are
        // checked; the modify slider background is set in a post, after layout.
        if (isEditMode()) {
            m_titleViewManager.blockSideChange();
            checkTransmitCancelSlider();
            m_transmitModifySlider.post(() -> {
                holder.setTransmitSliderBackground(m_transmitModifySlider);
            });
        }
        OrderSubscription subscription = getSubscription();

        // When editing with a status record, the main fields are refreshed from it, done state is
        // checked, and the order type filter is enabled.
        if (isOrderEditModeWithRecord() && subscription.orderData() instanceof AbstractOrderData.StatusRecordOrderData) {
            holder.updateMainFromAbstractData(subscription.orderData());
            checkOrderIsDone();
            setOrderTypeFilterIfNeeded(subscription.orderData(), true);
        }

        holder.syncSimplifiedOrderEntryMode();
        holder.checkVisibility();
        // The fields show for a new order once order rules have arrived, or for an edit that has
        // its order record; otherwise they stay hidden until processOrderRules makes them visible.
        holder.setVisible(!isEditMode() && subscription.orderRules() != null || isOrderEditModeWithRecord());
        holder.resetNotUpdatable();
        holder.adjustDisplaySize();
        checkButtons();
        holder.onResume();

        // The record and snapshot listeners are attached on every resume before the snapshot
        // button and exchange visibility are refreshed.
        setRecordListener(true);
        setSnapshotListenerIfNeeded();
        // Comparable bonds are refreshed from the muni compliance for the current side whenever
        // rules are already known.
        if (subscription.orderRules() != null && m_comparableBondsHeader != null) {
            m_comparableBondsHeader.updateFromMuniCompliance(subscription.orderRules().muniCompliance(), m_side);
        }

        updateSnapshotButton();
        updateShowExchangesVisibilityBasedOnSharedPref();
    }

    /**
     * Applies the stored show-exchanges preference to the price panel; without persistent storage
     * it only logs an error.
     */
    private void updateShowExchangesVisibilityBasedOnSharedPref() {
        IUserPersistentStorage storage = UserPersistentStorage.instance();

        if (storage != null) {
            boolean showExchangesPref = storage.showExchanges();
            m_pricePanel.updateExchangesContainerVisibility(showExchangesPref);
        } else {
            S.err("UserPersistentStorage instance is null.");
        }
    }

    /**
     * The preview reopens when it was open at save time, and the saved flag is cleared so a later
     * resume does not reopen it. The last modified quantity control is restored, defaulting to
     * NOT_MODIFIED.
     */
    @Override
    public void onPostResumeGuarded() {
        super.onPostResumeGuarded();
        OrderEntryDataHolder holder = dataHolder();
        if (holder == null) {
            return;
        }
        if (m_orderEditState.previewOrderExpanded()) {
            holder.expandPreview(true);
            m_orderEditState.previewOrderExpanded(false);
        }

        BaseOrderEntryDataHolder.ControlType lastModifiedControl = m_orderEditState.lastModifiedQuantityControl();
        holder.setLastModifiedQuantityControl(lastModifiedControl == null ? BaseOrderEntryDataHolder.ControlType.NOT_MODIFIED : lastModifiedControl);
        holder.syncMarketDataUi();
    }

    /**
     * Adds market data fields to the base set: exchange flags when the user shows exchanges,
     * yields and bond report for bond-eligible types, the bond header's own fields, and the
     * exchange time zone when order conditions exist.
     */
    @Override
    public FlagsHolder createFlagHolders() {
        FlagsHolder ret = super.createFlagHolders();
        IUserPersistentStorage storage = UserPersistentStorage.instance();
        if (storage != null && storage.showExchanges()){
            ret.addAll(SnapshotRecordManager.EXCHANGES_FLAGS);
        }
        // The bond header and data holder can still be null on an early call, and then their
        // fields are simply not added.
        if (ContractDetailsData.isBondDataAllowed(m_record.secType())) {
            ret.add(MktDataField.YIELD_ASK).add(MktDataField.YIELD_BID).add(MktDataField.LAST_YIELD);
            ret.add(MktDataField.BOND_REPORT);
        }
        if (m_bondDetailsHeader != null) {
            ret.addAll(m_bondDetailsHeader.flags());
        }
        OrderEntryDataHolder orderEntryDataHolder = dataHolder();
        if (orderEntryDataHolder != null && orderEntryDataHolder.orderConditionsController() != null) {
            ret.add(MktDataField.EXCHANGE_TIMEZONE);
        }
        return ret;
    }

    /**
     * The data holder is created before the subscription is fetched, because initialising the
     * orders and later steps read it. setupChartTrader must run before showChartTrader, which does
     * nothing until the sliding panel fields it sets exist.
     */
    @Override
    public void onViewCreatedGuarded(View view, Bundle savedState) {
        super.onViewCreatedGuarded(view, savedState);

        setAndInitDataHolder(new OrderEntryDataHolder(new OrderEditProvider(this)));

        setRecordListener(true);
        OrderSubscription subscription = getOrCreateSubscription();
        // The sameRecord flag from the arguments defaults to false.
        subscription.sameRecord(getArguments().getBoolean("com.lannelor.activity.orders.sameRecord", false));
        initOrders();
        ChildOrdersTableModel childOrdersModel = subscription.childOrdersModel();
        if (childOrdersModel != null) {
            initOrdersList(childOrdersModel);
        }

        updateOrdersTableHeight();
        setupChartTrader();
        // The chart shows only when the chart trader feature is allowed and the user setting is
        // on.
        boolean showChartTrader = Control.instance().allowedFeatures().allowChartTrader() &&
                Config.INSTANCE.priceChartInOrderEntry();
        showChartTrader(showChartTrader);
        // On a fresh start the chart pane is closed; after recreation this call is skipped.
        if (m_slidingPanel != null && savedState == null) {
            closeRightPanel();
        }

        // Telemetry treats the order as new exactly when the screen is not editing an existing
        // order.
        subscription.initTelemetryDataHolder(SecType.get(record().secType()), !isEditMode(), m_closePosition);
        m_contractClarificationLogic = new ContractClarificationUILogic(view, -1, false, true, this);

        new TwsPrivacyModeSnackbar().showIfNeeded(this, view.findViewById(R.id.root_layout));
    }

    /**
     * Copies the saved screen state into the new holder right after base init, so restored
     * sections, cash mode and the order type dropdown come back as they were.
     */
    @Override
    public void setAndInitDataHolder(OrderEntryDataHolder dataHolder) {
        super.setAndInitDataHolder(dataHolder);
        dataHolder.simpleViewCompatibilityState(m_orderEditState.simpleViewCompatibilityState());
        dataHolder.attachedOderExpanded(m_orderEditState.attachedOrderExpanded());
        dataHolder.iBotExpanded(m_orderEditState.ibotExpanded());
        dataHolder.setCashQuantityMode(m_orderEditState.isCashQuantityMode());
        dataHolder.restoreOrderTypeDropDownMode(m_orderEditState.orderTypeDropDownMode());
        OrderConditionsController conditionsController = dataHolder.orderConditionsController();
        if (conditionsController != null) {
            conditionsController.conditionsExpanded(m_orderEditState.conditionsExpanded());
        }

        logger().log(".setAndInitDataHolder Order edit (for " + m_contract.contractInfo().toString() + "). Side: " + m_side, true);

        // For a buy or sell side, the toolbar colors, holder side and the labels of the transmit,
        // modify and preview controls are set here; other side values skip this.
        if (m_side == 'B' || m_side == 'S') {
            updateToolbarColors();
            dataHolder.side(m_side);
            dataHolder.setTransmitSliderText(m_transmitSlider);
            dataHolder.setModifySliderText(m_transmitModifySlider);
            dataHolder.setPreviewButtonUI(m_previewButton);
        }

        // The limit price and quantity editor listeners report to telemetry whether a change came
        // from the stepper, the dropdown or the keyboard.
        dataHolder.getLimitPriceEditor().setEventListener(new OrderParamItemWheelEditor.IInputMethodListener() {
            @Override
            public void onChangedByStepper() {
                getSubscription().onLimitChanged(OrderEntryTelemetryManager.TouchedBy.Spinner);
            }

            @Override
            public void onChangedByDropdown() {
                getSubscription().onLimitChanged(OrderEntryTelemetryManager.TouchedBy.Dropdown);
            }

            @Override
            public void onChangedByKeyboard() {
                getSubscription().onLimitChanged(OrderEntryTelemetryManager.TouchedBy.Keyboard);
            }
        });

        dataHolder.getQuantityEditor().setEventListener(new OrderParamItemWheelEditor.IInputMethodListener() {
            @Override
            public void onChangedByKeyboard() {
                getSubscription().onSizeChanged(OrderEntryTelemetryManager.TouchedBy.Keyboard);
            }

            @Override
            public void onChangedByDropdown() {
                getSubscription().onSizeChanged(OrderEntryTelemetryManager.TouchedBy.Dropdown);
            }

            @Override
            public void onChangedByStepper() {
                getSubscription().onSizeChanged(OrderEntryTelemetryManager.TouchedBy.Spinner);
            }
        });
    }

    /** Provides onClick for side switching from buy to sell and back */
    public View.OnClickListener getSideChangeClickListener() {
        // The click is ignored while the title is forced to show the description, while side
        // change is blocked, or before the holder exists.
        return v -> {
            if (m_titleViewManager.getForceDescription()) {
                return;
            }
            ContractInfo info = m_contract != null ? m_contract.contractInfo() : null;
            if (m_titleViewManager.isSideChangeBlocked()) {
                return;
            }
            OrderEntryDataHolder holder = dataHolder();
            if (holder == null) {
                return;
            }
            // Input still in an editor is committed before the side flips, so it is kept under the
            // new side.
            holder.confirmUserInput();
            char newSide;
            // Only flips between B and S; any other side value leaves the click without effect.
            if (m_side == 'B' || m_side == 'S') {
                newSide = m_side == 'B' ? 'S' : 'B';
                logger().log(".onCreateViewGuarded Order edit (for " + BaseUtils.notNull(info) + "). Side changed. New side: " + newSide + ". Old side: " + m_side, true);
                m_side = newSide;
                // The new side goes into the restart intent, so a restarted screen opens with it.
                restartIntent().putExtra("com.lannelor.act.contractdetails.orderSide", m_side);
                updateToolbarColors();
                // The preview is collapsed, then the holder, subscription, sliders, preview button
                // and title receive the new side.
                holder.expandPreview(false);
                holder.side(m_side);
                getSubscription().side(m_side);
                holder.setTransmitSliderText(m_transmitSlider);
                holder.setModifySliderText(m_transmitModifySlider);
                holder.setPreviewButtonUI(m_previewButton);
                m_titleViewManager.setSide(m_side);
                // The size is reported again so the performance panel gets it with the sign of the
                // new side, then the limit label is rechecked and order rules are requested for
                // the new side.
                onQuantityChanged(holder.getOrderSize());
                checkLimitPriceCreditDebitLabel();
                reRequestOrderRulesOnSideChange();
            }
        };
    }

    /**
     * The simple view compatibility state from the edit state is applied again after the base
     * restore has run.
     */
    @Override
    public void updateFromSavedState(OrderDataParcelable savedOrderData) {
        super.updateFromSavedState(savedOrderData);

        dataHolder().simpleViewCompatibilityState(m_orderEditState.simpleViewCompatibilityState());
    }

    /**
     * The transmit slider and preview button are labelled before the base class switches to
     * new-order mode.
     */
    @Override
    public void initWithNewOrderMode() {
        OrderEntryDataHolder holder = dataHolder();
        TwsSlider transmitSlider = m_transmitSlider;
        holder.setTransmitSliderText(transmitSlider);
        holder.setPreviewButtonUI(m_previewButton);
        super.initWithNewOrderMode();
    }

    /**
     * The modify slider background is set after the base edit-mode setup.
     */
    @Override
    public void initWithOrderEditMode() {
        super.initWithOrderEditMode();
        dataHolder().setTransmitSliderBackground(m_transmitModifySlider);
    }

    /**
     * The toolbar colors follow m_side, while the title and the base class receive the given side;
     * the slider and preview labels are set after the base call.
     */
    @Override
    public void initWithOrderSide(char side) {
        updateToolbarColors();
        m_titleViewManager.setSide(side);
        super.initWithOrderSide(side);

        OrderEntryDataHolder holder = dataHolder();
        holder.setTransmitSliderText(m_transmitSlider);
        holder.setModifySliderText(m_transmitModifySlider);
        holder.setPreviewButtonUI(m_previewButton);
    }

    /**
     * The observer is registered only when this call created the adapter, so re-initialising the
     * list does not add it twice; registration errors are logged and not thrown.
     */
    @Override
    public void initOrdersList(LiveOrdersTableModel ordersModel) {
        boolean adapterCreatedBefore = adapter() != null;
        super.initOrdersList(ordersModel);
        BaseAdapter adapter = adapter();
        if (adapter != null && !adapterCreatedBefore) {
            try {
                adapter.registerDataSetObserver(m_childOrdersObserver);
            } catch (Exception e) {
                logger().err(".initOrdersList", e);
            }
        }
    }

    /**
     * Account-related data is passed only when a subscription exists.
     */
    public void onOrderPreviewData(final OrderPreviewMessage.OrderPreviewMessageResponse orderResponse) {
        OrderSubscription sub = getSubscription();
        dataHolder().onOrderPreviewData(orderResponse, sub != null ? sub.orderAccountRelatedData() : null);

        // After the preview data arrives, the preview debit or credit label follows the previewed
        // amount for combos.
        checkOrderPreviewCreditDebitLabel(false);
    }

    /**
     * The focused editor value is saved first, then every section's expanded state, side,
     * partition, cash mode, last quantity control, chart visibility and compatibility state go
     * into the edit state, which is stored as a parcelable next to the two ad flags. Sections that
     * were never inflated save as collapsed.
     */
    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        OrderEntryDataHolder holder = dataHolder();
        holder.saveFocusedEditorValue(true);

        onBaseSaveInstanceGuarded(outState);
        saveOrderDataDirtyFlags();
        m_orderEditState.orderTypeDropDownMode(holder.orderTypeDropDownMode());
        m_orderEditState.attachedOrderExpanded(holder.attachedOderExpanded());
        m_orderEditState.ibotExpanded(holder.iBotExpanded());
        m_orderEditState.previewOrderExpanded(holder.previewOderExpanded());
        OrderConditionsController condController = holder.orderConditionsController();
        m_orderEditState.conditionsExpanded(condController != null && condController.conditionsExpanded());
        m_orderEditState.legsExpanded(m_legsHeader != null && m_legsHeader.expanded());
        m_orderEditState.performanceDetailsExpanded(m_performanceDetailsHeader != null && m_performanceDetailsHeader.expanded());
        m_orderEditState.bondDetailsExpanded(m_bondDetailsHeader != null && m_bondDetailsHeader.expanded());
        m_orderEditState.comparableBondsExpanded(m_comparableBondsHeader != null && m_comparableBondsHeader.expanded());
        m_orderEditState.side(m_side);
        m_orderEditState.partitionId(m_partitionId);
        m_orderEditState.isCashQuantityMode(holder.isCashQuantityMode());
        m_orderEditState.lastModifiedQuantityControl(holder.getLastModifiedQuantityControl());
        m_orderEditState.chartTraderShown(chartTraderShown());
        m_orderEditState.simpleViewCompatibilityState(holder.simpleViewCompatibilityState());

        outState.putParcelable("com.lannelor.act.order.edit_state", m_orderEditState);
        outState.putBoolean(SHARES_AD_SHOWN, m_sharesAdShown);
        outState.putBoolean(CASH_QTY_AD_SHOWN, m_cashQuantityAdShown);
    }

    /**
     * Builds suppressible dialog 125. Its message holds a link built from the contract's
     * conid-exchange and the current trading-settings request code.
     */
    private SuppressibleDialog createPresetAppliedDialog() {
        SuppressibleDialog dialog = new SuppressibleDialog(activity(), 125, false, false);
        // The request code is read when the dialog is built, so it reflects whether the user had
        // changed the order at that moment.
        String localizeUrl = "CEX=" + record().conidExch() + "&OPIM=true&reqId=" + getTradingSettingsRequestCode();
        Spanned link = BaseUIUtil.convertToStyledText(L.getString(R.string.PRESETS_APPLIED_DIALOG_MESSAGE_2, localizeUrl));
        dialog.label().setText(link);
        // "Don't show" marks dialog 125 hidden and tells the preset-applied label that its value
        // changed; "keep sending" only closes.
        dialog.setPositiveButton(L.getString(R.string.PRESETS_APPLIED_DIALOG_DONT_SHOW), () -> {
            Suppressible.setDialogHidden(125);
            OrderEntryDataHolder.PresetApplied presetAppliedLabel = dataHolder() != null ? dataHolder().getPresetAppliedLabel() : null;
            if (presetAppliedLabel != null) {
                presetAppliedLabel.onValueChanged(true);
            }
        });
        dialog.setNeutralButton(L.getString(R.string.PRESETS_APPLIED_DIALOG_KEEP_SENDING), null);
        // The neutral button exists only once the dialog is shown, so its text color is set in the
        // show listener.
        dialog.setOnShowListener(dlg -> {
            Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            neutralButton.setTextColor(BaseUIUtil.getColorFromTheme(neutralButton.getContext(), R.attr.primary_text));
        });
        return dialog;
    }

    /**
     * The click lambdas are detached from the price panel and the slider animations are stopped
     * before the base teardown. The four sliders are assigned together in onCreateViewGuarded, so
     * one null check covers them.
     */
    @Override
    public void onDestroyViewGuarded() {
        if (m_pricePanel != null) {
            m_pricePanel.setSnapshotOnClickListener(null);
            m_pricePanel.setBondReportOnClickListener(null);
        }

        if (m_transmitSlider != null) {
            m_transmitSlider.cleanupAnimation();
            m_transmitModifySlider.cleanupAnimation();
            m_cancelSlider.cleanupAnimation();
            m_muniPreviewButton.cleanupAnimation();
        }
        super.onDestroyViewGuarded();
    }

    /**
     * The clarification logic is cleaned up after the base destroy.
     */
    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();

        if (m_contractClarificationLogic != null) {
            m_contractClarificationLogic.cleanUp();
        }
    }

    //************************************************************
    // Implementation of IPageConfigurable
    //************************************************************

    @Override
    public List<PageConfigContext> configItemsList() {
        // Builds the page settings menu, which is empty when there is no holder. A trading
        // settings or presets entry comes first, followed by a separator when it exists. Then come
        // switches for slide-to-submit, post-order screen, exchange codes, account data, price
        // chart and the ask-bot shortcut, each gated by its feature flag, and a final separator.
        List<PageConfigContext> ret = new ArrayList<>();
        final OrderEntryDataHolder holder = dataHolder();

        if (holder == null) {
            return ret;
        }

        final OrderSubscription subscription = getSubscription();
        if (subscription != null && Control.instance().allowedFeatures().allowTradingSettings()) {
            OrderRulesResponse orderRules = subscription.orderRules();
            if (orderRules != null) {
                final OrderPresets presets = orderRules.orderPresets();
                final boolean supportsPresetName = presets != null && presets.supportsPresetName();
                final Record record = record();
                if (record != null) {
                    final ContractDetails contractDetails = record.contractDetails();
                    boolean presetsNameIsNull = presets != null && BaseUtils.isNull(presets.presetsName());
                    boolean underlyingIsNotNull = contractDetails != null && BaseUtils.isNotNull(contractDetails.underlying());

                    // Example: presets that support names, with no preset name and underlying U,
                    // give the U-specific presets title. Presets with a name give the generic
                    // presets title. Presets without name support, or no presets, give the trading
                    // settings title.
                    final String title = supportsPresetName
                            ? presetsNameIsNull && underlyingIsNotNull
                            ? String.format(L.getString(R.string.X_TRADING_PRESETS), BaseUIUtil.forceLTRTextDirection(contractDetails.underlying()))
                            : L.getString(R.string.TRADING_PRESETS)
                            : L.getString(R.string.TRADING_SETTINGS);

                    // Opens the ticker-specific preset editor when preset names are supported,
                    // otherwise the main settings screen; the request code is read when the entry
                    // is tapped.
                    Runnable callBack = () -> {
                        BaseActivity activity = activity();
                        if (activity != null) {
                            if (supportsPresetName) {
                                TradingSettingsActivity.openSpecificTickerPreset(activity, record.conidExch(), false, getTradingSettingsRequestCode(), title);
                            } else {
                                TradingSettingsActivity.openMainScreen(activity, getTradingSettingsRequestCode(), title);
                            }
                        }
                    };

                    ret.add(new PageConfigContext(title, PageConfigContext.PageConfigType.ACTION, callBack, null, "EditPreset", R.drawable.ic_trade_settings));
                }
            }
        }

        if (!ret.isEmpty()) {
            ret.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
        }

        // The slide-to-submit switch shows the inverse of basic display mode; toggling it flips
        // that mode and the accessibility mode of the transmit, modify and cancel sliders.
        Runnable callBack = () -> {
            boolean newVal = !Config.INSTANCE.basicDisplayMode();
            Config.INSTANCE.basicDisplayMode(newVal);
            m_transmitSlider.accessibilityMode(newVal);
            m_transmitModifySlider.accessibilityMode(newVal);
            m_cancelSlider.accessibilityMode(newVal);
        };
        ret.add(new PageConfigContext(L.getString(R.string.SLIDE_TO_SUBMIT_SHORT), PageConfigContext.PageConfigType.SWITCH, callBack, !Config.INSTANCE.basicDisplayMode(), "SimplifiedUserInterface"));

        if (Control.instance().allowedFeatures().allowPostTradeExperience()) {
            // The telemetry event carries the new value and is sent before the setting is stored.
            callBack = () -> {
                boolean newValue = !Config.INSTANCE.postOrderStatusScreen();
                Control.instance().getTelemetryManager().sendPostTradeVisibilityEvent(activity(), newValue);
                Config.INSTANCE.postOrderStatusScreen(newValue);
            };
            ret.add(new PageConfigContext(L.getString(R.string.POST_ORDER_SCREEN), PageConfigContext.PageConfigType.SWITCH, callBack, Config.INSTANCE.postOrderStatusScreen(), true, "ShowPostOrderStatusScreen"));
        }
        IUserPersistentStorage storage = UserPersistentStorage.instance();

        // Toggling exchange codes flips the stored preference, updates the panel, drops the record
        // listener and resubscribes market data, so the field set from createFlagHolders, which
        // depends on this preference, is requested again.
        if (storage != null && Control.instance().allowedFeatures().allowShowExchanges()) {
            callBack = () ->{
                if (storage != null) storage.showExchanges(!storage.showExchanges());
                m_pricePanel.showExchanges(storage.showExchanges());
                setRecordListener(false);
                getSubscription().resubscribeMarketData();
            };
            ret.add(new PageConfigContext(L.getString(R.string.EXCHANGE_CODES), PageConfigContext.PageConfigType.SWITCH, callBack, storage.showExchanges(), "ExchangeCodes"));
        }

        // Account data flips the stored setting, then the holder shows or hides the data and the
        // subscription subscribes to account data; without a subscription it only logs.
        callBack = () -> {
            if (subscription != null) {
                Config cfg = Config.INSTANCE;
                cfg.orderEditShowAccountData(!cfg.orderEditShowAccountData());
                holder.showAccountDataIfNeeded();
                subscription.subscribeAccountData();
            } else {
                logger().err(".configItemsList accountDataCallBack can't show account data. Subscription is null");
            }
        };
        ret.add(new PageConfigContext(L.getString(R.string.ACCOUNT_DATA), PageConfigContext.PageConfigType.SWITCH, callBack, Config.INSTANCE.orderEditShowAccountData(), "ShowAccountData"));

        // The chart switch always shows when the feature is allowed, but it is enabled only when
        // the chart fragment exists, supports this order and the simplified view is off; a
        // disabled switch shows a subtitle.
        if (Control.instance().allowedFeatures().allowChartTrader()) {
            callBack = () -> {
                boolean newValue = !Config.INSTANCE.priceChartInOrderEntry();
                Config.INSTANCE.priceChartInOrderEntry(newValue);
                if (m_chartPriceSelectFragment != null) {
                    m_chartPriceSelectFragment.onOeChange(holder, orderId(), getOrCreateSubscription().orderRules());
                }
            };
            boolean enable = m_chartPriceSelectFragment != null && m_chartPriceSelectFragment.isChartTraderSupported(holder) && !holder.isSimplifiedOrderEntryView();
            PageConfigContext chart = new PageConfigContext(L.getString(R.string.PRICE_CHART_TXT), PageConfigContext.PageConfigType.SWITCH, callBack, Config.INSTANCE.priceChartInOrderEntry(), enable, "ShowPriceChart");
            if (!enable) {
                chart.subtitle(L.getString(R.string.PRICE_CHART_DESCRIPTION));
            }
            ret.add(chart);
        }

        // The ask-bot switch is not offered for crypto and is disabled in the simplified view.
        if (Control.instance().allowedFeatures().allowIBotShortcuts()) {
            if (!holder.isCrypto()) {
                callBack = () -> {
                    boolean newValue = !Config.INSTANCE.askIbotInOrderEntry();
                    Config.INSTANCE.askIbotInOrderEntry(newValue);
                    holder.applyAskIbotVisibility();
                };
                ret.add(new PageConfigContext(L.getString(R.string.ASK_IBOT_TXT), PageConfigContext.PageConfigType.SWITCH, callBack, Config.INSTANCE.askIbotInOrderEntry(), !holder.isSimplifiedOrderEntryView(), "ShowAskIbot"));
            }
        }

        ret.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));

        return ret;
    }

    public void openTradingSettingsActivity(boolean isTickerPresets) {
        TradingSettingsActivity.openSpecificTickerPreset(activity(), record().conidExch(), isTickerPresets, getTradingSettingsRequestCode());
    }

    public void openTradingSettingsOnDecisionMakerPage() {
        TradingSettingsActivity.openDecisionMaker(activity(), getTradingSettingsRequestCode());
    }

    /**
     * ASK when there is no holder or the user has changed the order, RESTART otherwise.
     */
    public int getTradingSettingsRequestCode() {
        return dataHolder() == null || dataHolder().isChangedByUser() ?
                ActivityRequestCodes.START_PRESET_EDITOR_ASK : ActivityRequestCodes.START_PRESET_EDITOR_RESTART;
    }

    /**
     * With async presets the subscription requests the price cap preset instead of showing the
     * dialog here.
     */
    public void invokeMidPriceHelpDialog() {
        if (Control.instance().allowedFeatures().allowAsyncPresets()) {
            getOrCreateSubscription().requestPriceCapPreset();
        } else {
            showMidPriceHelpDialog();
        }
    }

    /**
     * Runs on the UI thread; an existing sheet is found by tag and reused, and it is shown only
     * when not already added, so repeated calls do not stack sheets. Arguments carry the contract,
     * side, and whether the order is new.
     */
    public void showMidPriceHelpDialog() {
        BaseTwsPlatform.invokeInUIThread(() -> {
            Bundle args = new Bundle();
            args.putParcelable("com.lannelor.contractdetails.data", m_contract);
            args.putChar("com.lannelor.act.contractdetails.orderSide", m_side);
            args.putBoolean("com.lannelor.activity.order.midprice.is.new.order", dataHolder() != null && dataHolder().isNewOrder());

            FragmentActivity activity = getActivityIfSafe();
            if (activity != null) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                MidPriceHelpBottomSheet midPriceHelpFragment = (MidPriceHelpBottomSheet)fragmentManager.findFragmentByTag(MIDPRICE_HELP_TAG);
                if (midPriceHelpFragment == null) {
                    midPriceHelpFragment = new MidPriceHelpBottomSheet();
                }

                if (!midPriceHelpFragment.isAdded()) {
                    midPriceHelpFragment.setArguments(args);
                    midPriceHelpFragment.show(activity.getSupportFragmentManager(), MIDPRICE_HELP_TAG);
                }
            }
        });
    }

    /**
     * The message is the compliance prompt rendered as HTML and is left empty without rules.
     */
    private AlertDialog createMuniCompliancePromptDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        MuniCompliance compliance = getSubscription().orderRules() != null ? getSubscription().orderRules().muniCompliance() : null;
        if (compliance != null) {
            builder.setMessage(Html.fromHtml(compliance.promptMsg()));
        }
        // Yes transmits through m_orderTransmitTask; No closes and resets the sliders. Since the
        // dialog cannot be cancelled, one of the two buttons must be chosen.
        builder.setPositiveButton(R.string.YES, (dialog, which) -> m_orderTransmitTask.run());
        builder.setNegativeButton(R.string.NO, (dialog, which) -> {
            dialog.dismiss();
            resetSliders();
        });
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Uses the same tag that onCreateViewGuarded looks up to attach the listener again after
     * recreation.
     */
    private void showManualCancelAllTimeDialog() {
        ManualCancelTimeDialog cancelTimeDialog = new ManualCancelTimeDialog();
        setCancelTimeDialogListener(cancelTimeDialog, manualCancelAllTimeRunnable(cancelTimeDialog));
        cancelTimeDialog.setInitialArguments();
        cancelTimeDialog.show(activity().getSupportFragmentManager(), "manualCancelAllTimeTag");
    }

    /**
     * Cancelling the time dialog releases the transmit lock and resets the sliders.
     */
    private void setCancelTimeDialogListener(ManualCancelTimeDialog cancelTimeDialog, Runnable okAction) {
        cancelTimeDialog.setOnAlertDialogFragmentListener(ManualCancelTimeDialog.createOnAlertDialogFragmentListener(okAction,
                () -> {
                    getSubscription().transmitLock(false);
                    resetSliders();
                }, dialogDismissListener()));
    }

    /**
     * OK runs cancel-all with the chosen time in milliseconds.
     */
    private Runnable manualCancelAllTimeRunnable(ManualCancelTimeDialog cancelTimeDialog) {
        return () -> {
            cancelAllInt(cancelTimeDialog.getValuesInMilliSeconds());
        };
    }

    /**
     * The request uses the holder's account allocation, order id -1 and the given manual cancel
     * time, which is null when none is required; without an account no request is sent.
     */
    private void cancelAllInt(Long manualOrderCancelTime) {
        Account account = dataHolder().account();
        if (account != null) {
            Control.instance().requestCancelOrder(CancelOrderMessage.createRequest(account.allocationId(), -1L, null, manualOrderCancelTime)
                    , getSubscription().orderCancelProcessor());
        }
    }

    /**
     * Links are requested only when no post-trade descriptor exists yet; the result is only
     * logged.
     */
    private void postTradeLinksRequest() {
        RestWebAppType type = RestWebAppType.POST_TRADE;
        RestWebAppDescriptor postTradeDescriptor = RestWebAppDescriptor.byType(type);
        if (postTradeDescriptor == null) {
            LinksCache.instance().requestLinks(type, new ILinksProcessor() {
                @Override
                public void onLinks(Map map) {
                    if (S.debugEnabled()) {
                        logger().log(".postTradeLinksRequest links for post trade webapp received");
                    }
                }

                @Override
                public void fail(String reason) {
                    logger().err(".postTradeLinksRequest links receive failed. Reason: " + reason);
                }
            });
        }
    }

    @Override
    public void closeRightPanel() {
        if (m_slidingPanel != null)
            m_slidingPanel.closePane();
    }

    /**
     * Refreshes the price panel, combo legs, title, optional sections, chart and
     * recurring-investment ad from a record, then recomputes the controls.
     */
    public void updateFromRecordUi(Record record) {
        if (m_pricePanel != null) {
            m_pricePanel.updateFromRecord(record);
        }

        // The leg text comes from the fragment's own record and is reordered for the current side
        // before comparison.
        String comboDescription3 = record().contractDescription3();
        if (m_comboLegDetails != null) {
            if (BaseUtils.isNotNull(comboDescription3)) {
                m_comboLegDetails.setVisibility(View.VISIBLE);
                m_legsHeader.show(true);
                comboDescription3 = StringUtils.reverseComboDescription3(comboDescription3, m_side);
                // Parsing and filling happen only when the text changed, ignoring case; a text
                // that parses to zero legs leaves the previous views in place.
                if (!S.equalsIgnoreCase(m_lastLegsDescription, comboDescription3)) {
                    m_lastLegsDescription = comboDescription3;
                    List legs = LegDataSectionWrapper.parseLegsDetails(m_lastLegsDescription);
                    int size = legs.size();
                    if (size > 0) {
                        m_legsHeader.updateComboLegSizeIfNecessary(size);
                        LegDataSectionWrapper.fillViewByComboLegInfo(m_comboLegDetails, legs, m_buyBlue100, m_sellRed100);
                    }
                }
            } else {
                m_comboLegDetails.setVisibility(View.GONE);
                m_legsHeader.show(false);
            }
        }
        if (m_titleViewManager != null) {
            String description = ContractInfo.getDescription(record);
            if (BaseUtils.isNotNull(description)) {
                m_titleViewManager.setDescription(description);
            }
        }
        // inflate bond and performance details if they are not inflated yet
        ViewGroup rootView = rootView();
        // An existing bond header is updated with the record; when there is none yet, inflation is
        // tried again, which helps once the record becomes a municipal bond.
        if (m_bondDetailsHeader != null) {
            m_bondDetailsHeader.onRecordUpdated(record);
        } else if (rootView != null) {
            inflateBondDetailsIfNeeded(rootView);
        }

        // Performance details are retried on each update, because their condition depends on
        // market data availability that may arrive later.
        if (rootView != null) {
            inflatePerformanceDetailsIfNeeded(rootView);
        }

        // The controls are recomputed last, after every section has been updated from the record.
        updateRecentlyVisited(record);
        if (m_chartPriceSelectFragment != null) {
            m_chartPriceSelectFragment.updateFromRecord(record);
        }

        updateRecurringInvestmentAds(record);
        checkButtons();
    }

    /**
     * The ad shows with a link built from the record's underlying when showRecurringInvestmentAds
     * allows it, and is hidden otherwise.
     */
    @Override
    public void updateRecurringInvestmentAds(Record record) {
       if (showRecurringInvestmentAds(record)){
           Spanned link = Html.fromHtml(L.getString(R.string.RI_ORDER_ADS_3, record.underlying()), Html.FROM_HTML_MODE_LEGACY);
           m_recInvAdsText.setText(link);
           m_recInvAds.setVisibility(View.VISIBLE);
        }else{
           m_recInvAds.setVisibility(View.GONE);
        }
    }

    /**
     * Only municipal bonds whose container is not inflated yet; the header starts with the saved
     * expanded state and is filled from the fragment's record.
     */
    private void inflateBondDetailsIfNeeded(View rootView) {
        if (SecType.isMuniBond(record()) && rootView.findViewById(R.id.bond_details_container) == null) {
            ViewStub bondDetailsStub = (ViewStub) rootView.findViewById(R.id.bond_details_stub);
            if (bondDetailsStub != null) {
                String bondDetailsTitle = L.getString(R.string.BOND_DETAILS);
                bondDetailsStub.setLayoutResource(R.layout.bond_details);
                View bondDetailsView = bondDetailsStub.inflate();
                m_bondDetailsHeader = new BondDetailsExpandableHeader(activity(),
                        bondDetailsView,
                        R.id.bond_data_column1,
                        R.id.bond_details_container,
                        bondDetailsTitle,
                        m_orderEditState.bondDetailsExpanded());
                m_bondDetailsHeader.onRecordUpdated(m_record);
            }
        }
    }

    /**
     * Same conditions as the bond details; the header is not filled here but from muni compliance
     * in onResumeGuarded and processOrderRules.
     */
    private void inflateComparableBondsIfNeeded(View rootView) {
        if (SecType.isMuniBond(record()) && rootView.findViewById(R.id.comparable_bonds_container) == null) {
            ViewStub comparableBondsStub = (ViewStub) rootView.findViewById(R.id.comparable_bonds_stub);
            if (comparableBondsStub != null) {
                String detailsTitle = L.getString(R.string.COMPARABLE_BONDS);
                comparableBondsStub.setLayoutResource(R.layout.comparable_bonds);
                View bondDetailsView = comparableBondsStub.inflate();
                m_comparableBondsHeader = new ComparableBondsExpandableHeader(activity(),
                        bondDetailsView,
                        R.id.comparable_bonds_holder,
                        R.id.comparable_bonds_container,
                        detailsTitle,
                        m_orderEditState.comparableBondsExpanded());
            }
        }
    }

    /**
     * Skipped when the child fragment manager cannot take transactions.
     */
    private void inflatePerformanceDetailsIfNeeded(View rootView) {
        FragmentManager fm = getChildFragmentManager();
        if (!BaseFragmentLogic.isSafeToOpen(fm)) {
            return;
        }

        BaseActivity activity = activity();
        String mktDataAvailability = m_record != null ? m_record.mktDataAvailability() : null;
        // Needs an activity, a non-empty market data availability that the performance
        // subscription allows, and a container that is not inflated yet.
        if (activity != null && BaseUtils.isNotNull(mktDataAvailability)
                && PerformanceDetailsWebAppSubscription.isAllowed(mktDataAvailability)
                && rootView.findViewById(R.id.performance_details_container) == null) {
            ViewStub performanceDetailsStub = (ViewStub) rootView.findViewById(R.id.performance_details);
            if (performanceDetailsStub != null) {
                String performanceDetailsTitle = L.getString(R.string.PERFORMANCE_DETAILS);
                performanceDetailsStub.setLayoutResource(R.layout.performance_details);
                View perfomanceDetailsView = performanceDetailsStub.inflate();
                m_performanceDetailsHeader = new PerformanceDetailsExpandableHeader(perfomanceDetailsView,
                        R.id.web_driven_layout_container,
                        R.id.tws_web_view,
                        performanceDetailsTitle,
                        m_orderEditState.performanceDetailsExpanded());

                // The web fragment is looked up by tag first, so after recreation the restored one
                // is reused.
                m_performanceDetailsWebappFragment = (PerformanceDetailsWebAppFragment) fm.findFragmentByTag(PERF_DET_FRAG_TAG);
                if (m_performanceDetailsWebappFragment == null) {
                    m_performanceDetailsWebappFragment = PerformanceDetailsWebAppFragment.create(m_record.conidExch(), null);

                    fm.beginTransaction()
                            .add(R.id.web_driven_layout_container, m_performanceDetailsWebappFragment, PERF_DET_FRAG_TAG)
                            .commit();
                }

            }
        }
    }

    /**
     * Used for an existing order: the new-order slider is hidden, the modify slider background is
     * set, and the cancel slider shows unless the holder forbids cancel; done state is checked
     * once order data is available.
     */
    private void checkTransmitCancelSlider() {
        logger().log(".checkTransmitCancelSlider hiding transmitSlider. orderId=" + orderId(), true);
        m_transmitSlider.setVisibility(View.GONE);
        dataHolder().setTransmitSliderBackground(m_transmitModifySlider);
        if (!dataHolder().cannotCancel()) {
            m_cancelSlider.setVisibility(View.VISIBLE);
        }
        if (getSubscription().orderData().dataAvailable()) {
            checkOrderIsDone();
        }
    }

    /**
     * The preview button becomes INVISIBLE and keeps its space, while the sliders become GONE.
     */
    @Override
    public void onOrderDone(String orderStatus) {
        logger().log(".onOrderDone hiding transmitSlider. checkOrderIsDone orderDone, " + orderStatus, true);
        m_transmitSlider.setVisibility(View.GONE);
        m_previewButton.setVisibility(View.INVISIBLE);
        m_muniPreviewButton.setVisibility(View.GONE);
        m_cancelSlider.setVisibility(View.GONE);
    }

    public void startPostTrade() {
        startPostTrade(orderId());
    }

    /**
     * Finishes this screen with RESULT_OK before starting post-trade; nothing happens when the
     * activity is not in a usable state.
     */
    public void startPostTrade(Long orderId) {
        // finish order edit activity and open the post-trade screen instead
        Activity activity = getActivityIfSafe();
        if (activity == null) {
            return;
        }
        activity.setResult(Activity.RESULT_OK);
        activity.finish();

        // The symbol text is built from the record's conid-exchange, type, underlying and
        // descriptions 1, 2 and 4.
        ContractDetails details = m_record.contractDetails();
        String underlying = details != null ? details.underlying() : null;
        SecType secType = SecType.get(m_record.secType());
        ConidEx conidEx = m_record.conidExchObj();
        String desc1 = m_record.contractDescription1();
        String desc2 = m_record.contractDescription2();
        String desc4 = m_record.contractDescription4();

        // The extras from the web app combo intent are the base; all fragment arguments, the order
        // id and the contract are added on top.
        Intent intent = WebAppComboActivity.getStartActivityIntent(getContext(), conidEx.conIdExchange(), underlying, secType.key(), false);
        Bundle bundle = intent.getExtras();
        bundle.putString("com.lannelor.activity.symbol.extended", BaseUIUtil.buildSymbol(m_record.conidExch(), secType, underlying, desc1, desc2, desc4, m_record.isEventTrading()));
        final Bundle args = getArguments();
        bundle.putAll(args);
        bundle.putLong("com.lannelor.act.order.orderId", orderId);
        bundle.putParcelable("com.lannelor.contractdetails.data", m_contract);
        // Entry-only keys are removed: duplicate data, intent counters, size, close flag,
        // partition, dominant price and exit strategy prices.
        bundle.remove("com.lannelor.activity.order.data.duplicate");
        bundle.remove("com.lannelor.intent.counter");
        bundle.remove("com.lannelor.intent.counter.delegate");
        bundle.remove("com.lannelor.act.contractdetails.orderSize");
        bundle.remove("com.lannelor.act.contractdetails.orderClose");
        bundle.remove("com.lannelor.pportfolio.partition.id");
        bundle.remove("com.lannelor.act.order.initial_dominant_price");
        bundle.remove("com.lannelor.activity.exit.strategy.profit.taker.price");
        bundle.remove("com.lannelor.activity.exit.strategy.stop.loss.price");

        Intent postTradeIntent = PostTradeExperienceActivity.createIntent(getContext(), bundle);
        addContractDetailsExtras(postTradeIntent);

        startActivity(postTradeIntent);
    }

    /**
     * Decides the visibility of every order control from the holder and subscription, then applies
     * it; later rules override earlier ones. Rules are applied in this order: event trading,
     * municipal preview, edit-mode state, done state, pending account, forced preview.
     */
    @Override
    public void checkButtons() {
        OrderEntryDataHolder holder = dataHolder();
        if (holder == null) {
            return;
        }

        // Event trading orders show the event trader buttons in place of the normal order buttons.
        BaseUIUtil.visibleOrGone(m_orderButtons, !holder.isEventTrading());
        BaseUIUtil.visibleOrGone(m_eventTraderButtons, holder.isEventTrading());

        boolean muniBond = SecType.isMuniBond(record());
        int submitNew = View.VISIBLE;
        int modify;
        int reset;
        int cancelOrder;
        int cancel;
        int preview = View.VISIBLE;
        int muniPreview = View.GONE;

        // A municipal bond needs a loaded preview first: until then the submit slider is gone, the
        // preview button is INVISIBLE, and the municipal preview slider is shown.
        if (muniBond && !holder.previewOrderExpandedAndLoaded()) {
            submitNew = View.GONE;
            preview = View.INVISIBLE;
            muniPreview = View.VISIBLE;
        }

        OrderSubscription subscription = getSubscription();
        // Example: a changed order that can be submitted shows modify and reset. An unchanged
        // PreSubmitted order that is not active, with force_submit_mode absent or true, shows
        // modify, an INVISIBLE reset and the cancel-order button. An unchanged active order whose
        // status allows cancel shows only the cancel slider.
        if (subscription != null && isEditMode()) {
            AbstractOrderData orderData = subscription.orderData();
            // Submitting requires order rules and either an editable order or forced editable
            // fields.
            boolean canSubmit = subscription.orderRules() != null && (holder.isEditable() || holder.hasForcedEditableFields());
            boolean isChanged = holder.isChangedByUser() && canSubmit;
            boolean isActiveOrder = true;
            String status = null;
            if (orderData.dataAvailable()) {
                status = (String) orderData.getOrderStatus();
                isActiveOrder = orderData.isActive();
            }

            Bundle args = getArguments();
            boolean preSubmitted = OrderStatus.isPreSubmitted(status);
            // Missing arguments, or a missing force_submit_mode key, count as true.
            boolean forceSubmitMode = preSubmitted && !isActiveOrder
                    && (args == null || args.getBoolean("force_submit_mode", true));
            boolean canModify = isChanged || forceSubmitMode;

            modify = canModify ? View.VISIBLE : View.GONE;
            reset = canModify ? isChanged ? View.VISIBLE : View.INVISIBLE : View.GONE;
            cancelOrder = canModify && !isChanged ? View.VISIBLE : View.GONE;
            // The cancel slider shows only when nothing can be modified, the holder allows cancel,
            // and the status allows cancelation.
            cancel = canModify || holder.cannotCancel() || !OrderStatus.cancelationAllowed(status) ? View.GONE : View.VISIBLE;

            if (preSubmitted && m_transmitModifySlider != null) {
                holder.setModifySliderText(m_transmitModifySlider);
            }

            // Whenever modify or cancel shows, the new-order slider and municipal preview are
            // hidden, and the preview button shows only if the order can be submitted.
            if (cancel == View.VISIBLE || modify == View.VISIBLE) {
                preview = canSubmit ? View.VISIBLE : View.INVISIBLE;
                submitNew = View.GONE;
                muniPreview = View.GONE;
            }

            // A done order hides submit, municipal preview and the cancel slider, and leaves the
            // preview as an INVISIBLE gap.
            if (isOrderDone(orderData)) {
                logger().log(".checkButtons hiding transmitSlider since OrderStatus is done, " + orderData, true);
                submitNew = View.GONE;
                preview = View.INVISIBLE;
                muniPreview = View.GONE;
                cancel = View.GONE;
            }
        } else {
            modify = View.GONE;
            reset = View.GONE;
            cancelOrder = View.GONE;
            cancel = View.GONE;
        }

        // Check for transmit lock and update UI
        OrderSubscription orderSubscription = getOrCreateSubscription();
        // A held lock draws every slider as submitted; otherwise all are reset.
        if (orderSubscription.transmitLock()) {
            setSlidersSubmitted();
        } else {
            resetSliders();
        }

        Account account = holder.account();
        // A pending account hides every control, leaving the preview button as an INVISIBLE gap.
        if (account != null && account.isPending()) {
            submitNew = View.GONE;
            preview = View.INVISIBLE;
            muniPreview = View.GONE;
            reset = View.GONE;
            cancelOrder = View.GONE;
            modify = View.GONE;
            cancel = View.GONE;
        }
        // With preview forced, the preview button is hidden and the slider labels are refreshed.
        if (holder.forcePreview()) {
            preview = View.INVISIBLE;
            if (m_transmitSlider != null) {
                holder.setTransmitSliderText(m_transmitSlider);
            }
            if (m_transmitModifySlider != null) {
                holder.setModifySliderText(m_transmitModifySlider);
            }
        }

        if (m_transmitSlider != null) {
            m_transmitSlider.setVisibility(submitNew);
            // The placeholder shows when any slider-type control shows; the reset and cancel-order
            // buttons are not counted.
            BaseUIUtil.visibleOrGone(m_placeHolder, submitNew != View.GONE || modify != View.GONE || cancel != View.GONE || muniPreview != View.GONE);
        }
        if (m_previewButton != null) {
            m_previewButton.setVisibility(preview);
            holder.setPreviewButtonUI(m_previewButton);

        }
        if (m_muniPreviewButton != null) {
            m_muniPreviewButton.setVisibility(muniPreview);
        }
        if (m_transmitModifySlider != null) {
            m_transmitModifySlider.setVisibility(modify);
        }
        if (m_transmitResetModificationsButton != null) {
            m_transmitResetModificationsButton.setVisibility(reset);
        }
        if (m_transmitCancelOrderButton != null) {
            m_transmitCancelOrderButton.setVisibility(cancelOrder);
        }
        if (m_cancelSlider != null) {
            m_cancelSlider.setVisibility(cancel);
        }
        checkLimitPriceCreditDebitLabel();

        if (m_chartPriceSelectFragment != null) {
            m_chartPriceSelectFragment.onOeChange(holder, orderId(), getOrCreateSubscription().orderRules());
        }
        // Runs after the preview button visibility is set above, because updateCommissionIndicator
        // reads it.
        updateCommissionIndicator(getRecordOrSnapshot());
    }

    /**
     * Only combos outside label mode get a debit or credit tip. A market order uses the midpoint
     * preferred from the record and the last rules, other types use the valid limit price. A value
     * that is not a Double leaves NONE.
     */
    private void checkLimitPriceCreditDebitLabel() {
        BaseUIUtil.DebitCreditTip tip = BaseUIUtil.DebitCreditTip.NONE;
        OrderEntryDataHolder holder = dataHolder();
        boolean limitPriceLabelVisible = false;
        if (holder != null) {
            boolean labelMode = holder.isLabelMode();
            if (isBag() && !labelMode) {
                Object lmtPriceObject;
                if (holder.orderTypeToken() == OrderTypeToken.MARKET) {
                    lmtPriceObject = FractionalSizeUtils.midpointPreferred(record(), holder.lastOrderRules());
                } else {
                    lmtPriceObject = holder.getValidLimitPrice();
                }
                if (lmtPriceObject instanceof Double) {
                    tip = BaseUIUtil.getDebitOrCreditTip(holder.side(), (Double) lmtPriceObject);
                }
            }
            // The limit editor shows unless label mode is on without forced editability, and never
            // when ibAlgoMarketWorkingOrder() is true; without a holder the editor visibility is
            // untouched.
            limitPriceLabelVisible = (!labelMode || holder.limitPriceForceEditable()) && !holder.ibAlgoMarketWorkingOrder();
            BaseUIUtil.visibleOrGone(m_lmtPriceEditorHolder, limitPriceLabelVisible);
        }
        BaseUIUtil.visibleOrGone(m_creditLabel, tip == BaseUIUtil.DebitCreditTip.CREDIT);
        BaseUIUtil.visibleOrGone(m_debitLabel, tip == BaseUIUtil.DebitCreditTip.DEBIT);
    }

    /**
     * The work is posted to the UI thread and checks again that the activity exists, since the
     * activity can be gone by the time it runs.
     */
    public void collapseOrderPreview() {
        if (dataHolder() != null) {
            runOnUiThread(() -> {
                if (getActivity() != null) {
                    dataHolder().expandPreview(false);
                    dataHolder().setPreviewButtonUI(m_previewButton);
                    checkButtons();
                } else {
                    if (BaseDeviceInfo.instance().isDailyOrDevBuild()) {
                        logger().warning(".collapseOrderPreview not executed. Activity is null");
                    }
                }
            });
        }
    }

    /**
     * Duplicate order data from the arguments is applied once and then removed, so later
     * default-data updates do not apply it again.
     */
    @Override
    public void updateFromDefaultData(final OrderRulesType type) {
        super.updateFromDefaultData(type);
        final Bundle args = getArguments();
        if (args != null && args.containsKey("com.lannelor.activity.order.data.duplicate")) {
            OrderDataParcelable duplicateData = args.getParcelable("com.lannelor.activity.order.data.duplicate");
            dataHolder().updateFromAbstractData(duplicateData);
            args.remove("com.lannelor.activity.order.data.duplicate");
        }
    }

    /**
     * Requests a clarification only when the record or snapshot has a clarification type and an
     * order type is selected.
     */
    public void requestClarification() {
        String type = getRecordOrSnapshot().contractClarificationType();
        if (BaseUtils.isNotNull(type) && !OrderTypeToken.isNull(dataHolder().orderTypeToken())) {
            m_contractClarificationLogic.requestClarification(type, ContractClarificationOrigin.ORDER, Side.get(side()), dataHolder().orderType(), record().conidExchObj(), dataHolder().getTifCode());
        }
    }

    /**
     * Example: a sell of 10.7 reports -10 and a buy of 10.7 reports 10, because intValue truncates
     * before the sign is applied; a null size is not reported.
     */
    public void onQuantityChanged(Double orderSize) {
        if (m_performanceDetailsWebappFragment != null) {
            PerformanceDetailsWebappFragmentSubscription sub = m_performanceDetailsWebappFragment.getSubscription();
            if (sub != null && orderSize != null){
                int orderSizeInt = orderSize.intValue();
                sub.quantityChange(side() == 'S' ? orderSizeInt * -1 : orderSizeInt);
            }
        }
    }

    /**
     * Only a non-expanding call on a combo with a holder computes a tip, from the side and the
     * preview amount; otherwise both preview labels are hidden.
     */
    private void checkOrderPreviewCreditDebitLabel(boolean isPreviewExpand) {
        BaseUIUtil.DebitCreditTip tip = BaseUIUtil.DebitCreditTip.NONE;
        if (!isPreviewExpand && isBag() && dataHolder() != null) {
            tip = BaseUIUtil.getDebitOrCreditTip(dataHolder().side(), dataHolder().getOrderPreviewAmount());
        }
        BaseUIUtil.visibleOrGone(m_previewCreditLabel, tip == BaseUIUtil.DebitCreditTip.CREDIT);
        BaseUIUtil.visibleOrGone(m_previewDebitLabel, tip == BaseUIUtil.DebitCreditTip.DEBIT);
    }

    /**
     * Bonds and funds resubscribe the full rules with SIDE_CHANGE; other types request secondary
     * rules of type ORDER_TYPE_CHANGE.
     */
    public void reRequestOrderRulesOnSideChange() {
        SecType sec = SecType.get(record().secType());
        if (SecType.BOND != sec && SecType.FUND != sec) {
            requestSecondaryRules(OrderRulesType.ORDER_TYPE_CHANGE, true);
        } else {
            getOrCreateSubscription().subscribeOrderRules(m_record, m_side, OrderRulesType.SIDE_CHANGE);
        }
    }

    /**
     * Ignored when the activity is missing. Attached-order rules are handled at once: attached
     * orders are added, visibility checked, and preset errors shown. Main rules are applied on the
     * UI thread. The comparable bonds update runs in both cases, outside that block, using the
     * subscription's current rules.
     */
    @Override
    public void processOrderRules(final OrderRulesResponse orderRules, char initialOrderSide) {
        if (getActivityIfSafe() == null) {
            logger().err(".processOrderRules ignored: activity is missing or dead");
            return;
        }
        final OrderRulesType rulesType = orderRules.type();

        if (OrderRulesType.secondary(rulesType)) {
            logger().log(".processOrderRules Processing secondary order rules!" + rulesType, true);
        }

        final OrderEntryDataHolder holder = dataHolder();
        if (OrderRulesType.attached(rulesType)) {
            holder.addAttachedOrderFromSecondaryRules(orderRules);
            holder.checkVisibility();
            showPresetsErrorMessageIfNeeded(orderRules.orderPresets());
        } else {
            // Rules that already allow negative prices are left alone; otherwise only combos get
            // permission.
            if (!orderRules.getPriceRule().allowNegativePrice()) {
                orderRules.getPriceRule().allowNegativePrice(isBag());
            }

            runOnUiThread(() -> {
                // Skip if the activity is already gone
                if (getActivity() != null) {
                    // The order type filter is applied before the holder takes the rules, and only
                    // for a status record with data available.
                    OrderSubscription subscription = getSubscription();
                    AbstractOrderData orderData = subscription.orderData();
                    if (orderData.dataAvailable() && orderData instanceof AbstractOrderData.StatusRecordOrderData) {
                        setOrderTypeFilterIfNeeded(orderData, false);
                    }
                    holder.updateFromOrderRules(orderRules, initialOrderSide);
                    updateFromDefaultData(rulesType);
                    Intent intent = new Intent();
                    intent.putExtras(getArguments());

                    // Double.MAX_VALUE is the default when an exit strategy price is missing; the
                    // prices are applied when Price.isNull is false for either of them.
                    Double takeProfitPrice = intent.getDoubleExtra("com.lannelor.activity.exit.strategy.profit.taker.price", Double.MAX_VALUE);
                    Double stopLossPrice = intent.getDoubleExtra("com.lannelor.activity.exit.strategy.stop.loss.price", Double.MAX_VALUE);
                    if (!Price.isNull(takeProfitPrice) || !Price.isNull(stopLossPrice)) {
                        holder.applyExitStrategyPrices(takeProfitPrice, stopLossPrice);
                    }

                    holder.checkVisibility();
                    holder.checkLabels();
                    // After the rules are applied, fields show for a new order or for an edit that
                    // has its order record.
                    holder.setVisible(!isEditMode() || isOrderEditModeWithRecord());
                    checkButtons();
                    applyInitialDominantPriceIfNeeded();
                    applyDominantPriceIfNeeded();
                    addOvernightTradingAdIfNeeded(getView(), orderRules);
                    addCostImpactButtonIfNeeded(orderRules);
                    // An OCA secondary order being edited gets its saved data back only when no
                    // order data has been loaded.
                    if (isOCASecondaryOrderEdit() && m_ocaSavedOrderData != null && m_orderData == null) {
                        updateFromSavedState(m_ocaSavedOrderData);
                    }
                } else {
                    if (BaseDeviceInfo.instance().isDailyOrDevBuild()) {
                        S.warning(".processOrderRules not executed. Activity is null");
                    }
                }
            });
        }

        if (m_comparableBondsHeader != null && getSubscription().orderRules() != null) {
            m_comparableBondsHeader.updateFromMuniCompliance(getSubscription().orderRules().muniCompliance(), m_side);
        }
    }

    /**
     * The filter is applied only to orders without an algo strategy.
     */
    private void setOrderTypeFilterIfNeeded(AbstractOrderData orderData, boolean isEnable) {
        if (BaseUtils.isNull(orderData.algoStrategy())) {
            dataHolder().setOrderTypeFilterIfNeeded(orderData.getOrderType(), isEnable);
        }
    }

    /** Applies the dominant price passed with the new arguments */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Runs on every argument change; applyDominantPriceIfNeeded returns at once while there is
        // no data holder.
        applyDominantPriceIfNeeded();
    }

    @Override
    public void processIbalgoConfig() {
        // Both ibalgo callbacks are posted to the UI thread before they reach the holder.
        runOnUiThread(() -> dataHolder().processIbalgoConfig());
    }

    @Override
    public void processIbalgoParameters() {
        runOnUiThread(() -> dataHolder().processIbalgoParameters());
    }

    /**
     * Without a security type, the conid-exchange decides whether this is a combo; otherwise only
     * the BAG key counts.
     */
    private boolean isBag() {
        String secType = record().secType();
        if (BaseUtils.isNull(secType)) {
            return record().conidExchObj().isCombo();
        }
        return SecType.BAG.key().equals(secType);
    }

    /**
     * Ignored when the activity is missing. With post trade enabled and its screen setting on,
     * this screen is replaced by post-trade. Otherwise it turns into edit mode for the new order
     * id, and the child orders list is attached when the subscription has a model for that id.
     */
    @Override
    public void onOrderSubmitted(final Long orderId) {
        FragmentActivity activity = getActivityIfSafe();
        if (activity == null) {
            logger().err(".onOrderSubmitted ignored: activity is missing or dead");
            return;
        }
        if (Control.instance().allowedFeatures().allowPostTradeExperience() && Config.INSTANCE.postOrderStatusScreen()) {
            startPostTrade(orderId);
        } else {
            m_titleViewManager.blockSideChange();
            hideOvernightTradingAd();
            OrderSubscription subscription = getSubscription();
            // Saved dirty flags are dropped, since the fields now belong to the submitted order.
            m_orderEditState.orderDataFlags(null);
            OrderEntryDataHolder holder = dataHolder();
            holder.setOrderEditMode();
            AbstractOrderData orderData = subscription.orderData();
            if (orderData.dataAvailable() && orderData instanceof AbstractOrderData.StatusRecordOrderData) {
                holder.resetOrderTypeFilterIfNeeded(false);
                setOrderTypeFilterIfNeeded(subscription.orderData(), true);
            }
            // The order id is set before checkTransmitCancelSlider, which logs it and reads the
            // subscription's order data.
            orderId(orderId);
            checkTransmitCancelSlider();
            holder.onOrderSubmitted();
            if (isOrderEditModeWithRecord()) {
                holder.updateFromAbstractData(subscription.orderData());
            }
            checkButtons();
            AlertsUtility.showInitTradeAlertDialogIfNeeded(activity, holder.account());

            ChildOrdersTableModel ordersModel = subscription.getOrdersModel(orderId);
            if (ordersModel != null) {
                initOrdersList(ordersModel);
                subscription.onOrderSubmitted(this);
            }
        }
    }

    public void startSearch() {
        invokeFullSearch();
    }

    /**
     * Posted to the UI thread; the activity is checked again because it can be gone by the time
     * the post runs.
     */
    @Override
    public void resetSliders() {
        runOnUiThread(() -> {
            // Ignore the call if the activity is already gone
            if (activity() != null) {
                m_cancelSlider.reset();
                m_transmitModifySlider.reset();
                m_transmitSlider.reset();
            } else {
                if (BaseDeviceInfo.instance().isDailyOrDevBuild()) {
                    logger().warning(".resetSliders not executed. Activity is null");
                }
            }
        });
    }

    /**
     * Same posting and activity check as resetSliders, but it draws all three sliders as
     * submitted.
     */
    public void setSlidersSubmitted() {
        runOnUiThread(() -> {
            // Ignore the call if the activity is already gone
            if (activity() != null) {
                m_cancelSlider.setSubmitted();
                m_transmitModifySlider.setSubmitted();
                m_transmitSlider.setSubmitted();
            } else {
                if (BaseDeviceInfo.instance().isDailyOrDevBuild()) {
                    logger().warning(".setSlidersSubmitted not executed. Activity is null");
                }
            }
        });
    }

    private void updateChartSize() {
        if (m_chartPriceSelectFragment != null) {
            m_chartPriceSelectFragment.updateChartSize();
        }
    }

    public void invokeFullSearch() {
        invokeFullSearch(null);
    }

    /**
     * The search text is stored on the shared search object before navigating away to it.
     */
    public void invokeFullSearch(String textToSearch) {
        m_fullSearch.textToSearch(textToSearch);
        navigateAway(m_fullSearch);
    }

    @Override
    public void childNavigation(boolean isEnable) {
        getOrCreateSubscription().childNavigation(isEnable);
    }

    /**
     * Applied once to a new order, then cleared. For a transmitted order it is only logged and
     * kept.
     */
    private void applyInitialDominantPriceIfNeeded() {
        Double price = m_initialDominantPrice;
        if (!S.isNull(price)) {
            if (dataHolder().isNewOrder()) {
                dataHolder().setDominantPrice(price);
                m_initialDominantPrice = null;
            } else {
                logger().err(".applyInitialDominantPriceIfNeeded Can't set initial dominant price to transmitted order");
            }
        }
    }

    /**
     * A dominant price from the arguments is applied only to an existing order that is not done or
     * cancelled, then removed so it applies once. A new or finished order gets a toast and the
     * argument stays.
     */
    private void applyDominantPriceIfNeeded() {
        final OrderEntryDataHolder holder = dataHolder();
        if (holder == null) {
            return;
        }
        Bundle args = getArguments();
        // Double.MAX_VALUE stands for a missing argument.
        double dominantPrice = args != null ? args.getDouble("com.lannelor.act.order.dominant_price", Double.MAX_VALUE) : Double.MAX_VALUE;

        if (dominantPrice != Double.MAX_VALUE) {
            if (!holder.isNewOrder() && !OrderStatus.doneOrCancelled((String) getSubscription().orderData().getOrderStatus())) {
                holder.setDominantPrice(dominantPrice);
                args.remove("com.lannelor.act.order.dominant_price");
            } else {
                Toast.makeText(activity(), R.string.ORDER_HAS_ALREADY_BEEN_DONE, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void addOvernightTradingAdIfNeeded(View parentView, OrderRulesResponse response) {
        // Skipped without a parent view or when dialog 201 is suppressed.
        if (parentView == null || Suppressible.getDialogHidden(201)) {
            return;
        }
        if (response != null && response.orderPresets() != null) {
            String displayMessageUrl = response.orderPresets().displayMessageUrl();
            if (BaseUtils.isNotNull(displayMessageUrl) && response.overnightEligible() && allowOvernightTradingSwitch()) {
                LinearLayout adContainer = parentView.findViewById(R.id.OvernightTradingAdContainer);
                adContainer.setVisibility(View.VISIBLE);

                // Requires a display URL, overnight eligibility and the switch being allowed; the
                // ad fragment is added only when none with its tag exists in the parent fragment
                // manager.
                if (getParentFragmentManager().findFragmentByTag(OvernightTradingAdFragment.getTAG()) == null) {
                    LinearLayout adFragmentContainer = adContainer.findViewById(R.id.OvernightTradingAdFragmentContainer);
                    getParentFragmentManager().beginTransaction()
                            .add(adFragmentContainer.getId(), OvernightTradingAdFragment.newInstance(response.orderPresets().displayMessageUrl()), OvernightTradingAdFragment.getTAG())
                            .commit();
                }
            }
        }
    }

    /**
     * Removes the ad fragment and hides its container only when both the view and the fragment
     * exist.
     */
    @Override
    public void hideOvernightTradingAd() {
        Fragment fragment = getParentFragmentManager().findFragmentByTag(OvernightTradingAdFragment.getTAG());
        View root = getView();
        if (root != null && fragment != null) {
            getParentFragmentManager().beginTransaction().remove(fragment).commit();
            LinearLayout adContainer = root.findViewById(R.id.OvernightTradingAdContainer);
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the contract and this screen's subscription activity key to the intent.
     */
    private void addContractDetailsExtras(Intent intent) {
        intent.putExtra("com.lannelor.contractdetails.data", m_contract);
        intent.putExtra("com.lannelor.contractdetails.index", createSubscriptionKey().activityKey());
    }

    /**
     * With delayed data a tooltip is anchored on the preset error view; otherwise dialog 125 is
     * shown.
     */
    public void showPresetInfo() {
        if (isDataDelayed()) {
            Tooltip tooltip = TooltipFactory.instance().getTooltipByType(getContext(), TooltipType.PRESET_ERROR_HELP, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            View presetError = findViewById(R.id.preset_applied_error);
            activity().showTooltip(tooltip, presetError);
        } else {
            showDialog(125);
        }
    }

    public void markPriceCapAsChangedByUser() {
        dataHolder().markPriceCapAsChangedByUser();
    }

    @Override
    public boolean requestSnapshot() {
        return getSubscription().requestSnapshotMktData();
    }

    public void updateSnapshotButton() {
        runOnUiThread(() -> {
            if (m_pricePanel != null) m_pricePanel.updateSnapshotButton();
            if (m_chartPriceSelectFragment != null) m_chartPriceSelectFragment.updateSnapshotButton();
        });
    }

    public void showManualOrderTimeWarningDialog(Account account) {
        getOrCreateSubscription().showManualOrderTimeWarningIfNeeded(account);
    }

    /**
     * Opens the single sign-on link for the fractions feature, or shows a loading failure toast
     * when detached.
     */
    public void enableFracShares() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            AssoAuthenticator.openBrowserForSSOLink(activity, FeaturesHelper.instance().ssoForFeature("FRACTIONS_AD"));
        } else {
            Toast.makeText(getContext(), L.getString(R.string.LOADING_FAILED), Toast.LENGTH_LONG).show();
        }
    }

    public void setMessageState(String message) {
        getSubscription().setMessageState(message);
    }

    /**
     * An existing sheet is found by tag and reused, and it is shown only when not already added.
     */
    public void showFractionalSharesHelpDialog() {
        FragmentManager fm = (activity().getSupportFragmentManager());
        FracSharesHelpBottomSheet fracHelpFragment = (FracSharesHelpBottomSheet) fm.findFragmentByTag(FRAC_SHARES_HELP_TAG);
        if (fracHelpFragment == null) {
            fracHelpFragment = new FracSharesHelpBottomSheet();
        }

        if (!fracHelpFragment.isAdded()) {
            fracHelpFragment.show(activity().getSupportFragmentManager(), FRAC_SHARES_HELP_TAG);
        }
    }

    /**
     * Refreshes the main order from its data only when that order is done.
     */
    public void onAccountsListChanged() {
        if (BaseOrderEditFragment.isOrderDone(getSubscription().orderData())) {
            updateMainOrderFromOrderData();
        }
    }

    /**
     * Posted to the UI thread and skipped when the activity is gone.
     */
    public void updateFractionsAd() {
        runOnUiThread(() -> {
            if (getActivity() != null) {
                dataHolder().updateFractionsAd();
            } else {
                if (BaseDeviceInfo.instance().isDailyOrDevBuild()) {
                    logger().warning(".updateFractionsAd not executed. Activity is null");
                }
            }
        });
    }

    /**
     * Refreshes the page menu of the hosting activity when one is attached.
     */
    public void syncPageConfigMenu() {
        BaseActivity activity = activity();
        if (activity != null) {
            activity.baseLogic().refreshPageMenuDialogIfNeeded();
        }
    }

    /**
     * Posted to the UI thread; it needs both a holder and an activity when it runs.
     */
    public void setBuyingPowerAvailableFunds(OrderAccountRelatedData orderAccountRelatedData) {
        runOnUiThread(() -> {
            OrderEntryDataHolder holder = dataHolder();
            if (holder != null && getActivity() != null) {
                holder.updateBuyingPowerAvailableFundsForAccount(orderAccountRelatedData);
            } else {
                if (BaseDeviceInfo.instance().isDailyOrDevBuild()) {
                    logger().warning(".setBuyingPowerAvailableFunds not executed. Activity is null");
                }
            }
        });
    }

    /**
     * Same checks as setBuyingPowerAvailableFunds, applied to the funds on hold of one allocation.
     */
    public void setFundsOnHold(String allocId, AccountAnnotateData accountAnnotateData) {
        runOnUiThread(() -> {
            if (dataHolder() != null && getActivity() != null) {
                dataHolder().updateFundsOnHoldForAccount(allocId, accountAnnotateData);
            } else {
                if (BaseDeviceInfo.instance().isDailyOrDevBuild()) {
                    logger().warning(".setFundsOnHold not executed. Activity is null");
                }
            }
        });
    }

    @Override
    public void updateContactOrders() {
        updateOrdersTableHeight();
    }

    /**
     * Example: an animation value of 0.4 sets indicator and overlay alpha to 0.4, tabs to 0.6, and
     * blends the panel background from transparent toward gray by 0.3. It has no effect while the
     * chart trader is hidden.
     */
    private void applyAlpha(float animation) {
        if (chartTraderShown()) {
            m_indicator.setAlpha(animation);
            m_overlay.setAlpha(animation);
            m_tabs.setAlpha(1f - animation);
            if (m_chartPriceSelectFragment != null) m_chartPriceSelectFragment.applyAlpha(animation);

            int color = ColorUtils.blendARGB(TwsColor.TRANSPARENT, Color.GRAY, (1f - animation) * .5f);
            m_slidingPanel.setBackgroundColor(color);
        }
    }

    /**
     * Makes every chart trader layer fully transparent and clears the panel background, so
     * showChartTrader starts from a known state.
     */
    private void deleteAlpha() {
        m_indicator.setAlpha(0f);
        m_overlay.setAlpha(0f);
        m_tabs.setAlpha(0f);
        if (m_chartPriceSelectFragment != null) m_chartPriceSelectFragment.deleteAlpha();
        m_slidingPanel.setBackgroundColor(TwsColor.TRANSPARENT);
    }

    /**
     * Example: a preview dimension of 24 px and a chartSize of 0.25 give (int)(24 * 2 * 0.75) = 36
     * px, applied as the right panel's start padding; chartSize 1 gives 0.
     */
    private void updateStartEndPadding(float chartSize) {
        int endPadding = (int)(L.getDimensionPixels(R.dimen.oe_slider_preview) * 2 * (1 - chartSize));
        updateStartPadding(m_slidingPanelRight, endPadding);

    }

    /**
     * Changes only the end padding, using relative padding so right-to-left layouts mirror; a null
     * view is ignored.
     */
    private static void updateEndPadding(View view, int endPadding) {
        if (view != null) {
            view.setPaddingRelative(view.getPaddingStart(), view.getPaddingTop(), endPadding, view.getPaddingBottom());
        }
    }

    private static void updateStartPadding(View view, int startPadding) {
        if (view != null) {
            view.setPaddingRelative(startPadding, view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
        }
    }

    /**
     * Ignored when the activity is missing.
     */
    @Override
    public void showChartTrader(boolean show) {
        if (getActivityIfSafe() == null) {
            logger().err(".showChartTrader ignored: activity is missing or dead");
            return;
        }
        // Acts only when the right panel exists and the requested state differs from the applied
        // one; a null applied state counts as different.
        if (m_slidingPanelRight != null && (m_chartTraderShown == null || m_chartTraderShown != show)) {
            m_requestedShowChartTrader = show;
            // The change is posted to the right panel. When two calls happen before it runs, the
            // first runnable applies the latest value and clears it, and the second finds null and
            // returns.
            m_slidingPanelRight.post( () -> {
                BaseActivity activity = activity();
                if (activity == null) {
                    return;
                }
                if (m_requestedShowChartTrader == null) {
                    return;
                }
                deleteAlpha();
                BaseUIUtil.visibleOrGone(m_slidingPanelRight, m_requestedShowChartTrader);
                if (m_requestedShowChartTrader) {
                    updateStartEndPadding(m_slidingPanel.isOpen() ? 0 : 1);
                } else {
                    m_slidingPanel.setBackgroundColor(TwsColor.TRANSPARENT);
                }
                // Showing gives the toolbar, the root layout and the placeholder margin an end
                // inset equal to the preview dimension; hiding sets them to 0.
                int endPadding = m_requestedShowChartTrader ? L.getDimensionPixels(R.dimen.oe_slider_preview) : 0;
                updateEndPadding(activity.getTwsToolbar(), endPadding);
                updateEndPadding(findViewById(R.id.root_layout), endPadding);
                View placeHolder = m_slidingPanel.findViewById(R.id.transparent_placeholder);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)placeHolder.getLayoutParams();
                params.setMarginEnd(endPadding);
                placeHolder.setLayoutParams(params);
                if (m_chartPriceSelectFragment != null) {
                    if (m_requestedShowChartTrader) {
                        m_chartPriceSelectFragment.updateSnapshotButton();
                    } else {
                        m_chartPriceSelectFragment.hideChartSettingsDialog();
                    }
                }
                // The applied state is recorded before the alpha is set, because applyAlpha only
                // acts when chartTraderShown() is true.
                m_chartTraderShown = m_requestedShowChartTrader;
                m_requestedShowChartTrader = null;
                applyAlpha(m_slidingPanel.isOpen() ? 0 : 1);
            });
        }
    }

    /**
     * Returns the holder's valid value for the line type, and null for any other type.
     */
    @Override
    public Object getCurrentPrice(ChartTraderLinePriceType type) {
        switch (type) {
            case limit: return dataHolder().getValidLimitPrice();
            case stop: return dataHolder().getValidStopPrice();
            case trigger: return dataHolder().getValidTriggerPrice();
            case priceCap: return dataHolder().getValidPriceCap();
        }
        return null;
    }

    /**
     * Only a limit change from the chart is reported to telemetry, as a chart trader touch.
     */
    @Override
    public void setPrice(ChartTraderLinePriceType type, double price) {
        switch (type) {
            case limit:
                getSubscription().onLimitChanged(OrderEntryTelemetryManager.TouchedBy.Charttrader);
                dataHolder().setLimitPriceValue(price); break;
            case stop: dataHolder().setStopPriceValue(price); break;
            case trigger: dataHolder().setTriggerPriceValue(price); break;
            case priceCap: dataHolder().setPriceCapValue(price); break;
        }
    }

    /**
     * Finds the chart fragment in the activity by id; without it, every chart field stays null and
     * the chart trader stays off.
     */
    private void setupChartTrader() {
        FragmentActivity activity = getActivity();
        m_chartPriceSelectFragment = activity != null ? (ChartPriceSelectFragment) activity.getSupportFragmentManager().findFragmentById(R.id.chart_price_select_fragment)
                : null;

        // Beyond this point the fragment is bound as price provider, shares the chart
        // subscription, and the pane views are cached.
        if (m_chartPriceSelectFragment == null) return;
        m_chartPriceSelectFragment.priceSelectProvider(this);
        syncChartPriceSelectSubscription(m_chartPriceSelectFragment);

        View include = activity.findViewById(R.id.right_sliding_content_root);
        m_slidingPanel = include.findViewById(R.id.sliding_panel);
        m_slidingPanel.setSliderFadeColor(L.getColor(R.color.price_selector_panel_fade_color));
        View includeInner = activity.findViewById(R.id.chart_trader_container);
        m_slidingPanelRight = include.findViewById(R.id.sliding_right);
        m_indicator = includeInner.findViewById(R.id.chart_trader_indicator);
        m_overlay = includeInner.findViewById(R.id.overlay);
        RoundFrameLayout layout = includeInner.findViewById(R.id.chart_trader_content);
        float rounding = L.getDimensionPixels(R.dimen.chart_trader_corner_radius);
        layout.setClipRadius(rounding, 0, 0, rounding);
        m_tabs = includeInner.findViewById(R.id.chart_toolbar_tab);
        m_chartTraderBtn = include.findViewById(R.id.chart_trader_btn);
        // Opening the pane from the button also hides the soft keyboard.
        m_chartTraderBtn.setOnClickListener(v -> {
            m_slidingPanel.openPane();
            BaseUIUtil.hideSoftKeyboard(v);
        });
        m_slidingPanel.setPanelSlideListener(m_chartTraderSlideListener);
    }

    /**
     * The order subscription keeps the first chart subscription it receives; a later fragment,
     * such as one created after recreation, is given that stored subscription instead of its own.
     */
    public void syncChartPriceSelectSubscription(ChartPriceSelectFragment fragment) {
        OrderSubscription orderSubs = getOrCreateSubscription();
        ChartPriceSelectSubscription chartPriceSelectSubs = orderSubs.chartPriceSelectSubscription();
        if (chartPriceSelectSubs == null) {
            orderSubs.setChartPriceSelectSubscription((ChartPriceSelectSubscription) fragment.getSubscription());
        } else {
            fragment.setSubscription(chartPriceSelectSubs);
        }
    }

    /**
     * The slide listener is removed while stopped and attached again in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (m_slidingPanel != null) {
            m_slidingPanel.setPanelSlideListener(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (m_slidingPanel != null) {
            m_slidingPanel.setPanelSlideListener(m_chartTraderSlideListener);
        }
    }

    /**
     * Sliding drives the alpha and padding. An open pane locks the start drawer closed, takes
     * focus and resizes the chart; a closed pane unlocks the drawer.
     */
    private final SlidingPaneLayout.PanelSlideListener m_chartTraderSlideListener = new SlidingPaneLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float offset) {
            applyAlpha(offset);
            updateStartEndPadding(offset);
        }

        @Override
        public void onPanelOpened(View panel) {
            lockUnlockDrawer(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            m_slidingPanel.requestFocus();
            updateChartSize();
        }

        @Override
        public void onPanelClosed(View panel) {
            lockUnlockDrawer(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        private void lockUnlockDrawer(int lockMode) {
            BaseActivity activity = activity();
            if (activity != null) {
                NavigationDrawer nd = activity.navigationDrawer();
                if (nd != null) {
                    DrawerLayout drawerLayout = nd.drawerLayout();
                    if (drawerLayout != null) drawerLayout.setDrawerLockMode(lockMode, Gravity.START);
                }
            }
        }
    };

    /**
     * The edit intent is started through the read/write switch; a detached fragment only logs an
     * error.
     */
    @Override
    public void openOrderEditActivity(OrderDataRecord orderData, Double initialDominantPrice) {
        FragmentActivity activity = getActivityIfSafe();
        if (activity != null) {
            Intent editIntent = getStartIntent(activity, orderData, true, initialDominantPrice);
            roRwSwitchLogic().startActivityRwMode(editIntent);
        } else {
            logger().err(".openOrderEditActivity: failed due none-safe state");
        }
    }

    /**
     * Posted to the UI thread, and skipped when there is no holder.
     */
    @Override
    public void onClarificationValueChanged(final String value) {
        runOnUiThread(() -> {
            OrderEntryDataHolder holder = dataHolder();
            if (holder != null) {
                holder.updateClarification(value);
            }
        });
    }

    public void setOrderSize(double qty) {
        OrderEntryDataHolder dataHolder = dataHolder();
        if (dataHolder != null) {
            dataHolder.setOrderSize(qty);
        }
    }

    /**
     * The order id is passed to the single sign-on event trader action under the "order" key.
     */
    private void openEventTrader() {
        SsoAction action = SsoAction.eventTrader();
        action.extraParams(Collections.singletonMap("order", getSubscription().orderId().toString()));
        FragmentActivity activity = getActivity();
        if (activity != null) {
            AssoAuthenticator.openBrowser(activity, action);
        } else {
            logger().err("openEventTrader. Can't open SSO action. Activity is null");
        }
    }

    public void setPricePanelVisibility(boolean visible) {
        if (m_pricePanel != null) {
            m_pricePanel.showOrHide(visible);
        }
    }

    /**
     * Buy uses the buy background and status tint, sell uses the red shades. Any other side value
     * only highlights the notification dot. Nothing happens without a toolbar.
     */
    private void updateToolbarColors() {
        TwsToolbar twsToolbar = activity().getTwsToolbar();
        if (twsToolbar == null) {
            return;
        }
        twsToolbar.highlightNotificationDot(true);
        switch (m_side) {
            case 'B':
                twsToolbar.setBackgroundColor(m_buyBg);
                activity().tintStatusBar(m_buyBlueStatusTint, false);
                m_titleViewManager.setTitleColor(m_twsToolbarTint);
                twsToolbar.setIconTintColors(m_twsToolbarTint);
                break;
            case 'S':
                twsToolbar.setBackgroundColor(m_sellRed100);
                activity().tintStatusBar(m_sellRedStatusTint, false);
                m_titleViewManager.setTitleColor(m_twsToolbarTint);
                twsToolbar.setIconTintColors(m_twsToolbarTint);
                break;
        }
    }

    /**
     * Moves the overnight switch back to the given state; nothing happens when there is no holder.
     */
    private void revertOvernightTradingSwitchPosition(boolean enableOvernightTrading) {
        OrderEntryDataHolder dataHolder = dataHolder();
        if (dataHolder != null) {
            dataHolder.revertOvernightTradingSwitchPosition(enableOvernightTrading);
        }
    }

    @Override
    public boolean activitySupportsWideScreen() {
        return true;
    }

    /**
     * Plain accessors for the ad-shown flags, which onSaveInstanceGuarded saves and
     * onCreateGuarded restores.
     */
    public void sharesAdShown(boolean sharesAdShown) {
        m_sharesAdShown = sharesAdShown;
    }

    public boolean sharesAdShown() {
        return m_sharesAdShown;
    }

    public void cashQuantityAdShown(boolean cashQuantityAdShown) {
        m_cashQuantityAdShown = cashQuantityAdShown;
    }

    public boolean cashQuantityAdShown() {
        return m_cashQuantityAdShown;
    }

    @Override
    public int listId() { return R.id.live_orders_list; }

    @Override
    public OrderEditState orderEditState() { return m_orderEditState; }

    /**
     * Only a RootContainerActivity host is told that this fragment resumed.
     */
    @Override
    public void notifyRootContainerIfNeeded() {
        if (getActivity() instanceof RootContainerActivity) {
            ((RootContainerActivity) getActivity()).onFragmentResumed(this);
        }
    }

    /**
     * Null when the host is not a BaseActivity.
     */
    @Override
    public ActivityStateMask activityStateMask() {
        return getActivity() instanceof BaseActivity ? ((BaseActivity) getActivity()).states() : null;
    }

    /**
     * Null when detached or when the host is not a BaseActivity, which is why many callers check
     * it before use.
     */
    @Override
    public BaseActivity activity() {
        FragmentActivity sharedBaseActivity = getActivity();
        if (sharedBaseActivity instanceof BaseActivity) {
            return (BaseActivity) sharedBaseActivity;
        } else {
            return null;
        }
    }

    public TransparentSlidingPaneLayout slidingPanel() {
        return m_slidingPanel;
    }

    /**
     * Builds the dialogs owned by this screen, selected by id. An id not handled here, or a case
     * that produced null (40 without a chart fragment, for example), falls back to the superclass.
     */
    @Override
    public Dialog onCreateDialog(int id, final Bundle args, Activity activity) {
        Dialog result = null;
        switch (id) {
            case 164:
                // In cash quantity mode the alert names the trading currency from the order rules;
                // otherwise it uses the fractions text.
                final String alertDesc = dataHolder().isCashQuantityMode()
                    ? L.getString(R.string.CASH_ALERT, getSubscription().orderRules().tradingCurrency())
                    : L.getString(R.string.FRACTIONS_ALERT);
                // Confirmation runs m_orderTransmitTask. Cancel resets the sliders and, for a new
                // order in cash mode, switches cash quantity mode.
                result = AlertsDialogFactory.createFractionsAlert(activity, m_orderTransmitTask, () -> {
                    resetSliders();
                    if (dataHolder().isCashQuantityMode() && dataHolder().isNewOrder()) {
                            dataHolder().switchCashQuantityMode();
                    }
                }, alertDesc);
                break;
            case 134:
                // Cancel-all asks for a manual cancel time first when the account requires one,
                // otherwise cancels at once with no time.
                result = BaseUIUtil.createCancelAllOrdersDialog(() -> {
                    if (Account.isManualOrderCancelTimeRequired(dataHolder().account())) {
                        showManualCancelAllTimeDialog();
                    } else {
                        cancelAllInt(null);
                    }
                }, getActivity(), m_dataHolder.account());
                break;
            case 138:
                result = createMuniCompliancePromptDialog();
                break;
            case 94:
                result = AlertsDialogFactory.createPaperAccountNoLongerInPreviewMode(activity, m_orderTransmitTask, null, true, id);
                break;
            case 166:
                // The view mode to switch to comes from the dialog arguments; OK applies it only
                // if a holder still exists.
                final int viewMode = args.getInt("com.lannelor.activity.order.entry.switch.view");

                Runnable onOkClickListener = () -> {
                    OrderEntryDataHolder dataHolder = dataHolder();
                    if (dataHolder != null) {
                        dataHolder.switchSimplifiedOrderEntryMode(viewMode);
                    }
                };
                String message = L.getString(R.string.SHOWING_FEWER_OPTIONS_WILL_REMOVE_SOME_PARAMETERS);
                result = BaseUIUtil.createOKCancelDialog(activity, message, onOkClickListener, null);
                break;
            case 91:
                result = AlertsDialogFactory.createTradingNotAllowedForPendingAccounts(activity, id);
                break;
            case 40:
                // Dialog 40 is delegated to the chart fragment.
                if (m_chartPriceSelectFragment != null) {
                    result = m_chartPriceSelectFragment.onCreateDialog(id, args, activity);
                }
                break;
            case 25:
                // The account is looked up by the allocation id from the arguments; confirming
                // sets up the trade alert on the subscription.
                result = AlertsUtility.createFirstTradeAlertsDialog(activity, AllocationDataHolder.findAccountByAllocId(args.getString("com.lannelor.act.order.account")), () -> {
                    OrderSubscription subscription = getSubscription();
                    subscription.setupMtaTradeAlert();
                });
                break;
            case 125:
                result = createPresetAppliedDialog();
                break;
            case 139:
                result = createReopenAfterPresetChangeDialog();
                break;
            default:
                break;
        }

        // A null result always falls back to the superclass.
        return result == null ? super.onCreateDialog(id, args, activity) : result;
    }

    /**
     * Chart settings dialogs refresh their selection, and dialog 20 updates its exit action; any
     * other id reports that nothing was prepared.
     */
    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);

        if (dialog instanceof ChartSettingsDialog) {
            ((ChartSettingsDialog) dialog).updateSelection();
            return true;
        } else {
            switch (id) {
                case 20:
                    updateExitDialog();
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Passes the subscription's exit action, or null when there is no subscription.
     */
    private void updateExitDialog() {
        BaseOrderEditSubscription orderEditSubscription = getSubscription();
        updateExitDialogAction(orderEditSubscription != null ? orderEditSubscription.onExitOkAction() : null);
    }

    /**
     * Suppressible dialog 139: applying restarts the activity when it is still usable, and "keep
     * changes" only closes.
     */
    private AlertDialog createReopenAfterPresetChangeDialog() {
        SuppressibleDialog dlg = new SuppressibleDialog(getActivity(), 139, true, false);
        dlg.setMessage(R.string.RESTART_AFTER_PRESET_CHANGE);
        dlg.setPositiveButton(L.getString(R.string.APPLY_PRESETS), () -> {
            BaseActivity activity = (BaseActivity)getActivityIfSafe();
            if (activity == null) {
                logger().log(".createReopenAfterPresetChangeDialog failed: fragment destroyed");
                return;
            }
            activity.restartActivity();
        });
        dlg.setNeutralButton(L.getString(R.string.KEEP_CHANGES), null);
        return dlg;
    }

    /**
     * Returns null without contract details. The message depends on whether the contract is
     * overnight now.
     */
    @Override
    public AlertDialog createOvernightTradingSwitchDialog(final Bundle args) {
        QuotePersistentItem contract = contractDetails();
        if (contract != null) {
            SuppressibleDialog dialog = new SuppressibleDialog(getActivity(), 200, true, false);
            // The state before the switch is captured when the dialog is built and is used by No
            // to put the switch back.
            final boolean previousOvernightState = contract.conidExchObj().isOvernight();
            dialog.setMessage(previousOvernightState ? R.string.DISABLE_OVERNIGHT_TRADING_DIALOG_MESSAGE : R.string.ENABLE_OVERNIGHT_TRADING_DIALOG_MESSAGE);
            dialog.setPositiveButton(L.getString(R.string.YES), () -> {
                final Activity activity = getActivityIfSafe();
                if (activity == null) {
                    logger().log(".createOvernightTradingSwitchDialog failed: fragment destroyed");
                    return;
                }
                final boolean enableOvernightTrading = args.getBoolean("com.lannelor.act.order.overnight_trading_enable_or_disable");
                switchOvernightTrading(enableOvernightTrading);
            });
            // Yes switches overnight trading to the value requested in the arguments, while No
            // restores the switch to the captured state.
            dialog.setNegativeButton(L.getString(R.string.NO), () -> {
                revertOvernightTradingSwitchPosition(previousOvernightState);
            });
            return dialog;
        }
        return null;
    }
}
