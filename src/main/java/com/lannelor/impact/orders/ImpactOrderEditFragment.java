/*
 * Drives a single order entry screen that either shows an existing order's status or lets the user
 * build, preview and transmit a new or modified order. onViewCreatedGuarded creates the data
 * holder, which in turn creates the order subscription. The subscription then calls back into
 * processOrderRules and updateFromRecordImpl to fill the price panel, estimates, title, greeks and
 * performance section. The bottom panel is rebuilt each time the status-mode flag changes.
 * Submission goes slider → handleOrder → preview or transmitOrder, which locks transmission and
 * starts the read-only to read-write switch. The actual submit runs in transmitOrderInternal,
 * which the switch logic's onRoRwUpgrade override calls.
 */
package com.lannelor.impact.orders;

import account.Account;
import account.AccountAnnotateData;

import amc.persistent.QuotePersistentItem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.orders.OvernightTradingAdFragment;
import com.lannelor.handydsa.R;
import com.lannelor.impact.options.details.ImpactOptPerfDetailFragment;
import com.lannelor.impact.orders.pricepanel.ImpactOrderEntryPricePanelHelper;
import com.lannelor.shared.activity.base.ActivityStateMask;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.activity.orders.BaseOrderEditFragment;
import com.lannelor.shared.activity.orders.BaseOrderEntryDataHolder;
import com.lannelor.shared.activity.orders.OrderAccountRelatedData;
import com.lannelor.shared.activity.orders.OrderDataParcelable;
import com.lannelor.shared.activity.orders.OrderSubmitProcessor;
import com.lannelor.shared.activity.orders.OrderSubscriptionLogic;
import com.lannelor.shared.activity.orders.OrderUtils;
import com.lannelor.shared.activity.orders.oe2.Oe2EditorBottomSheetDialog;
import com.lannelor.shared.activity.orders.oe2.Oe2OrderType;
import com.lannelor.shared.crypto.ContractClarificationUILogic;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.md.IRecordListenable;
import com.lannelor.shared.msg.Suppressible;
import com.lannelor.shared.msg.SuppressibleDialog;
import com.lannelor.shared.orders.OrderPreviewHeaderParams;
import com.lannelor.shared.orders.preview.OrderPreviewBottomSheetDialogFragment;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.AccountAnnotateFieldUtil;
import com.lannelor.shared.ui.ImpactOptionDetailDividendView;
import com.lannelor.shared.ui.ImpactOptionGreekView;
import com.lannelor.shared.ui.component.TwsSlider;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.FAQUtils;
import com.lannelor.shared.util.ImpactUtils;
import com.connection.util.BaseUtils;

import contract.ContractDetails;
import contract.ContractInfo;
import contract.SecType;

import control.AbstractRecord;
import control.AllowedFeatures;
import control.Control;
import control.MktDataAvailability;
import control.Record;
import control.Side;

import cqe.CqeServiceResponse;

import crypto.ContractClarificationOrigin;

import java.text.DecimalFormat;

import kotlin.Pair;

import messages.InvalidDataException;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import orders.AbstractOrderData;
import orders.CreateOrderRequest;
import orders.OrderDataRecord;
import orders.OrderPresets;
import orders.OrderRulesDataParcelable;
import orders.OrderRulesResponse;
import orders.OrderStatus;
import orders.OrderType;
import orders.OrderTypeToken;

import utils.NumberUtils;
import utils.S;
import utils.TwsPrivacyModeSnackbar;

/**
 * Specialises the shared order edit base with its own subscription and data holder types, so
 * dataHolder() and getSubscription() return the order-entry subclasses used throughout this class.
 */
public class ImpactOrderEditFragment
    extends
    BaseOrderEditFragment<ImpactOrderSubscription, ImpactOrderEntryDataHolder> {

    /**
     * Shared by every instance; refreshTotalEstimate passes it to OrderUtils.formatWithCurrency
     * when it renders the combo or option total.
     */
    private static final DecimalFormat ESTIMATE_FORMAT = NumberUtils.getDefaultDecimalFormat();

    /**
     * Tag of the child fragment that shows combo legs, added once in onViewCreatedGuarded when the
     * record has legs.
     */
    private static final String TAG_COMBO_LEGS = "TAG_COMBO_LEGS";

    /**
     * Tag under which the option performance child fragment is added; onQuantityChanged looks it
     * up by this tag to push size changes.
     */
    private static final String TAG_PERFORMANCE_DETAILS = "TAG_PERFORMANCE_DETAILS";

    /**
     * Starts as a fresh instance, is replaced by initOrderEditState on restore, and is written
     * back in onSaveInstanceGuarded; setAndInitDataHolder reads its last modified quantity
     * control.
     */
    private ImpactOrderEditState m_orderEditState = new ImpactOrderEditState();

    private TitleViewModel m_titleViewModel;

    private TextView m_buyingPowerAvailableValue;

    private TextView m_buyingPowerAvailableLabel;

    private TextView m_debitCreditFlagLabel;

    /**
     * Raw flag only; callers should use isOrderStatusMode(), which also requires edit mode, so a
     * new order is never treated as status mode.
     */
    private boolean m_isOrderStatusMode;

    private ImpactOptionGreekView m_greekView;

    private ImpactOptionDetailDividendView m_optionDividendView;

    private View m_bottomPanelAdditionalInfoContainer;

    private View m_estimateContainer;

    private TextView m_estimateValueLabel;

    private TextView m_estimateLabel;

    private View m_estimateAndBuyingPowerSeparator;

    private TextView m_totalEstimateValue;

    private View m_directedStatusPanel;

    private TextView m_disclosureBtn;

    private TextView m_ibkrCostImpactButton;

    /**
     * Rebound every time initializeButtonsSubPanel inflates a bottom panel layout; checkButtons
     * returns early while it is still null.
     */
    private Button m_previewButton;

    private View m_recInvAds;

    private TextView m_recInvAdsText;

    /**
     * Can be null when the inflated bottom panel layout has no slider, which is why every use is
     * null-checked.
     */
    private TwsSlider m_transmitSlider;

    private View m_cancelOrderButton;

    private View m_orderTypeDecorationContainer;

    private TextView m_orderTypeDecorationLabel;

    private ImageView m_orderTypeDecorationIcon;

    private TextView m_qtyAdditionalLabel;

    private ContractClarificationUILogic m_contractClarificationLogic;

    private View m_oeRowsAndDecorationSeparator;

    private View m_fundsOnHoldContainer;

    private TextView m_fundsOnHoldValue;

    private ImageView m_fundsOnHoldWarning;

    /**
     * Created by initializePricePanel and fed from both streaming records and snapshot records.
     */
    private ImpactOrderEntryPricePanelHelper m_pricePanel;

    /**
     * One-way latch: updateFromRecordImpl sets it the first time the record's availability is
     * snapshot-eligible, so the snapshot listener and subscription snapshot mode are switched on
     * once.
     */
    private boolean m_snapshotMode = false;
    /**
     * Set once the performance details section has been initialized.
     */
    private boolean m_optPerfDetailShown = false;
    /**
     * Container of the option performance section; kept hidden until the record becomes
     * trade-eligible for an allowed security type.
     */
    private View m_optPerfDetailContainer;
    private TextView m_directedStatusText;

    /**
     * Both conditions must hold, so an intent flag of true on a new order still yields false here
     * and the new-order layouts are used.
     */
    public boolean isOrderStatusMode() {
        return m_isOrderStatusMode && isEditMode();
    }

    @Override
    public int bottomPanelExtraPadding() {
        return L.getDimensionPixels(R.dimen.impact_s);
    }

    /**
     * Setter sharing the getter's name. It rebuilds the bottom panel before checkButtons runs, so
     * button state is applied to the views of the newly chosen layout. It then refreshes the
     * estimate, labels and visibility in the data holder, and after that the title, the
     * directed-exchange panel and the order disclaimer. The preview button calls it with false to
     * leave status mode and start modifying.
     */
    public void isOrderStatusMode(boolean orderStatusMode) {
        m_isOrderStatusMode = orderStatusMode;
        initializeButtonsSubPanel(rootView());
        ImpactOrderEntryDataHolder data = dataHolder();
        if (data != null) {
            data.refreshEstimate();
            checkButtons();
            data.checkLabels();
            data.checkVisibility();
        }
        setTitle();
        // The panel is only looked up late in onViewCreatedGuarded, so during the first call from
        // there this block is skipped and onViewCreatedGuarded applies the same logic itself.
        if (m_directedStatusPanel != null) {
            if (m_isOrderStatusMode) {
                updateDirectedStatusText(m_record);
            } else {
                m_directedStatusPanel.setVisibility(View.GONE);
            }
        }
        // The disclaimer helper only ever shows the view, so leaving status mode can reveal it but
        // entering status mode does not hide it.
        var orderSubscription = getSubscription();
        if (orderSubscription != null) {
            showHSBCOrderDisclaimer(orderSubscription.hsbcOrderDisclaimer());
        }
    }

    /**
     * Posted to the UI thread because checkButtons and subscription callbacks may run elsewhere; a
     * missing slider is simply ignored.
     */
    @Override
    public void resetSliders() {
        runOnUiThread(() -> {
            if (m_transmitSlider != null) {
                m_transmitSlider.reset();
            }
        });
    }

    /**
     * Uses the record's underlying in the ad text. m_recInvAds is bound in onCreateViewGuarded, so
     * this relies on the view already being created.
     */
    @Override
    public void updateRecurringInvestmentAds(final Record record) {
        boolean showRecurringInvestmentAds = showRecurringInvestmentAds(record);
        if(showRecurringInvestmentAds) {
            Spanned text = Html.fromHtml(
                    L.getString(R.string.RI_ORDER_ADS_3, record.underlying()),
                    Html.FROM_HTML_MODE_LEGACY);
            m_recInvAdsText.setText(text);
            m_recInvAds.setVisibility(View.VISIBLE);
        } else {
            m_recInvAds.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null, with an error log, when the fragment is detached; callers such as
     * refreshEstimateLabel and checkButtons check for null.
     */
    @Override
    public FragmentActivity activity() {
        FragmentActivity fragmentActivity;
        if ((fragmentActivity = getActivity()) != null) {
            return fragmentActivity;
        }
        logger().err(".activity: attached to none-BaseActivity");
        return null;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        FragmentActivity activity = activity();
        return activity instanceof BaseActivity
               ? ((BaseActivity) activity).createSubscriptionKey()
               : null;
    }

    @Override
    public ImpactOrderSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        ImpactOrderSubscription subscription = new ImpactOrderSubscription(
                this,
                m_record,
                m_side,
                S.safeUnbox(m_closePosition, false),
                m_comboConidex,
                m_initialOrderType,
                m_initialDominantPrice,
                buildOrderOrigin());

        if (m_predefinedSize != 0) {
            subscription.predefinedSize(m_predefinedSize);
        }
        if (isEditMode()) {
            subscription.initStatusSubscription(orderId(), false);
        }
        return subscription;
    }

    @Override
    public void processOrderRules(OrderRulesResponse rules, final char newSide) {
        // Rules can arrive after the activity is gone; the whole update is dropped then instead of
        // touching dead views.
        if (getActivityIfSafe() == null) {
            logger().err(".processOrderRules ignored: activity is missing or dead");
            return;
        }

        // The rules go into the data holder first, because the defaults, labels, estimates and
        // clarification request below all read order type, TIF and prices from it.
        dataHolder().updateFromOrderRules(rules, newSide);
        updateFromDefaultData(rules.type());
        dataHolder().checkLabels();
        dataHolder().refreshEstimate();
        dataHolder().refreshCryptoEstimate();
        requestClarification();

        OrderPresets orderPresets = rules.orderPresets();
        // The cost-report button shows only when presets exist and report eligibility; otherwise
        // it stays hidden.
        BaseUIUtil.visibleOrGone(m_ibkrCostImpactButton,
                orderPresets != null && orderPresets.isIbkrEuCostReportEligible());
        // Passes getView(), which can still be null while the view is being created; the ad helper
        // does nothing for a null view.
        addOvernightTradingAdIfNeeded(getView(), rules);
    }

    /**
     * Sends a clarification request only when the live or snapshot record carries a clarification
     * type. It uses the current side, order type, contract and TIF code, so it is re-run whenever
     * these change, for example from processOrderRules and refreshOrderTypeDecoration.
     */
    public void requestClarification() {
        final String clarificationType = getRecordOrSnapshot().contractClarificationType();
        if (BaseUtils.isNotNull(clarificationType)) {
            m_contractClarificationLogic.requestClarification(
                    clarificationType,
                    ContractClarificationOrigin.ORDER,
                    Side.get(side()),
                    dataHolder().orderType(),
                    record().conidExchObj(),
                    dataHolder().getTifCode());
        }
    }

    /**
     * Algo configuration is not offered on this screen; the callback is only logged as an error.
     */
    @Override
    public void processIbalgoConfig() {
        m_logger.err("processIbalgoConfig: NO IBALGO support");
    }

    @Override
    public void processIbalgoParameters() {
        m_logger.err("processIbalgoParameters: NO IBALGO support");
    }

    /**
     * Origin comes from the launching intent extra and is null when the fragment has no intent
     * data; the same value is passed to the subscription, the preview bundle and the order
     * request.
     */
    private String buildOrderOrigin() {
        return m_intentData != null
               ? m_intentData.getStringExtra("com.lannelor.act.contractdetails.orderOrigin")
               : null;
    }

    @Override
    public void initOrderEditState(Bundle savedInstanceState) {
        // The base returns the generic state type; the cast holds because onSaveInstanceGuarded
        // always stores an ImpactOrderEditState under its key.
        m_orderEditState = (ImpactOrderEditState) restoreOrderEditState(savedInstanceState);
    }

    /**
     * Captures side, cash-quantity mode, the last edited quantity control and the raw status-mode
     * flag. onViewCreatedGuarded reads the status flag back and setAndInitDataHolder reads the
     * quantity control. The data holder is dereferenced without a null check, so this runs only
     * after onViewCreatedGuarded has set it.
     */
    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        onBaseSaveInstanceGuarded(outState);
        m_orderEditState.side(m_side);
        ImpactOrderEntryDataHolder data = dataHolder();
        m_orderEditState.isCashQuantityMode(data.isCashQuantityMode());
        m_orderEditState.lastModifiedQuantityControl(data.getLastModifiedQuantityControl());
        m_orderEditState.isOrderStatusMode(m_isOrderStatusMode);
        saveOrderDataDirtyFlags();
        outState.putParcelable("com.lannelor.act.order.edit_state", m_orderEditState);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.impact_order_entry, container, false);

        onBaseCreateViewGuarded(root, savedInstanceState);

        m_recInvAds = root.findViewById(R.id.recurring_investment_ads);
        m_recInvAdsText = root.findViewById(R.id.recurring_investment_ads_text);

        // Tapping the recurring-investment ad opens the recurring investments flow.
        m_recInvAds.setOnClickListener(view -> {
            openRecurringInvestments();
        });

        // When a subscription already exists, its cached rules and disclaimer are applied at once;
        // otherwise processOrderRules adds the ad once rules arrive.
        var orderSubscription = getSubscription();
        if (orderSubscription != null) {
            addOvernightTradingAdIfNeeded(root, orderSubscription.orderRules());
            showHSBCOrderDisclaimer(orderSubscription.hsbcOrderDisclaimer());
        }
        // The disclaimer link is set up with a null argument on every view creation, independent
        // of whether a disclaimer text is present.
        TextView isaLink = root.findViewById(R.id.disclaimer_link);
        BaseUIUtil.initHsbcDisclaimerLink(isaLink, null);

        return root;
    }

    /**
     * Validates first. A non-empty error string is shown through the subscription's message state
     * and nothing is sent. Otherwise the read-only to read-write switch starts and
     * transmitLock(true) is set. checkButtons then shows the slider as submitted, and handleOrder
     * ignores further submits.
     */
    @Override
    public void transmitOrder() {
        ImpactOrderEntryDataHolder data = dataHolder();
        ImpactOrderSubscription orderSubscription = getSubscription();
        if ((data != null) && (orderSubscription != null)) {
            String error = data.verifyFields().toString();
            if (BaseUtils.isNotNull(error)) {
                orderSubscription.setMessageState(error);
            } else {
                // trigger the read-only to read-write switch before transmitting
                roRwSwitchLogic().startRoRwSwitch(null);
                orderSubscription.transmitLock(true);
            }
        }
    }

    public Account account() {
        return m_dataHolder.account();
    }

    @Override
    public boolean isEditMode() {
        return super.isEditMode();
    }

    @Override
    public ActivityStateMask activityStateMask() {
        // Null when the host is not a BaseActivity.
        return getActivity() instanceof BaseActivity ? ((BaseActivity) getActivity()).states() : null;
    }

    /**
     * Returns true only when an open editor bottom sheet was dismissed, letting the host consume
     * the back press; false lets normal back handling proceed.
     */
    public boolean onBackPressed() {
        FragmentActivity activity = getActivity();
        return activity != null && Oe2EditorBottomSheetDialog.dismissEditor(activity);
    }

    @Override
    public FlagsHolder createFlagHolders() {
        // Adds exchange, eligibility, position, multiplier, directed-exchange, overnight and
        // company-name fields to the base set; multiplier feeds the estimate, and directed
        // exchange feeds the status panel.
        FlagsHolder flagHolder = super.createFlagHolders()
            .add(MktDataField.BBO_EXCHANGE_MAP)
            .add(MktDataField.LAST_NBBO_EXCHANGE_CODES)
            .add(MktDataField.ASK_NBBO_EXCHANGE_CODES)
            .add(MktDataField.BID_NBBO_EXCHANGE_CODES)
            .add(MktDataField.IMPACT_TRADE_ELIGIBLE)
            .add(MktDataField.MARKET_VALUE_LONG)
            .add(MktDataField.POSITION)
            .add(MktDataField.MULTIPLIER)
            .add(MktDataField.DIRECTED_EXCHANGE)
            .add(MktDataField.US_OVERNIGHT_TRADING)
            .add(MktDataField.COMPANY_NAME);
        // Greek fields and the ultimate underlying conid are requested only for security types the
        // performance fragment allows; updateFromRecordImpl uses that conid to subscribe to the
        // underlying record.
        if (ImpactOptPerfDetailFragment.allowForSecType(m_record.secTypeObj())) {
            flagHolder.addAll(ImpactOptionGreekView.GREEK_FLAGS)
                .add(MktDataField.ULTIMATE_UNDERLYING_CONID);
        }
        return flagHolder;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Resubscribes to the record on each resume, and to snapshots when snapshot mode is
        // already on.
        setRecordListener(true);
        setSnapshotListenerIfNeeded();
    }

    @Override
    public void onPostResumeGuarded() {
        // Without a data holder, even the base post-resume work is skipped, so there is nothing to
        // refresh.
        final ImpactOrderEntryDataHolder data = dataHolder();
        if (data == null) {
            return;
        }
        super.onPostResumeGuarded();
        // In edit mode, when the subscription holds status-record data, the main fields are filled
        // from the existing order. The done check runs, and the order-type filter is set to that
        // order's type.
        if ((isOrderEditModeWithRecord()) && (getSubscription().orderData() instanceof
                                               AbstractOrderData.StatusRecordOrderData)) {
            data.updateMainFromAbstractData(getSubscription().orderData());
            checkOrderIsDone();
            data.setOrderTypeFilterIfNeeded(getSubscription().orderData().getOrderType(), true);
        }
        data.checkVisibility();
        data.checkLabels();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // The data holder must exist before isOrderStatusMode(...) below, which refreshes
        // estimates and labels through it; setDataHolder also creates the subscription.
        setDataHolder(new ImpactOrderEntryDataHolder(new ImpactOrderEditProvider(this)));
        // On a fresh start with intent data, the intent extra decides and defaults to true.
        // Otherwise the restored state decides, and a missing state also yields true. Example: a
        // new order with no extra gets the flag true, but isOrderStatusMode() stays false because
        // edit mode is off.
        boolean orderStatusMode = savedInstanceState == null && m_intentData != null
                                  ? m_intentData.getBooleanExtra("impact.orderedit.orderstatus_mode", true)
                                  : orderEditState() == null || orderEditState().isOrderStatusMode();
        isOrderStatusMode(orderStatusMode);
        setRecordListener(true);
        View titlePanel = view.findViewById(R.id.titlePanel);
        m_titleViewModel = new TitleViewModel(titlePanel);
        m_titleViewModel.setOnNavigationViewClickListener(v -> {
            Activity safeActivity = getActivityIfSafe();
            if (safeActivity != null) { safeActivity.onBackPressed(); }
        });
        setTitle();
        View orderTypeHolder = view.findViewById(R.id.orderTypeHolder);
        TextView titleLabel = orderTypeHolder.findViewById(R.id.RowLabel);

        // The order-type row label reads buy or sell with the underlying, using the option/combo
        // string variant when applicable. Side.EXCHANGE_SIDE is treated as a sell, and any other
        // side shows the bare underlying.
        String title = underlying();
        Side side = Side.get(side());
        if (side.isBuySide()) {
            titleLabel.setText(isOptOrCombo()
                               ? L.getString(R.string.IMPACT_BUY_AT_, title)
                               : L.getString(R.string.IMPACT_BUY_AT, title));
        } else {
            if (side.isSellSide() || side == Side.EXCHANGE_SIDE) {
                titleLabel.setText(isOptOrCombo()
                                   ? L.getString(R.string.IMPACT_SELL_AT_, title)
                                   : L.getString(R.string.IMPACT_SELL_AT, title));
            } else {
                titleLabel.setText(title);
            }
        }

        // qty-additional-label
        View qtyLabelHolder = view.findViewById(R.id.qtyLabelHolder);
        // The quantity multiplier label starts hidden; updateFromRecordImpl shows it once the
        // record provides a multiplier.
        TextView multiplierLabel = qtyLabelHolder.findViewById(R.id.AdditionalLabel);
        m_qtyAdditionalLabel = multiplierLabel;
        BaseUIUtil.visibleOrGone(multiplierLabel, false);

        // The total estimate row exists only for options and combos. For other types
        // m_totalEstimateValue stays null, and refreshTotalEstimate returns without doing
        // anything.
        View totalEstimateHolder = view.findViewById(R.id.LinearLayoutTotalEstimateHolder);
        if (!isOptOrCombo()) {
            BaseUIUtil.visibleOrGone(totalEstimateHolder, false);
        } else {
            TextView valueLabel = totalEstimateHolder.findViewById(R.id.TotalEstimateValue);
            m_totalEstimateValue = valueLabel;
            m_totalEstimateValue.setText(L.getString(R.string.N_A));
            TextView debitCreditFlagView = totalEstimateHolder.findViewById(R.id.debit_credit_flag);
            m_debitCreditFlagLabel = debitCreditFlagView;
            BaseUIUtil.visibleOrGone(m_debitCreditFlagLabel, false);
        }

        view.findViewById(R.id.preset_applied).setVisibility(View.GONE);
        view.findViewById(R.id.preset_applied_error).setVisibility(View.GONE);

        // The bottom panel was already built by isOrderStatusMode above and is rebuilt here; the
        // price panel then chooses its variant from the same status mode.
        View rootView = rootView();
        initializeButtonsSubPanel(rootView);

        initializePricePanel(view);

        // These activity-wide lookups replace the references just taken from the bottom panel;
        // each rebuild of the panel reassigns them again.
        Activity activity = getActivity();
        m_buyingPowerAvailableValue = activity.findViewById(R.id.buyingPowerValueTextView);
        m_buyingPowerAvailableLabel = activity.findViewById(R.id.buyingPowerLabelTextView);

        // setup FAQ link, if exists
        View faqLink = rootView.findViewById(R.id.tif_info_link);
        AbstractRecord rec = m_record;
        String secType = rec != null ? rec.secType() : null;
        // The TIF help link is shown only for crypto records and opens a fixed FAQ entry.
        if (faqLink != null && SecType.isCrypto(SecType.get(secType))) {
            faqLink.setVisibility(View.VISIBLE);
            faqLink.setOnClickListener(v -> {
                FAQUtils.openFaq("crypto_buy_limit_info", 0);
            });
        }

        m_orderTypeDecorationContainer =
            rootView.findViewById(R.id.impact_oe_order_type_decoration);
        m_orderTypeDecorationLabel = rootView.findViewById(R.id.impact_oe_order_type_decor_text);
        m_orderTypeDecorationIcon = rootView.findViewById(R.id.impact_oe_order_type_decor_icon);
        // Hidden until refreshOrderTypeDecoration receives an order type.
        m_orderTypeDecorationContainer.setVisibility(View.GONE);

        m_oeRowsAndDecorationSeparator = rootView.findViewById(R.id.oe_rows_and_decoration_separator);

        m_fundsOnHoldContainer = rootView.findViewById(R.id.funds_on_hold_container);
        m_fundsOnHoldValue = rootView.findViewById(R.id.funds_on_hold_value);
        m_fundsOnHoldWarning = rootView.findViewById(R.id.funds_on_hold_warning);

        setWatermark();
        // Must exist before requestClarification runs, which dereferences it; onDestroyGuarded
        // cleans it up.
        m_contractClarificationLogic = new ContractClarificationUILogic(rootView, R.id.impact_oe_clarification_decoration);

        m_optPerfDetailContainer = rootView.findViewById(R.id.impact_oe_opt_perf_detail);
        initOptPerfDetailSection(savedInstanceState, rootView);

        // The legs fragment is added only on a fresh creation and committed synchronously. After a
        // restore the fragment manager brings it back itself, and records without legs hide the
        // container.
        boolean hasComboLegs = !m_record.getLegsList().isEmpty();
        if (savedInstanceState == null && hasComboLegs) {
            Bundle args = new Bundle();
            args.putString("com.lannelor.activity.conidExchange", record().conidExch());
            args.putParcelable("com.lannelor.contractdetails.data", m_contract);

            Fragment f = new ImpactComboOrderLegsFragment();
            f.setArguments(args);
            getChildFragmentManager().beginTransaction()
                .add(R.id.combo_legs_container, f, TAG_COMBO_LEGS)
                .commitNow();
        } else if (!hasComboLegs) {
            BaseUIUtil.visibleOrGone(view.findViewById(R.id.combo_legs_container), false);
        }

        m_optionDividendView = rootView.findViewById(R.id.dividend_section);

        m_greekView = rootView.findViewById(R.id.greek_section);

        FAQUtils.setupViewForFAQ_WL(view.findViewById(R.id.infoSign),
            "options_greeks");

        ImpactOrderSubscription subscription = getSubscription();
        // When market data is incomplete and a snapshot cannot be requested yet, the subscription
        // starts its snapshot timer.
        if (subscription != null && isIncompleteWithVdr()) {
            Record snapshot = getSnapshotRecord();
            if (snapshot != null && !OrderSubscriptionLogic.canRequestSnapshot(snapshot)) {
                subscription.startSnapshotTimer();
            }
        }

        // Panel visibility follows the same status-mode rule used in isOrderStatusMode(...) and
        // updateFromRecordImpl.
        m_directedStatusPanel = view.findViewById(R.id.directed_exchange_panel);
        m_directedStatusText = m_directedStatusPanel.findViewById(R.id.directed_exchange_text);
        if (orderStatusMode) {
            updateDirectedStatusText(m_record);
        } else {
            m_directedStatusPanel.setVisibility(View.GONE);
        }

        TwsPrivacyModeSnackbar twsPrivacyModeSnackbar = new TwsPrivacyModeSnackbar();
        twsPrivacyModeSnackbar.showIfNeeded(this, view.findViewById(R.id.coordinator));
    }

    /**
     * Clears the container so only one price panel helper's views are present, then creates one
     * for the current status mode. The snapshot tap does something only for snapshot-eligible
     * availability, and only when the subscription accepts the snapshot request. The panel then
     * reads the snapshot record from Control for the same conidExch.
     */
    private void initializePricePanel(final View view) {
        ViewGroup pricePanelContainer = view.findViewById(R.id.pricePanelContainer);
        pricePanelContainer.removeAllViews();
        m_pricePanel = ImpactOrderEntryPricePanelHelper.Companion.getInstance(isOrderStatusMode(),
            getActivity(), pricePanelContainer);
        m_pricePanel.setTitle(underlying());
        m_pricePanel.setSnapshotOnClickListener(v-> {
           AbstractRecord record = m_record;
           final String mdAvailability = record != null ? record.mktDataAvailability() : null;
           if (MktDataAvailability.isImpactOrderEntrySnapshotEligible(mdAvailability)) {
               final ImpactOrderSubscription subscription = getSubscription();
               if (subscription.requestSnapshotMktData()) {
                   AbstractRecord rec = m_record;
                   String conidExch = rec != null ? rec.conidExch() : null;
                   Record snapshot = Control.instance().getSnapshotRecord(conidExch);
                   m_pricePanel.updateFromSnapshotRecord(snapshot);
               }
           }
        });
    }

    /**
     * A null record leaves the panel as it is. A record with a directed exchange shows the
     * routed-order warning, including the overnight-trading variant of the exchange name; without
     * one, the panel is hidden.
     */
    private void updateDirectedStatusText(Record record) {
        if (record != null) {
            if (BaseUtils.isNotNull(record.directedExchange())) {
                m_directedStatusPanel.setVisibility(View.VISIBLE);
                String directedExchangeText = BaseUIUtil.getDirectedExchangeForDetailedWarning(
                    record.directedExchange(), record.usOvernightTrading());
                m_directedStatusText.setText(
                    L.getString(R.string.THIS_IS_A_DIRECT_ROUTED_ORDER, directedExchangeText));
            } else {
                m_directedStatusPanel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Decides whether option/combo strings, the total estimate row and combo title formatting are
     * used.
     */
    private boolean isOptOrCombo() {
        SecType secType = SecType.get(m_record.secType());
        return SecType.isOption(secType) || SecType.isCombo(secType);
    }

    /**
     * Runs from onViewCreatedGuarded and again on every record update with a null bundle. The
     * first time the record is trade-eligible for an allowed type, it shows the container, wires
     * the header toggle and, on a fresh creation only, adds the performance fragment. After a
     * restore it instead re-applies the expansion state kept by the subscription. Once shown,
     * later calls take the else branch and only hide or show the container.
     */
    private void initOptPerfDetailSection(Bundle savedInstanceState, View rootView) {
        boolean impactTradeEligible = S.safeUnbox(m_record.impactTradeEligible(), false);
        boolean show = impactTradeEligible && ImpactOptPerfDetailFragment.allowForSecType(SecType.get(m_record.secType()));
        if (!m_optPerfDetailShown && show) {
            BaseUIUtil.visibleOrGone(m_optPerfDetailContainer, show);
            m_optPerfDetailShown = show;
            ImpactOrderSubscription subscription = getSubscription();
            if (show) {
                View header = rootView.findViewById(R.id.impact_oe_opt_perf_detail_header);
                header.setOnClickListener(v -> toggleOptPerfDetail());
                if (savedInstanceState == null) {
                    ImpactOptPerfDetailFragment optionPerformanceFragment =
                        new ImpactOptPerfDetailFragment();
                    ImpactOrderEntryDataHolder data = dataHolder();
                    // The fragment gets a signed whole quantity: the default is 1, a valid order
                    // size is truncated, and a sell is negated. Example: size 3.7 on side 'S'
                    // gives intValue 3, so -3.
                    int quantity = 1;
                    if (data != null) {
                        Double size = data.getOrderSize();
                        if (!S.isNull(size) && S.isValidValue2(
                            size)) {
                            quantity = size.intValue();
                        }
                    }
                    optionPerformanceFragment.setData(m_record, side() == 'S'
                                                                ? -Math.abs(quantity)
                                                                : quantity);
                    getChildFragmentManager()
                        .beginTransaction()
                        .add(R.id.opt_performance_container,
                            optionPerformanceFragment,
                            TAG_PERFORMANCE_DETAILS)
                        .commit();
                } else {
                    setOptPerfDetailSectionExpanded(subscription.isOptPerfDetailExpanded());
                }
                FAQUtils.setupViewForFAQ_WL(m_optPerfDetailContainer.findViewById(R.id.perf_infoSign),
                        "options_profit_probability_performance_graph");
            }
        } else {
            BaseUIUtil.visibleOrGone(m_optPerfDetailContainer, show);
        }
    }

    /**
     * Expansion state lives in the subscription, so it outlives the view and is restored in
     * initOptPerfDetailSection.
     */
    private void toggleOptPerfDetail() {
        ImpactOrderSubscription subscription = getSubscription();
        boolean expand = !subscription.isOptPerfDetailExpanded();
        subscription.setOptPerfDetailExpanded(expand);
        setOptPerfDetailSectionExpanded(expand);
    }

    /**
     * Shows or hides the profile container and swaps the plus/minus indicator. When expanding, it
     * posts a smooth scroll to the chart's bottom after 200 ms, so getBottom() is read after the
     * delay instead of immediately. No scroll happens when collapsing or when the data holder or
     * chart is missing.
     */
    private void setOptPerfDetailSectionExpanded(boolean expand) {
        ViewGroup container = rootView().findViewById(R.id.opt_performance_profile_container);
        BaseUIUtil.visibleOrGone(container, expand);
        TransitionManager.beginDelayedTransition(container, new AutoTransition());
        ImageView indicator = rootView().findViewById(R.id.expansion_indicator);
        indicator.setImageResource(
                expand ? R.drawable.circle_outlined_minus : R.drawable.circle_outlined_plus);

        // scroll to bottom with delay
        BaseOrderEntryDataHolder dataHolder = dataHolder();
        View performanceChart = findViewById(R.id.performance_chart);
        if (dataHolder != null && expand && performanceChart != null) {
            NestedScrollView scrollView = dataHolder.scroll();
            scrollView.postDelayed(() -> {
                scrollView.smoothScrollTo(0, performanceChart.getBottom());
            }, 200L);
        }
    }

    /**
     * Inflates the status layout only for an existing order in status mode, and the new-order
     * layout otherwise. All bottom-panel view references are rebound from the new layout, which is
     * why callers rerun checkButtons afterwards. The preview button leaves status mode when in it,
     * and requests a preview otherwise.
     */
    private void initializeButtonsSubPanel(View rootView) {
        ViewGroup buttonsPanel = rootView.findViewById(R.id.bottomPanel);
        buttonsPanel.removeAllViews();
        int layoutId = isEditMode() && isOrderStatusMode()
                       ? R.layout.impact_order_entry_bottom_panel
                       : R.layout.impact_order_entry_bottom_panel_for_new_order;

        View internalLayout =
            LayoutInflater.from(getActivity()).inflate(layoutId, buttonsPanel, false);
        buttonsPanel.addView(internalLayout);

        m_previewButton = buttonsPanel.findViewById(R.id.oe_preview_button);
        m_transmitSlider = buttonsPanel.findViewById(R.id.SliderTransmit);
        m_previewButton.setOnClickListener(v -> {
            if (isOrderStatusMode()) {
                isOrderStatusMode(false);
            } else {
                requestOrderPreview();
            }
        });
        if (m_transmitSlider != null) {
            m_transmitSlider.setOnSubmitListener(m_sliderListener);
        }
        ImpactOrderEntryDataHolder data = dataHolder();
        // Slider text and forced-preview layout need the data holder, so they are applied only
        // once it exists; on the first build they are set later through checkButtons.
        if (data != null && m_transmitSlider != null) {
            data.setTransmitSliderText(m_transmitSlider);
            adjustForcePreview();
        }
        m_cancelOrderButton = buttonsPanel.findViewById(R.id.oe_cancel_order_button);
        if (m_cancelOrderButton != null) {
            // Cancel shows the host dialog with id 12; this screen does not cancel directly.
            m_cancelOrderButton.setOnClickListener((View v) -> showDialog(12));
        }

        boolean additionalInfoContainerVisible = !isOrderStatusMode();
        final View additionalInfoContainer =
            buttonsPanel.findViewById(R.id.oe_bottom_panel_additional_info_container);
        m_bottomPanelAdditionalInfoContainer = additionalInfoContainer;
        m_estimateContainer = additionalInfoContainer.findViewById(R.id.oe_estimate_container);
        m_estimateValueLabel = buttonsPanel.findViewById(R.id.oe_total_estimate);
        m_estimateLabel = buttonsPanel.findViewById(R.id.oe_total_estimate_label);
        m_estimateAndBuyingPowerSeparator =
            buttonsPanel.findViewById(R.id.oe_estimate_and_buying_power_separator);
        // Estimate row and separator start hidden; refreshEstimateLabel shows them when an
        // estimate string arrives.
        m_estimateContainer.setVisibility(View.GONE);
        m_estimateAndBuyingPowerSeparator.setVisibility(View.GONE);
        BaseUIUtil.visibleOrGone(m_bottomPanelAdditionalInfoContainer, additionalInfoContainerVisible);

        ImpactOrderSubscription subscription = getSubscription();
        OrderAccountRelatedData orderAccountRelatedData =
            subscription != null ? subscription.orderAccountRelatedData() : null;

        // The currency-conversion disclosure shows only when account data reports available cash
        // as estimated.
        boolean fundsNAVisible = (orderAccountRelatedData != null) &&
                                 S.safeUnbox(orderAccountRelatedData.getAvailableCashEstimated(), false);

        m_disclosureBtn = buttonsPanel.findViewById(R.id.crossCurrencyDisclosureButton);
        if (m_disclosureBtn != null) {
            BaseUIUtil.visibleOrGone(m_disclosureBtn, fundsNAVisible);
            m_disclosureBtn.setOnClickListener(v -> {
                FAQUtils.openFaq("disclosure_auto_curr_conv", R.string.DISCLOSURE);
            });
        }

        m_ibkrCostImpactButton = buttonsPanel.findViewById(R.id.ibkrCostImpactButton);
        m_ibkrCostImpactButton.setOnClickListener(v -> requestOrderPreviewWithIbkrEuCostReport());

        m_buyingPowerAvailableValue = buttonsPanel.findViewById(R.id.buyingPowerValueTextView);
        m_buyingPowerAvailableLabel = buttonsPanel.findViewById(R.id.buyingPowerLabelTextView);
        // The account data's pair gives the caption first and the value second, computed for the
        // current record.
        if ((m_buyingPowerAvailableValue != null) &&
            (m_buyingPowerAvailableLabel != null) &&
            (orderAccountRelatedData != null)) {
            Pair<String, String> currencyToValueDescription =
                orderAccountRelatedData.getCaptionAndValue(record());
            m_buyingPowerAvailableValue.setText(currencyToValueDescription.getSecond());
            m_buyingPowerAvailableLabel.setText(currencyToValueDescription.getFirst());
        }

        // view whose height the bottom panel is adjusted to
        View botPanelHeightProvider = m_transmitSlider != null
                                      ? m_transmitSlider
                                      : additionalInfoContainerVisible
                                        ? m_bottomPanelAdditionalInfoContainer
                                        : m_previewButton;
        View editPanelContent = rootView.findViewById(R.id.order_edit_bottom_panel);
        setupToIncreaseOeHeight(editPanelContent, botPanelHeightProvider);
    }

    /**
     * Hides the slider whenever preview is forced. For new or modified orders with a forced
     * preview, it also centres the preview button and makes it full width. These layout param
     * changes remain until the panel is inflated again.
     */
    private void adjustForcePreview() {
        ImpactOrderEntryDataHolder data = dataHolder();
        boolean sliderVisible = data != null && !data.forcePreview();
        BaseUIUtil.visibleOrGone(m_transmitSlider, sliderVisible);
        if (data != null && data.forcePreview() && !isOrderStatusMode() && (m_previewButton != null)
            && (m_previewButton.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            RelativeLayout.LayoutParams paramsOrigin =
                (RelativeLayout.LayoutParams) m_previewButton.getLayoutParams();
            paramsOrigin.addRule(RelativeLayout.CENTER_HORIZONTAL);
            paramsOrigin.removeRule(RelativeLayout.ALIGN_PARENT_END);
            paramsOrigin.width = ViewGroup.LayoutParams.MATCH_PARENT;
            paramsOrigin.setMarginStart(0);
            m_previewButton.setLayoutParams(paramsOrigin);
        }
    }

    /**
     * The title is chosen by mode and type. A modified non-option order gets the modify string.
     * Options get side plus description, and combos the description alone, prefixed by the modify
     * string when editing. Stocks get side plus symbol, with exchange when shown. Example: a sell
     * option edit gives "<modify>: <side> <description>". Funds in status or edit mode also get
     * the company name as secondary title.
     */
    private void setTitle() {
        if (m_titleViewModel != null) {
            var record = record();
            if (record != null) {
                SecType secType = record.secTypeObj();
                Side tSide = Side.get(side());
                boolean isEditOrderMode = !isOrderStatusMode() && isEditMode();
                boolean isOptOrCombo = SecType.isOption(secType) || SecType.isCombo(secType);
                CharSequence title;
                if (isEditOrderMode && !isOptOrCombo) {
                    title = L.getString(R.string.MODIFY_ORDER);
                } else if (isOptOrCombo) {
                    String description = ContractInfo.getDescription(record);
                    title = SecType.isCombo(secType) ? description : tSide.name() + " " + description;
                    if (isEditOrderMode) {
                        title = L.getString(R.string.MODIFY_ORDER) + ": " + title;
                    }
                } else {
                    //for regular stock show side along with ticker
                    CharSequence symbol = ImpactUtils.showExchange(record)?
                                          ImpactUtils.symbolExchangeSpannableForImpact(
                                                  getContext(),
                                                  underlying(),
                                                  BaseUIUtil.getExchangeForDisplayWithOvernightTrading(
                                                          m_titleViewModel.context(),
                                                          record())):
                                          underlying();
                    title = TextUtils.concat(tSide.name(), " ", BaseUIUtil.forceLTRTextDirection(symbol));
                }

                m_titleViewModel.setTitle(title);

                boolean isFund = SecType.isFund(secType);

                boolean showCompanyName = isFund && (isOrderStatusMode() || isEditMode());
                if (showCompanyName) {
                    ContractDetails cd = record.getOrCreateContractDetails();
                    m_titleViewModel.setSecondaryTitle(cd.companyName());
                }
            }
        }
    }

    /**
     * Prefers the record's contract details underlying. Without details, it falls back to the
     * quote's underlying, and to its symbol when that is missing.
     */
    public String underlying() {
        String currentUnderlying;
        ContractDetails contractDetails = record().contractDetails();
        if (contractDetails != null) {
            currentUnderlying = contractDetails.underlying();
        } else {
            currentUnderlying = contractDetails().underlying();
            if (!BaseUtils.isNotNull(currentUnderlying)) {
                currentUnderlying = contractDetails().symbol();
            }
        }
        return BaseUtils.notNull(currentUnderlying);
    }

    /**
     * Runs on the UI thread. A missing estimate hides the row and separator. Layouts with a
     * separate label put the number in the value view and the wording in the label; layouts
     * without one format the number into the wording. The bottom-sheet editor's copy of the
     * estimate is refreshed in both cases.
     */
    public void refreshEstimateLabel(final String estimateValue) {
        runOnUiThread(() -> {
            BaseUIUtil.visibleOrGone(BaseUtils.isNotNull(estimateValue), m_estimateContainer, m_estimateAndBuyingPowerSeparator);
            if (BaseUtils.isNotNull(estimateValue)) {
                boolean isCrypto = SecType.isCrypto(dataHolder().secType());
                int estimateLabel = getEstimateLabel(isCrypto);
                int estimateDescription = getEstimateContentDescription(isCrypto);
                if (m_estimateLabel != null) {
                    m_estimateValueLabel.setText(estimateValue);
                    m_estimateLabel.setText(L.getString(estimateLabel, ""));
                    m_estimateLabel.setContentDescription(L.getString(estimateDescription, ""));
                } else {
                    m_estimateValueLabel.setText(L.getString(estimateLabel, estimateValue));
                    m_estimateValueLabel.setContentDescription(L.getString(estimateDescription, estimateValue));
                }
            }

            var activity = activity();
            if (activity != null) {
                Oe2EditorBottomSheetDialog.updateEstimateLabel(activity);
            }
        });
    }

    /**
     * In cash-quantity mode the estimate is a share or crypto quantity; otherwise it is an amount.
     * Example: cash mode, non-crypto gives IMPACT_ESTIMATED_SHARES.
     */
    private int getEstimateLabel(boolean isCrypto) {
        ImpactOrderEntryDataHolder data = dataHolder();
        return data != null && data.isCashQuantityMode()
               ? isCrypto ? R.string.IMPACT_QUANTITY_ : R.string.IMPACT_ESTIMATED_SHARES
               : isCrypto ? R.string.IMPACT_AMOUNT_ : R.string.IMPACT_ESTIMATED_AMOUNT;
    }

    /**
     * Mirrors getEstimateLabel, but uses the longer accessibility strings for the non-crypto
     * cases.
     */
    private int getEstimateContentDescription(boolean isCrypto) {
        ImpactOrderEntryDataHolder data = dataHolder();
        return data != null && data.isCashQuantityMode()
               ? isCrypto
                 ? R.string.IMPACT_QUANTITY_
                 : R.string.IMPACT_ESTIMATED_SHARES_FULL
               : isCrypto
                 ? R.string.IMPACT_AMOUNT_
                 : R.string.IMPACT_ESTIMATED_AMOUNT_FULL;
    }

    /**
     * Hidden for a null type or when the alternate UI is active. Limit and stop texts include the
     * side and contract; market uses separate buy and sell texts, and any other type gets null
     * text. The type may affect clarification, so the clarification request is re-sent.
     */
    public void refreshOrderTypeDecoration(Oe2OrderType orderType) {
        runOnUiThread(() -> {
            boolean visible = orderType != null && !AllowedFeatures.useHsbcUi();
            BaseUIUtil.visibleOrGone(m_orderTypeDecorationContainer, visible);
            if (visible) {
                Side side = Side.get(side());
                String contractDescription = contractDescription();
                String text = BaseUtils.equals(orderType, Oe2OrderType.LIMIT)
                              ? L.getString(R.string.IMPACT_LIMIT_ORDER_ENTRY_DESCRIPTION,
                        side.name(),
                        contractDescription)
                              : BaseUtils.equals(orderType, Oe2OrderType.STOP)
                                ? L.getString(R.string.IMPACT_STOP_ORDER_ENTRY_DESCRIPTION,
                        side.name(),
                        contractDescription)
                                : BaseUtils.equals(orderType, Oe2OrderType.MARKET)
                                  ? side.isBuySide()
                                    ? L.getString(R.string.IMPACT_MARKET_BUY_ORDER_ENTRY_DESCRIPTION,
                            contractDescription)
                                    : L.getString(R.string.IMPACT_MARKET_SELL_ORDER_ENTRY_DESCRIPTION,
                            contractDescription)
                                  : null;
                m_orderTypeDecorationLabel.setText(text);
                m_orderTypeDecorationIcon.setImageResource(orderType.getIconResource(m_orderTypeDecorationIcon.getContext()));
                requestClarification();
            }
        });
    }

    /**
     * Initialises the holder before the subscription is created, so the subscription's callbacks
     * find a ready holder, and only then marks it visible.
     */
    public void setDataHolder(ImpactOrderEntryDataHolder dataHolder) {
        setAndInitDataHolder(dataHolder);
        getOrCreateSubscription();
        dataHolder.setVisible(true);
    }

    @Override
    public void setAndInitDataHolder(ImpactOrderEntryDataHolder dataHolder) {
        super.setAndInitDataHolder(dataHolder);
        // Restores which quantity control the user edited last, so cash versus share entry resumes
        // as saved.
        dataHolder.setLastModifiedQuantityControl(m_orderEditState.lastModifiedQuantityControl());
    }

    @Override
    public void onOrderSubmitted(Long orderId) {
        BaseOrderEntryDataHolder data = dataHolder();
        if (Control.instance().allowedFeatures().allowPostTradeExperience() && (Config.INSTANCE.postOrderStatusScreen())) {
            final Bundle params = requireArguments();
            params.putLong("com.lannelor.act.order.orderId", orderId);
            params.putChar("com.lannelor.act.contractdetails.orderSide", data.side());
            params.putString("com.lannelor.activity.conidExchange", m_record.conidExch());
            final Intent intent = new Intent(getContext(), SharedFactory.getClassProvider().getPostTradeExperienceActivity());
            intent.putExtras(params);
            requireContext().startActivity(intent);
        }
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Underlying records only refresh the dividend view, on the UI thread.
     */
    private void updateUiFromUnderlyingRecord(final Record record) {
        runOnUiThread(() -> {
            // underlying record updated
            m_optionDividendView.updateUiFromRecord(record);
        });
    }

    /**
     * Handles every record update after the base class. It switches to snapshot mode once when
     * eligible, hides the dividend view when data is incomplete, and refreshes the price panel,
     * data holder, title, multiplier label and total estimate. It also refreshes the performance
     * section and greeks, subscribes to the ultimate underlying and updates the directed panel and
     * ads.
     */
    @Override
    public void updateFromRecordImpl(Record rec) {
        super.updateFromRecordImpl(rec);

        final String mdAvailability = rec.mktDataAvailability();
        if (Control.logAll()) {
            if (isIncompleteWithVdr()) {
                m_logger.debug("Market Data Availability=" + mdAvailability +
                               ". Order entry md mode: free snapshot");
            } else if (MktDataAvailability.isSnapshot(mdAvailability)) {
                m_logger.debug("Market Data Availability=" + mdAvailability +
                               ". Order entry md mode: paid snapshot");
            } else if (MktDataAvailability.isDetails(mdAvailability)) {
                m_logger.debug("Market Data Availability=" + mdAvailability +
                               ". Order entry md mode: consolidated stream");
            }
        }
        // The latch keeps setSnapshotListenerIfNeeded and setSnapshotMode from being re-run on
        // later updates.
        if (!m_snapshotMode && MktDataAvailability.isImpactOrderEntrySnapshotEligible(mdAvailability)) {
            m_snapshotMode = true;
            setSnapshotListenerIfNeeded();
            ImpactOrderSubscription subscription = getSubscription();
            if (subscription != null) {
                subscription.setSnapshotMode();
            }
        }

        boolean noMdData = MktDataAvailability.isIncompleteWithVdr(rec.mktDataAvailability());
        BaseUIUtil.visibleOrGone(m_optionDividendView, !noMdData);
        if (m_pricePanel != null) {
            m_pricePanel.updateFromRecord(rec);
            m_pricePanel.setTitle(underlying());
        }

        ImpactOrderEntryDataHolder data = dataHolder();
        if (data != null) {
            data.onUpdateFromRecord();
        }

        updateRecentlyVisited(rec);
        setTitle();

        String multiplier = getMultiplier();

        boolean enabled = BaseUtils.isNotNull(multiplier);
        BaseUIUtil.visibleOrGone(m_qtyAdditionalLabel, enabled);
        // Example: multiplier "100" shows the SHARES_X text formatted with 100 beside the
        // quantity.
        if (BaseUtils.isNotNull(multiplier) && (m_qtyAdditionalLabel != null)) {
            m_qtyAdditionalLabel.setText(L.getString(R.string.SHARES_X, multiplier));
        }
        refreshTotalEstimate();
        initOptPerfDetailSection(null, rootView());
        m_greekView.updateUiFromRecord(rec);
        String ultimateUnderlyingConid = rec.ultimateUnderlyingConid();
        ImpactOrderSubscription orderSubscription = getSubscription();
        if (orderSubscription != null && BaseUtils.isNotNull(ultimateUnderlyingConid)) {
            // subscribe Ultimate Underlying Conid Stock if needed
            orderSubscription.subscribeUnderlyingRecordIfNeeded(ultimateUnderlyingConid);
        }
        if (isOrderStatusMode()) {
            updateDirectedStatusText(m_record);
        } else {
            m_directedStatusPanel.setVisibility(View.GONE);
        }
        updateRecurringInvestmentAds(rec);
    }

    /**
     * Estimates an option or combo total as price × size × multiplier. It requires the total row,
     * data holder, rules and record. Missing ask or bid use Double.MAX_VALUE as a buy fallback and
     * Double.MIN_VALUE as a sell fallback. Prices pass through the rules' price magnifier before
     * use.
     */
    public void refreshTotalEstimate() {
        ImpactOrderEntryDataHolder data = dataHolder();
        if ((m_totalEstimateValue != null) && (data != null)) {
            OrderRulesResponse orderRules = data.orderRules();
            Record record = record();
            if ((orderRules != null) && (record != null)) {
                final char side = side();
                final boolean buySide = Side.get(side).isBuySide();
                Double askPrice =
                    OrderRulesResponse.applyPriceMagnifierIfNeeded(OrderUtils.parsePriceValue(record.askPrice(), orderRules),
                        orderRules);
                double ask =
                    S.safeUnbox(askPrice, buySide ? Double.MAX_VALUE : Double.MIN_VALUE);

                Double bidPrice =
                    OrderRulesResponse.applyPriceMagnifierIfNeeded(OrderUtils.parsePriceValue(record.bidPrice(), orderRules),
                        orderRules);
                double bid =
                    S.safeUnbox(bidPrice, buySide ? Double.MAX_VALUE : Double.MIN_VALUE);

                ask = S.isValidValue2(ask)
                      ? ask
                      : (buySide ? Double.MAX_VALUE : Double.MIN_VALUE);
                bid = S.isValidValue2(bid)
                      ? bid
                      : (buySide ? Double.MAX_VALUE : Double.MIN_VALUE);

                // Order types other than limit, market and stop leave this at Double.MAX_VALUE,
                // the value this method also uses for no estimate.
                double optimalPrice = Double.MAX_VALUE;
                OrderType orderType = data.orderType();
                if (!OrderType.isNull(orderType)) {
                    if (BaseUtils.equals(orderType.token(), OrderTypeToken.LIMIT)) {
                        double limit = S.safeUnbox(
                                OrderRulesResponse.applyPriceMagnifierIfNeeded(data.getLimitPrice(), orderRules),
                                buySide ? Double.MAX_VALUE : Double.MIN_VALUE);
                        // Buy limit takes the lowest of limit, bid and ask; sell limit takes the
                        // highest. Example: limit 10, bid 9.8, ask 10.2 gives 9.8 for a buy and
                        // 10.2 for a sell.
                        if (buySide) {
                            optimalPrice = Math.min(limit,
                                    Math.min(bid, ask));
                        } else {
                            optimalPrice = Math.max(
                                    S.isValidValue2(limit)
                                            ? limit
                                            : 0.0d,
                                    Math.max(bid,
                                            ask));
                        }

                    } else if (BaseUtils.equals(orderType.token(), OrderTypeToken.MARKET)) {
                        // Market orders price a buy at the ask and a sell at the bid.
                        optimalPrice = buySide ? ask : bid;
                    } else if (BaseUtils.equals(orderType.token(), OrderTypeToken.STOP)) {
                        double stop = S.safeUnbox(
                                OrderRulesResponse.applyPriceMagnifierIfNeeded(data.getStopPrice(), orderRules),
                                buySide ? Double.MAX_VALUE : Double.MIN_VALUE);
                        // Stop orders follow the same min/max rule as limits, with the stop price
                        // in place of the limit.
                        if (buySide) {
                            optimalPrice =
                                Math.min(stop, Math.min(bid, ask));
                        } else {
                            optimalPrice = Math.max(
                                    S.isValidValue2(stop)
                                            ? stop
                                            : 0.0d,
                                    Math.max(bid,
                                            ask));
                        }
                    }
                }

                Double orderSize = data.getOrderSize();
                String multiplierStr = getMultiplier();

                // Example: price 9.8, size 5, multiplier "100" gives 4900. A failed check on price
                // or size, or a missing multiplier, gives Double.MAX_VALUE.
                double estimate =
                        (S.isValidValue2(optimalPrice)
                                && S.isValidValue2(
                                orderSize.doubleValue())
                                && BaseUtils.isNotNull(multiplierStr))
                        ? optimalPrice * orderSize.doubleValue() * NumberUtils.parseLong(multiplierStr)
                        : Double.MAX_VALUE;

                if (!S.isValidValue2(estimate) || S.isNull(estimate)) {
                    m_totalEstimateValue.setText(L.getString(R.string.N_A));
                    BaseUIUtil.visibleOrGone(m_debitCreditFlagLabel, false);
                } else {
                    m_totalEstimateValue.setText(OrderUtils.formatWithCurrency(orderRules, true,
                        estimate, ESTIMATE_FORMAT, ""));
                    BaseUIUtil.visibleOrGone(m_debitCreditFlagLabel, true);
                    if (m_debitCreditFlagLabel != null) {
                        // The debit or credit flag comes from the side and estimate; debit uses
                        // the red style and credit the blue style.
                        if (BaseUIUtil.getDebitOrCreditTip(buySide? 'B' : 'S', estimate) ==
                            BaseUIUtil.DebitCreditTip.DEBIT) {
                            m_debitCreditFlagLabel.setText(R.string.DEBIT);
                            m_debitCreditFlagLabel.setBackgroundResource(R.drawable.min_investment_debit_bg);
                            m_debitCreditFlagLabel.setTextColor(BaseUIUtil.getColorFromTheme(m_debitCreditFlagLabel, R.attr.common_red_100));
                        } else {
                            m_debitCreditFlagLabel.setBackgroundResource(R.drawable.min_investment_credit_bg);
                            m_debitCreditFlagLabel.setTextColor(BaseUIUtil.getColorFromTheme(m_debitCreditFlagLabel, R.attr.buy_blue_100));
                            m_debitCreditFlagLabel.setText(R.string.CREDIT);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the multiplier from the snapshot record when snapshot-eligible, else from the live
     * record; null when that record is missing.
     */
    private String getMultiplier() {
        Record rec = isSnapshotRecordEligible()? getSnapshotRecord() : record();
        return rec == null? null : rec.multiplier();
    }

    /**
     * Forwards a valid new size to the performance fragment, truncated to int and negated for a
     * sell. Example: 2.0 on side 'S' gives -2. When the fragment was never added, it only logs.
     */
    public void onQuantityChanged(Double newQuantity) {
        if (!S.isNull(newQuantity) && S.isValidValue2(newQuantity)) {
            Fragment fragmentByTag =
                getChildFragmentManager().findFragmentByTag(TAG_PERFORMANCE_DETAILS);
            if (fragmentByTag != null) {
                int quantity = newQuantity.intValue();
                ((ImpactOptPerfDetailFragment) fragmentByTag).onSizeChanged(side() ==
                                                                            'S'
                                                                            ? -Math.abs(
                    quantity)
                                                                            : quantity);
            } else {
                logger().err(".onQuantityChanged perfDetails is null");
            }
        }
    }

    /**
     * After the base upgrade handling, a false result means no further switch is needed, so the
     * order is submitted directly. Either way the override reports the upgrade as handled.
     */
    @Override
    public RoRwSwitchLogic createRoRwSwitchLogic() {
        return new RoRwSwitchLogic(this) {
            @Override
            public boolean onRoRwUpgrade(Activity parentActivity, Intent switchToIntent) {
                if (super.onRoRwUpgrade(parentActivity, switchToIntent)) {
                    return true;
                }
                ImpactOrderEditFragment.this.transmitOrderInternal();
                return true;
            }

            @Override
            public String loggerName() {
                return "ImpactOrderEditFragment.RoRwSwitchLogic";
            }
        };
    }

    /**
     * When the order is done, the preview, cancel and slider are hidden. Otherwise the preview
     * button shows modify or preview. In status mode it is enabled only if editing is supported
     * and the order is editable; for a new order it is always enabled, and an edit needs a user
     * change. Cancel shows only in status mode with data whose status allows cancellation.
     */
    @Override
    public void checkButtons() {
        ImpactOrderEntryDataHolder data = dataHolder();
        if ((m_previewButton == null) || (data == null)) {
            return;
        }
        ImpactOrderSubscription subscription = getSubscription();
        AbstractOrderData orderData = subscription != null ? subscription.orderData() : null;
        // Same value as orderData; both are null when there is no subscription.
        AbstractOrderData doneOrderData = subscription != null ? orderData : null;

        boolean orderDone = isOrderDone(doneOrderData);
        if (orderDone) {
            logger().log(".checkButtons hiding transmitSlider since OrderStatus is done, " +
                         doneOrderData,
                true);
            BaseUIUtil.visibleOrGone(m_previewButton, false);
            BaseUIUtil.visibleOrGone(m_cancelOrderButton, false);
            BaseUIUtil.visibleOrGone(m_transmitSlider, false);
        } else {
            m_previewButton.setText(isOrderStatusMode()? R.string.MODIFY : R.string.IMPACT_PREVIEW);
            adjustForcePreview();
            boolean enabled =
                    (isOrderStatusMode()
                            ? (data.isOrderEditSupported()
                            && (doneOrderData != null && doneOrderData.isEditable()))
                            : !isEditMode() || data.isChangedByUser());
            m_previewButton.setEnabled(enabled);
            if (m_transmitSlider != null) {
                m_transmitSlider.setEnabled(enabled);
                data.setTransmitSliderText(m_transmitSlider);
            }
            BaseUIUtil.visibleOrGone(m_cancelOrderButton,
                    !data.cannotCancel() && orderData != null && orderData.dataAvailable() &&
                            isOrderStatusMode()
                            && OrderStatus.cancelationAllowed((String) orderData.getOrderStatus()));
        }
        // The slider shows the submitted look while the transmit lock is held, and is reset
        // otherwise.
        if ((m_transmitSlider != null) && getOrCreateSubscription().transmitLock()) {
            m_transmitSlider.setSubmitted();
        } else {
            resetSliders();
        }

        View disclosureBtn;
        // Looks the disclosure button up through the activity; it is hidden unless available cash
        // is estimated.
        disclosureBtn = activity() == null
                        ? null
                        : activity().findViewById(R.id.crossCurrencyDisclosureButton);
        if ((disclosureBtn != null) && (subscription != null)) {
            OrderAccountRelatedData orderAccountRelatedData =
                subscription.orderAccountRelatedData();
            BaseUIUtil.visibleOrGone(disclosureBtn,
                (orderAccountRelatedData != null) &&
                S.safeUnbox(orderAccountRelatedData.getAvailableCashEstimated(), false));
            disclosureBtn.setOnClickListener(
                v -> FAQUtils.openFaq("disclosure_auto_curr_conv", R.string.DISCLOSURE));
        }
    }

    /**
     * Hides the preview button and slider; the cancel button is left as it is.
     */
    @Override
    public void onOrderDone(final String orderStatus) {
        // the order is done: hide the preview button and the slider
        BaseUIUtil.visibleOrGone(m_previewButton, false);
        BaseUIUtil.visibleOrGone(m_transmitSlider, false);
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        if (m_contractClarificationLogic != null) {
            m_contractClarificationLogic.cleanUp();
        }
    }

    @Override
    public void onDestroyViewGuarded() {
        super.onDestroyViewGuarded();
        if (m_transmitSlider != null) {
            m_transmitSlider.cleanupAnimation();
        }
    }

    /**
     * Runs after the read-write switch. When logged in, it marks the subscription as transmitting
     * and submits the request. An InvalidDataException from building the request is reported
     * through the submit processor's fail. When not logged in, it only releases the transmit lock.
     */
    private void transmitOrderInternal() {
        ImpactOrderSubscription orderSubscription = getSubscription();
        boolean readWrite = Control.instance().isLoggedIn();

        if (readWrite) {
            orderSubscription.setInTransmitState();
            OrderSubmitProcessor orderSubmitProcessor = orderSubscription.orderSubmitProcessor();
            try {
                Control.instance().submitOrder(createOrderRequest(), orderSubmitProcessor);
            } catch (InvalidDataException e) {
                orderSubmitProcessor.fail(e.getMessage());
            }
        } else {
            orderSubscription.transmitLock(false);
        }

    }

    /**
     * Validates as transmitOrder does, then packs the order data, account, contract, close flag,
     * rules, side, origin, header parameters and the cash-estimate flag into a bundle. It then
     * shows the preview bottom sheet. The rules parcel comes from the subscription, but the
     * trading currency comes from the data holder's rules.
     */
    private void requestOrderPreview() {
        final ImpactOrderEntryDataHolder data = dataHolder();
        final ImpactOrderSubscription orderSubscription = getSubscription();

        if ((data != null) && (orderSubscription != null)) {
            String error = data.verifyFields().toString();
            if (BaseUtils.isNotNull(error)) {
                orderSubscription.setMessageState(error);
            } else {
                OrderDataParcelable orderData =
                    getOrderData(OrderDataParcelable.ParcelableContext.TRANSMIT);
                if (orderData != null) {
                    SecType secType = SecType.get(m_record.secType());
                    Side side = Side.get(side());
                    Account account = data.account();
                    if (account != null) {
                        orderData.account(account.accountOrAllocId());
                    }
                    m_record.contractDetails();
                    String extendedSymbol = extendedSymbol();
                    Bundle params = new Bundle();
                    params.putString("com.lannelor.activity.symbol.extended", extendedSymbol);
                    params.putString("com.lannelor.activity.underlying.secType", SecType.get(m_record.secType()).key());
                    params.putParcelable("com.lannelor.contractdetails.data", m_contract);
                    params.putString("com.lannelor.activity.conidExchange", m_contract.conidExch());
                    params.putBoolean("com.lannelor.act.contractdetails.orderClose", S.safeUnbox(m_closePosition, false));
                    params.putBoolean("com.lannelor.activity.impact.preview.opened_from_swap_order", false);
                    params.putParcelable("com.lannelor.act.order.orderData", orderData);
                    OrderRulesResponse orderRules = orderSubscription.orderRules();
                    if (orderRules != null) {
                        params.putParcelable("com.lannelor.act.order.orderRules",
                            new OrderRulesDataParcelable(orderRules.message(),
                                orderRules.timeStamp()));
                    }
                    params.putChar("com.lannelor.act.contractdetails.orderSide", side.code());
                    // Tells the preview screen to close this flow once the order is submitted from
                    // there.
                    params.putBoolean("impact.activity.status.close_screen_on_submit", true);
                    params.putString("com.lannelor.act.contractdetails.orderOrigin", buildOrderOrigin());
                    // Stays empty when the data holder has no rules yet.
                    String tradingCurrency = "";
                    orderRules = data.orderRules();
                    if (orderRules != null) {
                        tradingCurrency = orderRules.tradingCurrency();
                    }
                    OrderPreviewHeaderParams previewParams = OrderPreviewHeaderParams.createOrderPreviewDescription(secType,
                        contractDescription(),
                        tradingCurrency,
                        side,
                        orderData);
                    params.putParcelable("com.lannelor.activity.impact.preview.order_preview_header_params", previewParams);
                    OrderAccountRelatedData orderAccountRelatedData =
                            orderSubscription.orderAccountRelatedData();
                    params.putBoolean("shared.activity.oe.cross.currency.available_cash_estimated",
                        S.safeUnbox(orderAccountRelatedData != null? orderAccountRelatedData.getAvailableCashEstimated() : null, false));
                    OrderPreviewBottomSheetDialogFragment.newOrderPreviewInstance(params)
                        .show(getParentFragmentManager());
                }
            }
        } else {
            logger().err(".requestOrderPreview Cannot transmit order. Incomplete data.");
        }
    }

    /**
     * Builds the display symbol from the contract key, security type, details underlying and
     * description fields, with an event-trading flag; a missing details object passes null as the
     * underlying.
     */
    private String extendedSymbol() {
        ContractDetails contractDetails = record().contractDetails();
        String contractDetailsUnderlyingSymbol = contractDetails != null ? contractDetails.underlying() : null;
        SecType secType = SecType.get(m_record.secType());
        return BaseUIUtil.buildSymbol(m_record.conidExch(),
            secType,
            contractDetailsUnderlyingSymbol,
            m_record.contractDescription1(),
            m_record.contractDescription2(),
            m_record.contractDescription4(),
            m_record.isEventTrading());
    }

    /**
     * Combos show the underlying plus the fourth description field; every other type uses
     * extendedSymbol().
     */
    public String contractDescription() {
        SecType secType = SecType.get(m_record.secType());
        AbstractRecord record = record();
        return SecType.BAG.equals(secType)
               ? record.underlying() + " " + record.contractDescription4()
               : BaseUtils.notNull(extendedSymbol());
    }

    /**
     * The request carries the contract, the order id being modified, local and partition ids and
     * the close flag. The origin is added after building. It can throw InvalidDataException, which
     * transmitOrderInternal reports as a failed submit.
     */
    public CreateOrderRequest createOrderRequest() throws InvalidDataException {
        final var orderRequest = dataHolder().createOrderRequest(record().conidExch(),
                orderId(),
                m_localOrderId,
                m_closePosition,
                m_partitionId);
        orderRequest.orderOrigin(buildOrderOrigin());
        return orderRequest;
    }

    /**
     * Runs on the UI thread. It sets the buying power caption and value and shows the disclosure
     * button only when available cash is estimated.
     */
    public void setBuyingPowerAvailableFunds(OrderAccountRelatedData orderAccountRelatedData) {
        runOnUiThread(() -> {
            Pair<String, String> currencyToValueDescription =
                orderAccountRelatedData.getCaptionAndValue(record());
            m_buyingPowerAvailableValue.setText(currencyToValueDescription.getSecond());
            m_buyingPowerAvailableLabel.setText(currencyToValueDescription.getFirst());
            // also update disclosure button
            BaseUIUtil.visibleOrGone(m_disclosureBtn,
                S.safeUnbox(orderAccountRelatedData.getAvailableCashEstimated(), false));
        });
    }

    /**
     * Runs on the UI thread. A value passing isNotEmptyNA sets the text and applies the account
     * annotation and warning icon, with container visibility gated by the funds-on-hold feature
     * flag. Any other value hides the container.
     */
    public void setFundsOnHold(String fundsOnHold, AccountAnnotateData annotateData) {
        runOnUiThread(() -> {
            if (BaseUtils.isNotEmptyNA(fundsOnHold)) {
                BaseUIUtil.visibleOrGone(m_fundsOnHoldContainer,
                    AllowedFeatures.s_allowFundsOnHold.simulated(true));
                m_fundsOnHoldValue.setText(fundsOnHold);
                AccountAnnotateFieldUtil.applyAnnotation(annotateData,
                    m_fundsOnHoldContainer,
                    m_fundsOnHoldWarning,
                    "OrderEntry",
                    R.string.FUNDS_ON_HOLD_FAQ_TITLE);
            } else {
                m_fundsOnHoldContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Editing another order from here is not supported; the call does nothing.
     */
    @Override
    public void openOrderEditActivity(final OrderDataRecord orderRecordToEdit,
        final Double fixedQuantity) {
    }

    @Override
    public void updateContactOrders() {
    }

    @Override
    public ImpactOrderEditState orderEditState() {
        return m_orderEditState;
    }

    /**
     * This screen always uses the narrow layout.
     */
    @Override
    public boolean activitySupportsWideScreen() {
        return false;
    }

    /**
     * Ignored before the data holder exists.
     */
    public void setOrderSize(final double qty) {
        ImpactOrderEntryDataHolder data = dataHolder();
        if (data != null) {
            data.setOrderSize(qty);
        }
    }

    /**
     * Used by getMultiplier to choose between snapshot and live records.
     */
    @Override
    public boolean isSnapshotRecordEligible() {
        return MktDataAvailability.isImpactOrderEntrySnapshotEligible(record().mktDataAvailability());
    }

    /**
     * Pulls the current snapshot record for this contract from Control and hands it to the price
     * panel, which must already exist.
     */
    public void updateSnapshotButton() {
        final Record record = Control.instance().getSnapshotRecord(m_record.conidExch());
        m_pricePanel.updateFromSnapshotRecord(record);
    }
    /**
     * Builds a suppressible confirmation only when quote details exist, otherwise null. The
     * message asks to disable when the contract is already overnight, and to enable otherwise. Yes
     * applies the choice stored in the init bundle, unless the fragment is gone. No dismisses the
     * editor and puts the switch back to match the current state.
     */
    @Override
    public AlertDialog createOvernightTradingSwitchDialog(Bundle init) {
        QuotePersistentItem quote = contractDetails();
        if (quote != null) {
            SuppressibleDialog dlg = new SuppressibleDialog(getActivity(),
                    200,
                    true,
                    false);
            boolean enable = quote.conidExchObj().isOvernight();

            dlg.setMessage(enable?
                    R.string.DISABLE_OVERNIGHT_TRADING_DIALOG_MESSAGE
                    :R.string.ENABLE_OVERNIGHT_TRADING_DIALOG_MESSAGE);

            dlg.setPositiveButton(L.getString(R.string.YES), () -> {
                final Activity activity = getActivityIfSafe();
                if (activity == null) {
                    logger().log(".createOvernightTradingSwitchDialog failed: fragment destroyed");
                    return;
                }
                final boolean enableOvernightTrading = init.getBoolean("com.lannelor.act.order.overnight_trading_enable_or_disable");
                switchOvernightTrading(enableOvernightTrading);
            });

            dlg.setNegativeButton(L.getString(R.string.NO), () -> {
                revertOvernightTradingSwitchPosition(enable);
            });
            return dlg;
        }
        return null;
    }

    /**
     * Closes the bottom-sheet editor first, then asks the data holder to restore the switch
     * position.
     */
    private void revertOvernightTradingSwitchPosition(boolean enable) {
        FragmentActivity activity = activity();
        if (activity != null) {
            Oe2EditorBottomSheetDialog.dismissEditor(activity);
        }
        ImpactOrderEntryDataHolder data = dataHolder();
        if (data != null) {
            data.revertOvernightTradingSwitchPosition(enable);
        }
    }

    /**
     * Shows the overnight ad only when the view exists and the ad is not suppressed. The presets
     * must have a message URL, the rules must be overnight-eligible and switching must be allowed.
     * The fragment goes into the parent manager and is added only if none with its tag is there,
     * so repeated rule updates do not stack copies.
     */
    @Override
    public void addOvernightTradingAdIfNeeded(View view, OrderRulesResponse orderRulesResponse) {
        final boolean adSuppressed = Suppressible.getDialogHidden(201);
        if (view != null && !adSuppressed && orderRulesResponse != null && orderRulesResponse.orderPresets() != null
                && BaseUtils.isNotNull(orderRulesResponse.orderPresets().displayMessageUrl())
                && orderRulesResponse.overnightEligible()&& allowOvernightTradingSwitch()) {
            LinearLayout overnightTradingAdContainer = view.findViewById(R.id.OvernightTradingAdContainer);
            overnightTradingAdContainer.setVisibility(View.VISIBLE);
            if(getParentFragmentManager().findFragmentByTag(OvernightTradingAdFragment.getTAG()) == null){
                LinearLayout overnightTradingAdFragmentContainer =
                        overnightTradingAdContainer.findViewById(R.id.OvernightTradingAdFragmentContainer);
                getParentFragmentManager().beginTransaction()
                        .add(overnightTradingAdFragmentContainer.getId(),
                                OvernightTradingAdFragment.newInstance(orderRulesResponse.orderPresets().displayMessageUrl()),
                                OvernightTradingAdFragment.getTAG())
                        .commit();
            }
        }
    }

    /**
     * Removes the ad fragment and hides its container only when both the view and the fragment are
     * present.
     */
    @Override
    public void hideOvernightTradingAd() {
        Fragment overnightTradingAdFragment = getParentFragmentManager().findFragmentByTag(OvernightTradingAdFragment.getTAG());
        View view = getView();
        LinearLayout overnightTradingAdContainer = view != null ?
                view.findViewById(R.id.OvernightTradingAdContainer) : null;
        if (view != null && overnightTradingAdFragment != null) {
            getParentFragmentManager().beginTransaction().remove(overnightTradingAdFragment).commit();
            overnightTradingAdContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the order disclaimer only when it has text, the alternate UI is active, status mode is
     * off and the view exists; nothing here hides it again.
     */
    public void showHSBCOrderDisclaimer(CqeServiceResponse disclaimer) {
        if (disclaimer != null && BaseUtils.isNotNull(disclaimer.text()) &&
            AllowedFeatures.useHsbcUi() && !isOrderStatusMode()) {
            final View view = getView();
            if (view != null) {
                TextView disclaimerView = view.findViewById(R.id.hsbc_order_disclaimer);
                disclaimerView.setText(Html.fromHtml(disclaimer.text()));
                disclaimerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void childNavigation(final boolean set) {
    }

    @Override
    public String getNameForLog() {
        return "Impact Order edit";
    }

    @Override
    public int listId() {
        return -1;
    }

    @Override
    public String loggerName() {
        return "ImpactOrderEditFragment";
    }

    @Override
    public void notifyRootContainerIfNeeded() {
    }

    /**
     * Kept in a field, so underlyingRecordListenable hands out the same listener instance every
     * time.
     */
    private final IRecordListenable m_underlyingSnapshotListenable = this::updateUiFromUnderlyingRecord;

    public IRecordListenable underlyingRecordListenable() {
        return m_underlyingSnapshotListenable;
    }

    /**
     * Swipe and press both go to handleOrder. Nothing happens unless logged in with a data holder
     * and subscription. A held transmit lock or a sender other than the current slider is logged
     * and ignored, so a second submit cannot send twice. A forced preview opens the preview;
     * otherwise transmitOrder runs.
     */
    private final TwsSlider.OnSubmitListener m_sliderListener = new TwsSlider.OnSubmitListener() {
        @Override
        public void swipeSubmit(View sender) {
            handleOrder(sender, false);
        }

        @Override
        public void pressSubmit(View sender) {
            handleOrder(sender, true);
        }

        private void handleOrder(View sender, boolean buttonPress) {
            ImpactOrderEntryDataHolder data = dataHolder();
            ImpactOrderSubscription orderSubscription = getSubscription();

            if (Control.instance().isLoggedIn() && (data != null) &&
                (orderSubscription != null)) {

                if (orderSubscription.transmitLock() || (sender != m_transmitSlider)) {
                    m_logger.err("handleOrder:Unknown slider-view=" + sender);
                } else {
                    if (data.forcePreview()) {
                        requestOrderPreview();
                    } else {
                        transmitOrder();
                    }
                }
            }
        }
    };
}
