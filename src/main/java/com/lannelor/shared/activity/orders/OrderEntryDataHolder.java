/*
 * Builds and drives the order entry form: the constructor binds one parameter item object to each
 * row of the provider's layout, and every item reports edits through m_callback (or
 * m_currentNewValueCallBack, which also passes the previous value). That callback routes each
 * change to handlers for order type, attached orders, prices, quantity and account, then collapses
 * any open preview, rechecks the provider's buttons and updates the preset label. Server data
 * enters through updateFromOrderRules and updateFromAbstractData, which stop the callback while
 * they bulk-set rows so programmatic values do not look like user edits. createOrderRequest and
 * getParcelable read the visible rows back out, attaching profit taker and stop loss children
 * built from the attached rows. A simplified view is shown only while the stored user preference
 * and m_simpleViewCompatibilityState are both true, and most visibility checks consult
 * isSimplifiedOrderEntryView.
 */
package com.lannelor.shared.activity.orders;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.lannelor.shared.R;
import com.lannelor.shared.activity.account.PendingAccountAdapter;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.msg.Suppressible;
import com.lannelor.shared.ui.component.OrderPreviewDrawable;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import orders.AttachOrderDisplayStatus;
import orders.OrderTypeToken;
import utils.ICriteria;
import utils.S;
import account.AllocationMethods;
import amc.util.TwsColor;
import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.Toast;
import com.lannelor.shared.activity.ibbot.IBBotHelper;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import contract.SecType;
import control.Control;
import control.PriceRule;
import control.Side;
import java.util.AbstractCollection;
import messages.InvalidDataException;
import orders.AbstractOrderData;
import orders.AttachStopType;
import orders.OptionAcct;
import orders.OrderParamItemDescription;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.TimeInForce;
import account.Account;
import android.view.ViewGroup;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import messages.tags.FixTags;
import account.AllocationDetailsHolder;
import android.text.Html;
import com.lannelor.activity.orders.orderconditions.OrderConditionDetails;
import com.lannelor.activity.orders.orderconditions.OrderConditionsMessage;
import com.google.gson.GsonBuilder;
import java.util.Collection;
import lang.CL;
import orders.DecisionMakersDataManager;
import orders.OrderRulesType;
import orders.TimeInForceToken;
import utils.ArrayUtils;
import android.os.Handler;
import control.AllowedFeatures;
import orders.ArOrderType;
import orders.CreateOrderRequest;
import orders.OrderPreset;
import control.Record;
import orders.OrderPresets;
import org.json.JSONObject;
import utils.ArString;
import utils.NumberUtils;
import utils.StringUtils;
import control.Price;
import orders.AlgoConfigResponse;
import orders.OrderStatus;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.component.TwsSlider;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import orders.preview.OrderPreviewMessage;
import telemetry.TelemetryUtils;
import utils.FeaturesHelper;
import account.AccountAnnotateData;
import android.widget.EditText;
import androidx.core.widget.NestedScrollView;
import java.util.Set;

/**
 * Order entry data holder. Contains controls to set up order parameters.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class OrderEntryDataHolder extends BaseOrderEntryDataHolder
    implements IOrderEntryHolder, IManualOrderTimeAvailabilityProvider {
  // Order type token used for every profit taker child order; it is also looked up in the order
  // type list to decide whether the profit taker TIF row offers outside-RTH and price management
  // options.
  public static final OrderTypeToken PROFIT_TAKER_ORDER_TYPE = OrderTypeToken.LIMIT;
  // Prefix placed in front of the error text thrown by addProfitTaker, addStopLoss and addBracket;
  // like the strings below it is resolved once, when the class is initialised.
  public static final String ATTACH_ORDER =
      L.getString(R.string.ATTACH_ORDER);
  public static final String YES = L.getString(R.string.YES);
  public static final String NO = L.getString(R.string.NO);
  // Appended to the profit taker error message when the attached TIF row has no value.
  public static final String TIME_IN_FORCE = L.getString(R.string.TIME_IN_FORCE);
  // Passed to getQuantityEstimateForDisplay as the text to use when no estimate can be shown.
  public static final String N_A = L.getString(R.string.N_A);

  // Host of the form: every view lookup, the activity, the current order rules, the record and the
  // button and dialog callbacks go through it.
  public final IOrderEditProvider m_provider;
  // Created lazily by showAccountDataIfNeeded when the config enables account data and set back to
  // null when it is disabled, so every user of it checks for null first.
  public AccountDataSection m_accountDataSection;
  // Last text given to updateClarification; while it is non-null the additional info area is shown
  // even outside the simplified view.
  public String m_clarification;
  public final OrderParamDecisionMakers m_decisionMaker;
  // Rows filled by postInit in display order; updateMainFromAbstractData refreshes only these, so
  // the attached order price, type and TIF rows added afterwards are left untouched by it.
  public final ArrayList m_mainRows;
  // Fractions advertisement snackbar; once set, updateFractionsAd does not build another one.
  public Snackbar m_snackbar;
  // Used both to build the scroll controller and to post the delayed scrollDown after the preview
  // expands.
  public final View m_placeHolder;
  // App bar that scrollDown collapses before scrolling to the bottom.
  public AppBarLayout m_pricePanelHolder;
  // Brings a given container on screen; the scroller runnables below delegate to it.
  public final ScrollController m_scrollCtrl;

    // containers whose order is rearranged for crypto contracts
  public View m_limitPriceContainer;
  // Estimated quantity row; it is inflated with no parent, so it only appears once
  // adjustLayoutForCrypto inserts it next to the limit price row. Like the other two containers it
  // is assigned only for crypto contracts.
  public View m_estimatedQuantityContainer;
  public View m_quantityContainer;
  // Parent for the fractions snackbar; updateFractionsAd also hooks a one-shot hierarchy listener
  // on it.
  public final CoordinatorLayout m_snackbarParent;

  // Theme colours resolved once in the constructor: the primary and background pairs colour the
  // slider, the 5 variants colour the preview header.
  public int m_buyBluePrimary;
  public int m_buyBlueBackground;
  public int m_sellRedPrimary;
  public int m_sellRedBackground;
  public int m_buyBlue5;
  public int m_sellRed5;

  // Quantity row; in cash quantity mode its value is an amount, which getOrderSizeInShares divides
  // by the estimated price.
  public final OrderParamItemQty m_quantity;
  // Estimated quantity row that exists only for crypto contracts and is null otherwise; it reports
  // through m_qtyEstimateCallback rather than m_callback.
  public final OrderParamItemEstimateQty m_estimatedQuantity;
    // row objects that used in the code
  public final OrderParamItemLabel m_statusBar;
  // Action label, hidden by postInit and shown only in edit mode.
  public final OrderParamItemLabel m_action;
  // Account row; account(), onAccountChanged and request building read the selection from it.
  public final OrderParamItemAccount m_account;
  // Option account dropdown whose values are Characters from OptionAcct.ALL.
  public final OrderParamItemDropDown m_optAccount;
  // Main time in force row; it reports through the previous-value callback so onTifChanged can see
  // both values.
  public final MainOrderTif m_tif;
  public final TifDurationField m_tifDuration;
  // Overnight trading switch; a user change may first go through a confirmation dialog in
  // m_callback.
  public final OvernightTradingSwitch m_overnightTradingSwitch;
  // TIF row of the profit taker child, filtered by m_tifForWorkingOrders like the stop loss one.
  public final TifDropDown m_tifProfitTakerOrder;
  public final TifDropDown m_tifStopLossOrder;

  // Full order type dropdown; getOrderType reads it unless the simplified view is showing.
  public final OrderTypeDropDown m_orderType;
  // Reduced order type row used in the simplified view; syncSimplifiedOrderEntryMode copies the
  // value between it and m_orderType when the view switches.
  public final SimplifiedOrderType m_simplifiedOrderType;
    /** Order subtype label, shown for information only. */
  public final OrderParamItemLabel m_orderSubtype;
  // Limit price row; for MIDPRICE orders the price cap row supplies the limit instead.
  public final OrderParamItemLimitPrice m_limitPrice;
  // Price cap, sent as the limit price of MIDPRICE orders unless it holds the none value.
  public final OrderParamItemPriceCap m_priceCap;

  // Trailing amount; its validity decoration is tied to the trailing unit row.
  public final OrderParamItemTrailingAmount m_trailing;
  public final OrderParamItemTrailingAmountUnit m_trailAmountUnit;
  // Stop price; also the dominant price of STOP, STOP_LIMIT, TRAILING_STOP, TRAILING_STOP_LIMIT
  // and RELATIVE orders.
  public final OrderParamItemPrice m_stopPrice;
  // Trigger price, sent as the stop price of MIT and LIT orders.
  public final OrderParamItemPrice m_triggerPrice;
  // Relative order offset, sent only while visible.
  public final OrderParamItemPrice m_relOffset;
  // Relative order percentage, entered as a percent and sent as a fraction capped at 1.
  public final OrderParamItemPercent m_relPct;

  // Display size, clamped to the order size in shares by onQuantityChanged and adjustDisplaySize.
  public final OrderParamItemDisplaySize m_displaySize;

    /** container that hosts profit taker and stop loss fields */
  public final View m_attachOrdersContainer;
    // attach order controls
  public final TextView m_attachOrdersHeader;
    /** Ask iBot button, hidden when Ask iBot is not allowed */
  public final View m_askIBotButton;
    /** attached orders button that gives you possibility to attach profit taker only, stop loss only, or both */
  public final AttachOrdersButtonController m_attachOrdersButtonCtrl;
    /** Ask iBot button controller */
  public final AttachOrdersButtonController m_askIBotButtonCtrl;
    /** iBot row controller */
  public final IBotRowController m_iBotRowCtrl;
  // Profit taker switch; its value is an AttachOrderDisplayStatus and getAttachOrderType combines
  // it with the stop loss switch.
  public final AttachOrderSwitchController m_profitTakerSwitchCtrl;
  // Stop loss switch, paired with the profit taker switch in getAttachOrderType.
  public final AttachOrderSwitchController m_stopLossSwitchCtrl;
  // Description shown with the attached order controls; it is told about cash mode and the
  // simplified view.
  public final DescriptionController m_attachOrderDescriptionCtrl;
  // Profit taker limit price, visible only for profit taker or bracket attachments outside cash
  // mode and the simplified view.
  public final OrderParamItemPrice m_profitTakerLmtPrice;
  // Stop loss stop price, visible only for stop loss or bracket attachments outside cash mode and
  // the simplified view.
  public final OrderParamItemPrice m_stopLossStpPrice;
  // Stop loss order type dropdown (AttachStopType values); choosing STOP_LIMIT reveals
  // m_stopLossLmtPrice.
  public final OrderParamItemDropDown m_stopLossType;
  // Stop loss limit price, shown only when the stop loss type is STOP_LIMIT.
  public final OrderParamItemPrice m_stopLossLmtPrice;
  // Limit price offset of trailing stop limit orders; onLimitPriceChanged and
  // onLimitPriceOffsetChanged keep it and the limit price in step.
  public final OrderParamItemLmtPriceOffset m_limitPriceOffset;
    /** Preview header, null when margin check is not allowed */
  public final OrderPreviewExpandHeader m_previewOrderHeader;
  // Allocation method; allocationMethod() returns it only while a group allocation account is
  // selected.
  public final AllocationMethodsDropDown m_allocationMethods;
  // Allocation percentage change, added to the request only when the allocation method is
  // PctChange.
  public final OrderParamItemPctChange m_allocationPctChange;
  // Controls the preset applied label and error views; see PresetApplied below.
  public PresetApplied m_presetApplied;
  // Supplies the algo parameter rows and the strategy parameter string for algo orders.
  public final AlgoAttributes m_algoAttributes;
  // Notified whenever the account changes; after it adjusts its views the provider's buttons are
  // rechecked.
  public final PendingAccountAdapter m_pendingAccountAdapter;
  // Manual order time row; read-only until the user changes something, after which m_callback
  // switches it to read-write.
  public final OrderParamItemOrderTime m_manualOrderTime;
  // Drawable of the preview button; setPreviewButtonUI sets its expanded state.
  public OrderPreviewDrawable m_previewDrawable;
  public final View m_additionalInfoViewOtherParametersContainer;
  public final TextView m_showMoreButton;
  public final TextView m_additionalInfoViewOtherParamsText;
  public final OrderEntryIntroWrapper m_orderEntryIntroWrapper;

  // Algo parameter rows currently added to this holder; updateAlgoParamsIfNeeded removes them
  // before adding the new set, so rows of an earlier strategy never stay behind.
  public final List m_ibAlgoParams = new ArrayList<>();
  // Maps an order type token to the price row that setDominantPrice writes, filled by postInit;
  // for example STOP_LIMIT maps to the stop price and MIDPRICE to the price cap, and types without
  // an entry are ignored.
  public final Map m_dominantPriceMap = new HashMap<>();
  // Posted with a 200 ms delay by tryToScrollToAttachSection so the attached rows are laid out
  // before scrolling.
  public final Runnable m_attachScrollerTask =
      new Runnable() {
        @Override
        public void run() {
          if (m_attachOrdersContainer != null) {
            m_scrollCtrl.requestChildOnScreen(m_attachOrdersContainer);
          }
        }
      };

  // Posted with a 200 ms delay by tryToScrollToIBotSection.
  public final Runnable m_askBotScrollerTask =
      new Runnable() {
        @Override
        public void run() {
          if (m_askIBotButton != null) {
            m_scrollCtrl.requestChildOnScreen(m_askIBotButton);
          }
        }
      };

  // Posted by tryToScrollToOneCancelsAnotherSection after it leaves the simplified view.
  public final Runnable m_ocaScrollerTask =
      new Runnable() {
        @Override
        public void run() {
          if (m_ocaContainer != null) {
            m_scrollCtrl.requestChildOnScreen(m_ocaContainer);
          }
        }
      };

  // Posted by tryToScrollToOrderConditionsSection after it leaves the simplified view.
  public final Runnable m_orderConditionsScrollerTask =
      new Runnable() {
        @Override
        public void run() {
          if (m_ordersConditionsContainer != null) {
            m_scrollCtrl.requestChildOnScreen(m_ordersConditionsContainer);
          }
        }
      };

  // Reacts to every order parameter change: visibility, scrolling, dependent fields and buttons
  public final AOrderParamItem.ManagedOrderChangeCallback m_callback =
      new AOrderParamItem.ManagedOrderChangeCallback() {
        @Override
        public void onValueChanged(Object item, Object value) {
          // Listening is stopped around bulk updates (order rules, order data, order type lists,
          // scrollDown) so programmatic values do not run these handlers.
          if (!isListening()) {
            S.log("OrderEntryDataHolder.ManagedOrderChangeCallback ignored " + item + "|value" + value, true);
            return;
          }
          // Any of these items changes which attached order rows exist, so visibility, scrolling
          // and the header are updated for them below.
          boolean attachOrdersChanged =
              item == m_profitTakerSwitchCtrl
                  || item == m_stopLossSwitchCtrl
                  || item == m_attachOrdersButtonCtrl
                  || item == m_stopLossType;
          boolean algoChanged = item == m_askIBotButtonCtrl;
          // Either order type row counts, since the simplified view edits m_simplifiedOrderType
          // instead of m_orderType.
          boolean orderTypeChanged = (item != null && item == m_orderType)
                  || item == m_simplifiedOrderType;
          // Clicking the attach orders button marks both switch statuses as DISPLAYED_CONTROLS
          // before the visibility check runs.
          if (item == m_attachOrdersButtonCtrl) {
            AttachOrderDisplayStatus status = m_profitTakerSwitchCtrl.getValue();
            if (status != null) {
              status.status(AttachOrderDisplayStatus.Status.DISPLAYED_CONTROLS);
            }
            status = m_stopLossSwitchCtrl.getValue();
            if (status != null) {
              status.status(AttachOrderDisplayStatus.Status.DISPLAYED_CONTROLS);
            }
          }
          // Visibility is updated before onOrderTypeChanged because the handlers that follow, and
          // the request builders, depend on which rows are visible.
          if (orderTypeChanged || attachOrdersChanged) {
            checkVisibility();
          }
          if (orderTypeChanged) {
            onOrderTypeChanged();
          }
          // The first event from an item flags it as changed by the user and invalidates it so its
          // decoration is redrawn; later events leave the flag alone.
          if (item instanceof AOrderParamItem) {
            AOrderParamItem orderItem = (AOrderParamItem) item;
            if (!orderItem.changedByUser()) {
              orderItem.changedByUser(true);
              orderItem.invalidate();
            }
          }
          // The switch value is unboxed as a Boolean; the handlers only act when the switch is
          // turned on.
          if (item == m_profitTakerSwitchCtrl) {
            onProfitTakerSwitchChanged((Boolean) value);
          } else if (item == m_stopLossSwitchCtrl) {
            onStopLossSwitchChanged((Boolean) value);
          }
          if (attachOrdersChanged) {
            tryToScrollToAttachSection();
            checkAttachOrderHeaderVisibility();
          }
          // The ask button toggles the iBot row: a visible row is hidden and a hidden one shown.
          if (algoChanged) {
            tryToScrollToIBotSection();
            boolean show = !m_iBotRowCtrl.isVisible();
            m_iBotRowCtrl.setContainerVisible(show);
          }
          // Price, quantity, account, allocation and stop type changes each go to their own
          // handler; at most one branch runs per event.
          if (item == m_limitPrice) {
            onLimitPriceChanged((Double) value);
          } else if (item == m_priceCap) {
            // price cap changes need no dedicated handling
          } else if (item == m_limitPriceOffset) {
            onLimitPriceOffsetChanged((Double) value);
          } else if (item == m_stopPrice) {
            onStopPriceChanged();
          } else if (item == m_quantity) {
            onQuantityChanged(true);
          } else if (item == m_account) {
            onAccountChanged();
          } else if (item == m_allocationMethods) {
            m_allocationPctChange.checkVisibility();
          } else if (item == m_stopLossType) {
            onStopLossTypeChanged();
          }
          else if(item == m_overnightTradingSwitch){
            // For a change made by the user, dialog 200 asks for confirmation unless it is
            // suppressed; the new switch state travels in the bundle. Otherwise the provider
            // switches overnight trading directly.
            if(isChangedByUser() && !Suppressible.getDialogHidden(200)){
              Bundle data = new Bundle();
              data.putBoolean("com.lannelor.act.order.overnight_trading_enable_or_disable", (Boolean) value);
              provider().getActivity().showDialog(200, data);
            } else m_provider.switchOvernightTrading((Boolean) value);
          }
          // Any change makes a shown preview stale, so it is collapsed and the buttons are
          // rechecked.
          collapsePreview();
          m_provider.checkButtons();
          // After a user change the manual order time becomes editable.
          if (isChangedByUser()) {
            m_manualOrderTime.setReadWriteMode();
          }
          // Lets the preset label hide itself on the first user change.
          m_presetApplied.onValueChanged(isChangedByUser());
        }
      };

  // Filter applied to both attached order TIF rows.
  public final ICriteria m_tifForWorkingOrders =
      new OrderEntryTifBaseFilter(OrderEntryDataHolder.this);

  public final AOrderParamItem.ManagedOrderChangeCallback m_qtyEstimateCallback =
      new AOrderParamItem.ManagedOrderChangeCallback() {
        @Override
        public void onValueChanged(Object item, Object value) {
          // Runs only for the crypto estimated quantity row; marking it as the last modified
          // control makes later syncs derive the quantity from the estimate rather than the other
          // way round.
          if (isListening() && m_estimatedQuantity != null) {
            setLastModifiedQuantityControl(m_estimatedQuantity.getControlType());
            // The quantity is recomputed from the estimate on the UI thread.
            BaseTwsPlatform.invokeInUIThread(
                () -> {
                  m_quantity.onEstimateQuantityChanged(m_estimatedQuantity.getValue());
                });

            if (previewOderExpanded()) {
              collapsePreview();
            }
            m_provider.checkButtons();
          }
        }
      };

  // Used by the TIF and trailing rows so their handlers see the previous value as well.
  public final AOrderParamItem.OrderChangeWithPrevValueCallback m_currentNewValueCallBack =
      new AOrderParamItem.OrderChangeWithPrevValueCallback() {
        @Override
        public void onValueChanged(Object item, Object value) {
          // The two-argument form passes no previous value.
          this.onValueChanged(item, value, null);
        }

        @Override
        public void onValueChanged(Object item, Object value, Object prevValue) {
          // General handling runs first, then orderChangeWithPrevValue for TIF and
          // trailing-specific logic; the arguments are passed on in the order (item, value,
          // previous value).
          OrderEntryDataHolder.this.m_callback.onValueChanged(item, value);
          orderChangeWithPrevValue(item, value, prevValue);
        }
      };

  // Second condition for the simplified view besides the stored preference;
  // applyExitStrategyPrices clears it, and switching or turning the preference off sets it back to
  // true.
  public final AtomicBoolean m_simpleViewCompatibilityState = new AtomicBoolean(true);

	/**
	 * Describes the current state of the simplified order entry view.
	 * @see {@link OrderEntryDataHolder#switchSimplifiedOrderEntryMode(SimplifiedModeState)}
	 * @see {@link OrderEntryDataHolder#showOrHideAdditionalInfoViewOtherParameters(SimplifiedModeState)}
	 */
	public enum SimplifiedModeState{
		/**
		 * The simplified order entry state is initializing or initialized
		 */
		INIT_STAGE,
		/**
		 * The simplified mode has been switched from outside of the order entry view
		 */
		SWITCH_OUTSIDE,
		/**
		 * The simplified mode has been switched from within the order entry view
		 */
		SWITCH_INTERNAL,
		/**
		 * Simplified mode state has been changed
		 */
		UPDATE;

		/**
		 * Used to check that the simplified mode has been switched
		 * @return {@code true} if state is {@link SimplifiedModeState#SWITCH_OUTSIDE} or {@link SimplifiedModeState#SWITCH_INTERNAL}
		 */
		public boolean isSwitch() {
			return this == SWITCH_OUTSIDE || this == SWITCH_INTERNAL;
		}
	}

    /**
     * Constructor
     *
     * @param provider holder provider
     */
    public OrderEntryDataHolder(final IOrderEditProvider provider)
    {
        // The base constructor runs first, so secType() and the provider are available to the
        // crypto setup below.
        super(provider);
        m_provider = provider;

        // For crypto the limit and quantity rows are found, the estimated row is inflated and both
        // separators are shown before the rows are reordered. At this point no order type row
        // exists yet, so getOrderType yields null and the quantity row is placed before the
        // estimate row.
        if (SecType.isCrypto(secType())) {
            m_limitPriceContainer = provider.findViewById(R.id.LinearLayoutLimitHolder);
            m_estimatedQuantityContainer = LayoutInflater.from(provider.getActivity()).inflate(R.layout.order_entry_quantity_row, null);
            m_quantityContainer = provider.findViewById(R.id.LinearLayoutQTYHolder);
            m_quantityContainer.findViewById(R.id.qty_holder_separator ).setVisibility(View.VISIBLE);
            m_estimatedQuantityContainer.findViewById(R.id.qty_holder_separator ).setVisibility(View.VISIBLE);
            adjustLayoutForCrypto();
        }

        // Filled later by postInit, once every row exists.
        m_mainRows = new ArrayList<>();
        m_placeHolder = provider.findViewById(R.id.placeholder);

        m_pricePanelHolder = (AppBarLayout) provider.findViewById(R.id.appBarLayout);
        // The scroll controller is given the app bar and the placeholder view.
        m_scrollCtrl = new ScrollController(m_pricePanelHolder, m_placeHolder);
        m_snackbarParent = (CoordinatorLayout) provider.findViewById(R.id.snackbar_parent);

        // Buy and sell colours come from the activity theme and are reused by the slider and
        // preview header getters.
        Activity activity = provider.getActivity();
        m_buyBluePrimary = BaseUIUtil.getColorFromTheme(activity, R.attr.buy_blue_100);
        m_buyBlueBackground = BaseUIUtil.getColorFromTheme(activity, R.attr.buy_blue_background);
        m_sellRedPrimary = BaseUIUtil.getColorFromTheme(activity, R.attr.common_red_100);
        m_sellRedBackground = BaseUIUtil.getColorFromTheme(activity, R.attr.common_red_background);
        m_buyBlue5 = BaseUIUtil.getColorFromTheme(activity, R.attr.buy_blue_5);
        m_sellRed5 = BaseUIUtil.getColorFromTheme(activity, R.attr.common_red_5);

        // Status label that shows the fill figures of the current order data.
        m_statusBar = new OrderParamItemLabel(provider.getActivity(), provider.findViewById(R.id.LinearLayoutStatusHolder),
                R.id.TextViewStatusValue) {
            @Override
            public void update(Object value)
            {
                AbstractOrderData order = (AbstractOrderData) value;
                // Fill text rule: sizeFills is shown unless the cumulative fill is numeric zero;
                // without sizeFills a non-zero number or any non-numeric cumulative fill is shown.
                // For example sizeFills present with cumFills 0 gives an empty label, and no
                // sizeFills with cumFills 3 gives "3".
                Object sizeFills = order.getStatusSizeFills();
                Object cumFills = order.getStatusCumFill();
                String sourceStr = "";
                if (sizeFills != null)
                {
                    if (cumFills instanceof Number && ((Number) cumFills).intValue() == 0)
                    {
                        // do nothing
                    }
                    else
                    {
                        sourceStr = sizeFills.toString();
                    }
                }
                else if (cumFills instanceof Number)
                {
                    if (((Number) cumFills).intValue() == 0)
                    {
                        // do nothing
                    }
                    else
                    {
                        sourceStr = cumFills.toString();
                    }
                }
                else if (cumFills != null)
                {
                    sourceStr = cumFills.toString();
                }
                label().setText(sourceStr);
                if (order.getStatusFGColor() != null)
                {
                    // Colours come as strings and are parsed; the background is forced to full
                    // opacity (alpha 255).
                    label().setTextColor(TwsColor.parseColor(order.getStatusFGColor().toString()));
                }
                if (order.getStatusBGColor() != null)
                {
                    label().setBackgroundColor(TwsColor.getARGBColor(255, TwsColor.parseColor(order.getStatusBGColor().toString())));
                }
            }
        };

        m_account = new OrderParamItemAccount(this, provider, m_callback);

        m_action = new OrderParamItemLabel(provider.getActivity(), provider.findViewById(R.id.LinearLayoutActionHolder),
                R.id.TextViewActionValue) {
            @Override
            public void update(Object value)
            {
                // A Character action is turned straight into a side name; any other value is
                // looked up and, when it maps to NO_SIDE, its own text is shown instead.
                Object action = ((AbstractOrderData) value).getAction();
                if (action instanceof Character)
                {
                    Character side = (Character) action;
                    label().setText(Side.get(side.charValue()).name());
                }
                else if (action != null)
                {
                    Side side = Side.get(BaseUtils.notNull(action));
                    side = (side != Side.NO_SIDE) ?  side :  null;
                    label().setText(side != null ? side.name() : action.toString());
                }
            }
        };

        // Decision maker row; its editor opens the decision maker page of the trading settings.
        m_decisionMaker = new OrderParamDecisionMakers(provider, provider.findViewById(R.id.LinearLayoutDecisionMakersHolder), m_callback)
        {
            @Override
            public void openDecisionMakerEditor()
            {
                // delegate to parent
                OrderEntryDataHolder.this.provider().openTradingSettingsOnDecisionMakerPage();
            }
        };

        // Quantity row with drop-down, inline editor, plus/minus buttons and estimate view, all
        // reporting through m_callback.
        m_quantity = new OrderParamItemQty(this, provider.getActivity(), null, provider.findViewById(R.id.LinearLayoutQTYHolder),
                R.id.TextViewQTYValue, R.id.QtyDropDown, R.id.QtyEditor,R.id.QtyMinus, R.id.QtyPlus, R.id.estimateQty, m_callback);
        m_quantity.extraVerticalGapIfSimplified(true);

        // Only crypto contracts get the estimated quantity row; it shares the layout ids of the
        // quantity row inside its own inflated container.
        if (isCrypto()) {
            m_estimatedQuantity = new OrderParamItemEstimateQty(this, provider.getActivity(), null, m_estimatedQuantityContainer
                    , R.id.TextViewQTYValue, R.id.QtyDropDown, R.id.QtyEditor,R.id.QtyMinus,
                    R.id.QtyPlus, R.id.estimateQty, m_qtyEstimateCallback);
            m_estimatedQuantity.extraVerticalGapIfSimplified(true);
        } else {
            m_estimatedQuantity = null;
        }
        // Main TIF row, wired to the previous-value callback.
        m_tif = new MainOrderTif(this, provider, new ArrayList<>(), provider.findViewById(R.id.order_entry_tif_holder), m_currentNewValueCallBack);
        m_tifDuration = new TifDurationField(provider.getActivity(), this, provider.findViewById(R.id.LinearLayoutTifDurationHolder));
        // Overnight switch whose value comes from the record's contract and exchange data.
        m_overnightTradingSwitch = new OvernightTradingSwitch(provider, provider.findViewById(R.id.order_entry_overnight_trading_switch), m_callback) {

            @Override
            public void update(Object value) {
                guardedUpdate(provider.getRecord().conidExchObj().isOvernight());
            }

            // Shown only for orders not in edit mode, when overnight trading is allowed and the
            // last order rules are overnight eligible; with no order rules it stays hidden.
            @Override
            public void checkVisibility() {
                boolean visible = false;
                if (!inEditMode() && OrderEntryDataHolder.this.allowOvernightTradingSwitch()) {
                    OrderRulesResponse rules = OrderEntryDataHolder.this.lastOrderRules();
                    visible = rules != null ? rules.overnightEligible() : visible;
                }
                setContainerVisible(visible);
            }
        };
        // Profit taker TIF row whose outside-RTH and price algo options are judged against the
        // LIMIT order type looked up in the order type list.
        m_tifProfitTakerOrder = new TifDropDown(provider, new ArrayList(), provider.findViewById(R.id.order_entry_tif_profit_taker_holder),
                m_currentNewValueCallBack, "OE Profit Taker")
        {
            @Override
            public OrderParamItemDescription getFieldDescription() {
                return PROFIT_TAKER_TIF;
            }

            @Override
            public boolean checkTransmitted() {
                return OrderEntryDataHolder.this.isTransmitted();
            }

            // The profit taker TIF row always reports itself as not changed.
            @Override
            public boolean changed() {
                return false;
            }

            // After the base check, the row is shown only when the attachment is profit taker or
            // bracket.
            @Override
            public void checkVisibility() {
                super.checkVisibility();
                AttachOrderType type = OrderEntryDataHolder.getAttachOrderType(OrderEntryDataHolder.this.m_profitTakerSwitchCtrl,
                        OrderEntryDataHolder.this.m_stopLossSwitchCtrl);
                setContainerVisible(type == AttachOrderType.PROFIT_TAKER || type == AttachOrderType.BRACKET);
            }

            @Override
            public Object getTif(AbstractOrderData order) {
                return order.getTIFProfitTaker();
            }

            @Override
            public boolean getORTHVisibility() {
                return OrderEntryDataHolder.this.isShowORTHProfitTaker(OrderEntryDataHolder.this.getOrderTypeByToken(PROFIT_TAKER_ORDER_TYPE),
                        OrderEntryDataHolder.this.m_tifProfitTakerOrder.getValue());
            }

            @Override
            public Object getOutsideRTHFromData(AbstractOrderData order) {
                return order.getOutsideRTHProfitTaker();
            }

            @Override
            public boolean getUseAlgoVisibility() {
                return OrderEntryDataHolder.this.isShowUseAlgo(OrderEntryDataHolder.this.getOrderTypeByToken(PROFIT_TAKER_ORDER_TYPE),
                        OrderEntryDataHolder.this.m_tifProfitTakerOrder.getValue());
            }

            @Override
            public boolean isUsePriceManagementAlgoLabel() {
                return isLabel();
            }

            @Override
            public Object getUsePriceManagementAlgoFromData(AbstractOrderData order) {
                return order.getUsePriceManagementAlgoProfitTaker();
            }
        };
        m_tifProfitTakerOrder.filter(m_tifForWorkingOrders);
        // Stop loss TIF row; its option visibility is judged against the order type of the chosen
        // stop loss type.
        m_tifStopLossOrder = new TifDropDown(provider, new ArrayList(), provider.findViewById(R.id.order_entry_tif_stop_loss_holder),
                m_currentNewValueCallBack, "OE Stop Loss")
        {
            @Override
            public OrderParamItemDescription getFieldDescription() {
                return STOP_LOSS_TIF;
            }

            @Override
            public boolean checkTransmitted() {
                return OrderEntryDataHolder.this.isTransmitted();
            }

            // Never counts as changed by the user.
            @Override
            public boolean changedByUser() {
                return false;
            }

            // Shown only when the attachment is stop loss or bracket.
            @Override
            public void checkVisibility() {
                super.checkVisibility();
                AttachOrderType type = OrderEntryDataHolder.getAttachOrderType(OrderEntryDataHolder.this.m_profitTakerSwitchCtrl,
                        OrderEntryDataHolder.this.m_stopLossSwitchCtrl);
                setContainerVisible(type == AttachOrderType.STOP_LOSS || type == AttachOrderType.BRACKET);
            }

            @Override
            public Object getTif(AbstractOrderData order) {
                return order.getTIFStopLoss();
            }

            @Override
            public boolean getORTHVisibility() {
                return OrderEntryDataHolder.this.isShowORTHStopLoss((AttachStopType) OrderEntryDataHolder.this.m_stopLossType.getValue(),
                        OrderEntryDataHolder.this.m_tifStopLossOrder.getValue());
            }

            @Override
            public Object getOutsideRTHFromData(AbstractOrderData order) {
                return order.getOutsideRTHStopLoss();
            }

            // Without a chosen stop loss type the price algo option is hidden.
            @Override
            public boolean getUseAlgoVisibility() {
                AttachStopType stopType = (AttachStopType) OrderEntryDataHolder.this.m_stopLossType.getValue();
                return (stopType != null) && OrderEntryDataHolder.this.isShowUseAlgo(OrderEntryDataHolder.this.getOrderTypeByToken(stopType.orderTypeToken()),
                        OrderEntryDataHolder.this.m_tifStopLossOrder.getValue());
            }

            @Override
            public boolean isUsePriceManagementAlgoLabel() {
                return isLabel();
            }

            @Override
            public Object getUsePriceManagementAlgoFromData(AbstractOrderData order) {
                return order.getUsePriceManagementAlgoStopLoss();
            }
        };
        m_tifStopLossOrder.filter(m_tifForWorkingOrders);
        // Full order type dropdown with hooks for the iBot section, presets and the mid price
        // help.
        m_orderType = new OrderTypeDropDown(provider, new ArrayList(), provider.findViewById(R.id.LinearLayoutOTypeHolder), m_callback)
        {
            @Override
            public OrderParamItemDescription getFieldDescription() {
                return FIELD_ORDER_TYPE;
            }

            @Override
            public Object getOrderTypeFromAbstractData(AbstractOrderData order) {
                return order.getOrderType();
            }

            @Override
            public boolean showIBotRow() {
                return OrderEntryDataHolder.this.isAskIBotAllowed();
            }

            // Hidden for exercise or lapse orders and in the simplified view; each check also
            // resyncs the service controls with the current rules and refreshes the mid price
            // learn more, row label and logo.
            @Override
            public void checkVisibility() {
                setContainerVisible(!OrderEntryDataHolder.this.isExerciseOrLapse() && !OrderEntryDataHolder.this.isSimplifiedOrderEntryView());

                syncFakeServiceControls(OrderEntryDataHolder.this.provider().orderRules(), OrderEntryDataHolder.this.orderTypeDropDownMode(),
                        OrderEntryDataHolder.this.isTransmitted());
                boolean isMidPrice = isMidPrice();
                updateLearnMoreVisibility(isMidPrice);
                updateRowLabelForMidPrice(isMidPrice);
                updateCompanyLogoVisibility(isMidPrice);

            }

            // Opens iBot with the current order; a validation failure while building the data
            // (such as a missing TIF) is shown as a toast instead.
            @Override
            public void openIBotActivity() {
                try {
                    IBBotHelper.openIBotActivity(OrderEntryDataHolder.this.provider().getActivity(),
                            "OrderType", OrderEntryDataHolder.this.provider().getRecord(), OrderEntryDataHolder.this.createDataForIbot());
                } catch (InvalidDataException e) {
                    Toast.makeText(OrderEntryDataHolder.this.provider().getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void changeOrderTypeDropDownMode(OrderTypeDropDownMode mode) {
                OrderEntryDataHolder.this.orderTypeDropDownMode(mode);
            }

            @Override
            public void openPresetEditor() {
                OrderEntryDataHolder.this.m_provider.openTradingSettingsActivity(true);
            }

            // The dialog opens only the first time MIDPRICE is picked, because
            // markMidPriceIntroShownIfNeeded stores a flag and returns true just once.
            @Override
            public void openLearnMoreDialogIfNeeded(OrderType ot) {
                if (ot != null && OrderEntryDataHolder.markMidPriceIntroShownIfNeeded(ot.token())) {
                    openLearnMoreDialog(ot);
                }
            }

            // Only MIDPRICE has extra help; any other type reaching here is logged as an error.
            @Override
            public void openLearnMoreDialog(OrderType ot) {
                super.openLearnMoreDialog(ot);
                if (ot != null && BaseUtils.equals(ot.token(), OrderTypeToken.MIDPRICE)) {
                    provider.invokeMidPriceHelpDialog();
                } else {
                    S.err("Learn more button is displayed for null or non-midprice order type!");
                }
            }

            @Override
            public String toString() {
                return "OrderEntryOrderType[OrderTypeDropDown]";
            }
        };
        // Simplified view order type row.
        m_simplifiedOrderType = new SimplifiedOrderType(this, provider.findViewById(R.id.SimplifiedOrderTypeHolder), provider.getActivity(), m_callback);
        m_simplifiedOrderType.extraVerticalGapIfSimplified(true);

        // Read-only order subtype label, shown only when it has text.
        m_orderSubtype = new OrderParamItemLabel(provider.getActivity(), provider.findViewById(R.id.order_subtype_holder),
                R.id.order_subtype_row_value)
        {
            @Override
            public void update(Object value)
            {
                String orderSubtype = ((AbstractOrderData) value).getOrderSubtype();
                label().setText(orderSubtype == null ? "" : orderSubtype.toString());
            }

            @Override
            public void checkVisibility() {
                setContainerVisible(BaseUtils.isNotNull(label().getText()));
            }
        };

        m_limitPrice = new OrderParamItemLimitPrice(provider, m_callback, this);
        m_limitPrice.extraVerticalGapIfSimplified(true);
        // Price cap row; for a transmitted order that allows a none item, a null value is stored
        // as PriceRule.NONE_VALUE, and any other value is passed on unchanged.
        m_priceCap = new OrderParamItemPriceCap(provider, m_callback, this)
        {
            @Override
            public void setPriceValue(Object value) {
                Object correctedValue = value == null && isNoneItemAllowed() && OrderEntryDataHolder.this.isTransmitted() ?
                        PriceRule.NONE_VALUE : value;
                super.setPriceValue(correctedValue);
            }
        };
        // Trailing amount row whose label is flagged invalid when either the amount or the
        // trailing unit is invalid, so the pair is decorated together.
        m_trailing = new OrderParamItemTrailingAmount(provider, m_currentNewValueCallBack, this)
        {
            @Override
            public void applyRowLabelInvalidDecoration()
            {
                boolean invalid = false;
                if (!isValidValue(getValue()))
                {
                    invalid = true;
                }
                else if (!OrderEntryDataHolder.this.m_trailAmountUnit.isValidValue(OrderEntryDataHolder.this.m_trailAmountUnit.getValue()))
                {
                    invalid = true;
                }
                applyRowLabelInvalidDecoration(!invalid);
            }
        };
        // Trailing unit row, decorated by the same rule as the amount from its own side.
        m_trailAmountUnit = new OrderParamItemTrailingAmountUnit(provider, m_currentNewValueCallBack, this) {
            @Override
            public OrderParamItemDescription getFieldDescription() {
                return FIELD_TRAILING_UNIT;
            }

            @Override
            public void applyRowLabelInvalidDecoration()
            {
                boolean invalid = false;
                if (!isValidValue(getValue()))
                {
                    invalid = true;
                }
                else if (!OrderEntryDataHolder.this.m_trailing.isValidValue(OrderEntryDataHolder.this.m_trailing.getValue()))
                {
                    invalid = true;
                }
                applyRowLabelInvalidDecoration(!invalid);
            }
        };
        m_stopPrice = new OrderParamItemStopPrice(provider, m_callback, this);
        // Trigger price row that takes its transmitted state from this holder.
        m_triggerPrice = new OrderParamItemTriggerPrice(provider, m_callback, this) {
            @Override
            public boolean checkTransmitted() {
                return OrderEntryDataHolder.this.isTransmitted();
            }
        };
        m_relOffset = new OrderParamItemRellOffset(provider, m_callback, this);
        m_relPct = new OrderParamItemPercent(provider, m_callback, this);
        // Display size row, reporting through m_callback.
        m_displaySize = new OrderParamItemDisplaySize(this, provider.getActivity(), null,
                provider.findViewById(R.id.LinearLayoutDSizeHolder), R.id.TextViewDSizeValue, m_callback);
        // Option account dropdown whose values are Characters; every value counts as valid and an
        // unknown one is represented by '?'.
        m_optAccount = new OrderParamItemDropDown(provider, new ArrayList(), provider.findViewById(R.id.LinearLayoutOptAccHolder),
                R.id.SpinnerOptAcc, R.id.TextViewOptAccValue, R.id.SpinnerOptAccLabel, m_callback)
        {
            @Override
            public Character createInvalid(String formatted) {
                return '?';
            }

            @Override
            public boolean isValidValue(Object value) {
                return true;
            }

            @Override
            public String getString(Object value) {
                return getString((Character) value);
            }

            // Accepts either a one-character code equal to an entry of OptionAcct.ALL or the full
            // text given for that entry by getOaStrFromOa; returns null when nothing matches.
            @Override
            public Character getObject(String string) {
                for (Character oa : OptionAcct.ALL)
                {
                    if (BaseUtils.isNotNull(string) && (string.length() == 1) && oa.charValue() == string.charAt(0))
                    {
                        return oa;
                    }

                    if ((OptionAcct.getOaStrFromOa(oa)).equals(string))
                    {
                        return oa;
                    }
                }
                return null;
            }

            public String getString(Character value) {
                return OptionAcct.getOaStrFromOa(value);
            }

            // A non-Character value from order data is parsed as text, and a missing value becomes
            // '?'.
            @Override
            public void update(Object value)
            {
                Object optAcc = ((AbstractOrderData) value).getOptAccount();
                if (optAcc instanceof Character)
                {
                    setValue((Character) optAcc);
                }
                else
                {
                    setValue(optAcc != null ? getObject(optAcc.toString()) : new Character('?'));
                }
            }

            // Visible when the order rules list option accounts, or in label mode when a value is
            // held, and never in the simplified view.
            @Override
            public void checkVisibility() {
                AbstractCollection optAccounts = orderRules() != null ? orderRules().getOptAccounts() : null;
                boolean visible = (optAccounts != null && optAccounts.size() > 0) || (isLabel() && getValue() != null);
                setContainerVisible(visible && !OrderEntryDataHolder.this.isSimplifiedOrderEntryView());
            }

            // Visibility depends on label mode, so it is rechecked whenever label mode changes.
            @Override
            public void setLabel(boolean flag) {
                super.setLabel(flag);
                checkVisibility();
            }

            @Override
            public int hiddenFocusRequesterId() {
                return R.id.hidden_focus_requester_opt_acc;
            }
        };

        m_attachOrdersContainer = provider.findViewById(R.id.attached_orders_container);
        View attachedOrdersHeaderView = provider.findViewById(R.id.order_entry_attached_orders_container);
        // The header text may be absent from the layout; every later use checks for null.
        m_attachOrdersHeader = attachedOrdersHeaderView != null ? (TextView) attachedOrdersHeaderView.findViewById(R.id.order_entry_header_separator_text)
                : null;

        if(m_attachOrdersHeader != null) m_attachOrdersHeader.setText(L.getString(R.string.ATTACHED_ORDERS));

        m_askIBotButton = provider.findViewById(R.id.askIBotButton);
        // Button that reveals the attached order switches.
        m_attachOrdersButtonCtrl = new AttachOrdersButtonController(provider.findViewById(R.id.attachOrdersButton),
                provider.getActivity(), m_callback, m_orderType)
        {
            // Hidden once clicked or while the order type has no valid value; otherwise the base
            // controller decides.
            @Override
            public void checkVisibility() {
                // hide once the button is clicked or the order type is not valid
                if (isClicked() || !OrderEntryDataHolder.this.m_orderType.hasValidValue()) {
                    setContainerVisible(false);
                } else {
                    super.checkVisibility();
                }
            }

            @Override
            public boolean useOePadding() {
                return false;
            }
        };
        // The ask button stays in the layout but is hidden when iBot shortcuts are not allowed.
        if(!isAskIBotAllowed())
        {
            m_askIBotButton.setVisibility(View.GONE);
        }

        // The ask iBot button reuses the attach orders button controller with the same hide rules.
        m_askIBotButtonCtrl = new AttachOrdersButtonController(m_askIBotButton, provider.getActivity(),
                m_callback, m_orderType)
            {
                @Override
                public void checkVisibility() {
                    // hide once the button is clicked or the order type is not valid
                    if (isClicked() || !OrderEntryDataHolder.this.m_orderType.hasValidValue()) {
                        setContainerVisible(false);
                    } else {
                        super.checkVisibility();
                    }
                }

                @Override
                public boolean useOePadding() {
                    return false;
                }
            };

        View iBotRow = provider.findViewById(R.id.iBotRow);

        // The iBot row starts hidden; applyAskIbotVisibility then shows either the ask button or
        // the row depending on whether the button was clicked.
        m_iBotRowCtrl = new IBotRowController(iBotRow, provider.getActivity(), m_callback);
        m_iBotRowCtrl.setContainerVisible(false);
        applyAskIbotVisibility();

        TextView rowLabel = (TextView) iBotRow.findViewById(R.id.iBotRowLabel);
        rowLabel.setText(R.string.ACCESS_IBOT_OPTIONS);

        TextView iBotAdvOptions = (TextView) iBotRow.findViewById(R.id.iBotAdvOptions);
        iBotAdvOptions.setText(R.string.MORE_ORDER_TYPES_ON_IBOT);
        // The advanced options text is fixed at four lines.
        iBotAdvOptions.setLines(4);

        Button askIBotLink =(Button) iBotRow.findViewById(R.id.askIBotLink);
        // The link opens iBot with the "OrderParams" source and the current order data; validation
        // errors are shown as a toast.
        askIBotLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    IBBotHelper.openIBotActivity(OrderEntryDataHolder.this.provider().getActivity(),
                            "OrderParams", OrderEntryDataHolder.this.provider().getRecord(), OrderEntryDataHolder.this.createDataForIbot());
                } catch (InvalidDataException e) {
                    Toast.makeText(OrderEntryDataHolder.this.provider().getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        View attachedOrderProfitTakerContainer = provider.findViewById(R.id.attachProfitTakerRow);
        View attachedOrderProfitTakerDelimiter = provider.findViewById(R.id.attachProfitTakerSeparator);
        // Profit taker switch; besides the base support check it is unsupported in cash quantity
        // mode and in the simplified view.
        m_profitTakerSwitchCtrl = new AttachOrderSwitchController(attachedOrderProfitTakerContainer,
                R.id.attachProfitTakerSwitch, attachedOrderProfitTakerDelimiter, m_attachOrdersButtonCtrl,
                provider.getActivity(), m_callback, m_orderType)
            {
                @Override
                public Object getFromAbstractData(AbstractOrderData order) {
                    return order.getProfitTaker();
                }

                @Override
                public boolean isSupported(int flags) {
                    return AttachController.AttachOrderType.PROFIT_TAKER.isSupported(flags);
                }

                @Override
                public boolean isSupported() {
                    return super.isSupported() && !OrderEntryDataHolder.this.isCashQuantityMode()
                            && !OrderEntryDataHolder.this.isSimplifiedOrderEntryView();
                }
            };

        View attachedOrderStopLossContainer = provider.findViewById(R.id.attachStopLossRow);
        View attachedOrderStopLossDelimiter = provider.findViewById(R.id.attachStopLossSeparator);
        // Stop loss switch with the same cash mode and simplified view restrictions.
        m_stopLossSwitchCtrl = new AttachOrderSwitchController(attachedOrderStopLossContainer,
                R.id.attachStopLossSwitch, attachedOrderStopLossDelimiter, m_attachOrdersButtonCtrl,
                provider.getActivity(), m_callback, m_orderType)
            {
                @Override
                public Object getFromAbstractData(AbstractOrderData order) {
                    return order.getStopLoss();
                }

                @Override
                public boolean isSupported(int flags) {
                    return AttachController.AttachOrderType.STOP_LOSS.isSupported(flags);
                }

                @Override
                public boolean isSupported() {
                    return super.isSupported() && !OrderEntryDataHolder.this.isCashQuantityMode()
                            && !OrderEntryDataHolder.this.isSimplifiedOrderEntryView();
                }
            };

        // Description controller that watches the order type, the attach button and both switches.
        m_attachOrderDescriptionCtrl = new DescriptionController(provider.findViewById(R.id.attachOrderDescription),
                provider.getActivity(), m_orderType, m_attachOrdersButtonCtrl, m_profitTakerSwitchCtrl,
                m_stopLossSwitchCtrl);

        // Profit taker limit price row, filled from the profit taker price of order data and
        // decorated with bid and ask.
        m_profitTakerLmtPrice =
                new AttachPriceController(this, provider, null, provider.findViewById(R.id.TargetPriceHolder),
                        R.id.EditTargetPrice, R.id.TextViewTargetPriceValue, m_callback, R.id.TargetPriceDropDown,
                        R.id.TargetPriceEditor, R.id.TargetPriceMinus, R.id.TargetPricePlus, R.id.RowLabel,R.string.PROFIT_TAKER_LIMIT_PRICE)
                {
                    @Override
                    public OrderParamItemDescription getFieldDescription() {
                        return PROFIT_TAKER_PRICE;
                    }

                    @Override
                    public void update(Object value)
                    {
                        setPriceValue(((AbstractOrderData) value).getProfitTakerLmtPrice());
                    }

                    @Override
                    public void checkVisibility() {
                        AttachOrderType type = OrderEntryDataHolder.getAttachOrderType(OrderEntryDataHolder.this.m_profitTakerSwitchCtrl,
                                OrderEntryDataHolder.this.m_stopLossSwitchCtrl);
                        setContainerVisible((type == AttachOrderType.PROFIT_TAKER || type == AttachOrderType.BRACKET) &&
                                !OrderEntryDataHolder.this.isCashQuantityMode() && !OrderEntryDataHolder.this.isSimplifiedOrderEntryView());
                    }

                    @Override
                    public boolean decorateWithBidAsk()
                    {
                        return true;
                    }

                    @Override
                    public int hiddenFocusRequesterId() {
                        return R.id.hidden_focus_requester_target_price;
                    }

                    @Override
                    public String toString() {
                        return "TargetPrice[OrderParamItemPrice]";
                    }
                };
        // Stop loss stop price row, filled from the stop loss stop price of order data.
        m_stopLossStpPrice = new AttachPriceController(this, provider, null,
                provider.findViewById(R.id.StopPriceHolder), R.id.EditStopPrice, R.id.TextViewStopPriceValue,
                m_callback, R.id.StopLossDropDown, R.id.StopLossEditor, R.id.StopLossMinus, R.id.StopLossPlus, R.id.RowLabel,R.string.STOP_LOSS_STOP_PRICE)
            {
                @Override
                public OrderParamItemDescription getFieldDescription() {
                    return STOP_LOSS_STOP_PRICE;
                }

                @Override
                public void update(Object value)
                {
                    setPriceValue(((AbstractOrderData) value).getStopLossStpPrice());
                }

                @Override
                public void checkVisibility() {
                    AttachOrderType type = OrderEntryDataHolder.getAttachOrderType(OrderEntryDataHolder.this.m_profitTakerSwitchCtrl,
                            OrderEntryDataHolder.this.m_stopLossSwitchCtrl);
                    setContainerVisible((type == AttachOrderType.STOP_LOSS || type == AttachOrderType.BRACKET) &&
                            !OrderEntryDataHolder.this.isCashQuantityMode() && !OrderEntryDataHolder.this.isSimplifiedOrderEntryView());
                }

                @Override
                public boolean decorateWithBidAsk()
                {
                    return true;
                }

                @Override
                public int hiddenFocusRequesterId() {
                    return R.id.hidden_focus_requester_loss_stop_price;
                }

                @Override
                public String toString() {
                    return "StopPrice[OrderParamItemPrice]";
                }
            };
        // Stop loss type dropdown over AttachStopType values, shown with its string and parsed
        // back through AttachStopType.get.
        m_stopLossType =
                new OrderParamItemDropDown(provider, AttachStopType.possibleValues(), provider.findViewById(R.id.StopTypeHolder),
                        R.id.SpinnerStopType, R.id.TextViewStopTypeValue, R.id.SpinnerStopTypeLabel, m_callback) {
                    @Override
                    public OrderParamItemDescription getFieldDescription() {
                        return STOP_LOSS_TYPE;
                    }

                    // Never reports itself as changed.
                    @Override
                    public boolean changed() {
                        return false;
                    }

                    @Override
                    public String getString(Object value) {
                        return getString((AttachStopType) value);
                    }

                    public String getString(AttachStopType value) {
                        return value != null ? value.string() : "";
                    }

                    @Override
                    public AttachStopType getObject(String string) {
                        return AttachStopType.get(string);
                    }

                    // A missing stop loss type in order data clears the selection.
                    @Override
                    public void update(Object value) {
                        Object stopType = ((AbstractOrderData) value).getStopLossType();

                        if (stopType != null) {
                            setValue(getObject(stopType.toString()));
                        } else {
                            setValue(null);
                        }
                    }

                    // Text that cannot be parsed becomes AttachStopType.INVALID.
                    @Override
                    public AttachStopType createInvalid(String formatted) {
                        return AttachStopType.INVALID;
                    }

                    @Override
                    public void checkVisibility() {
                        AttachOrderType type = OrderEntryDataHolder.getAttachOrderType(OrderEntryDataHolder.this.m_profitTakerSwitchCtrl,
                                OrderEntryDataHolder.this.m_stopLossSwitchCtrl);
                        setContainerVisible(type == AttachOrderType.STOP_LOSS || type == AttachOrderType.BRACKET);
                    }

                    @Override
                    public int hiddenFocusRequesterId() {
                        return R.id.hidden_focus_requester_stop_type;
                    }

                    @Override
                    public String toString() {
                        return "StopType[OrderParamItemDropDown]";
                    }
                };
        // Stop loss limit price row.
        m_stopLossLmtPrice = new AttachPriceController(this, provider, null,
                provider.findViewById(R.id.StopLimitPriceHolder), R.id.EditStopLimitPrice,
                R.id.TextViewStopLimitPriceValue, m_callback, R.id.StopLossLimitDropDown, R.id.StopLossLimitEditor,
                R.id.StopLossLimitMinus, R.id.StopLossLimitPlus, R.id.RowLabel,R.string.STOP_LOSS_LIMIT_PRICE)
        {
            @Override
            public OrderParamItemDescription getFieldDescription() {
                return STOP_LOSS_LIMIT_PRICE;
            }

            @Override
            public void update(Object value)
            {
                setPriceValue(((AbstractOrderData) value).getStopLossLmtPrice());
            }

            // Shown only when the stop type row is visible with STOP_LIMIT selected, outside cash
            // mode and the simplified view.
            @Override
            public void checkVisibility() {
                setContainerVisible(OrderEntryDataHolder.this.m_stopLossType.isVisible() &&
                        (AttachStopType) OrderEntryDataHolder.this.m_stopLossType.getValue() == AttachStopType.STOP_LIMIT &&
                        !OrderEntryDataHolder.this.isCashQuantityMode() && !OrderEntryDataHolder.this.isSimplifiedOrderEntryView());
            }

            @Override
            public boolean decorateWithBidAsk()
            {
                return true;
            }

            @Override
            public int hiddenFocusRequesterId() {
                return R.id.hidden_focus_requester_stp_lmt_price;
            }

            @Override
            public String toString() {
                return "stopLimitPrice[OrderParamItemPrice]";
            }
        };
        m_limitPriceOffset = new OrderParamItemLmtPriceOffset(provider, m_callback, this);

        // The preview header exists only when margin checks are allowed; otherwise its container
        // is hidden and the field stays null, so every preview method checks for null.
        if (Control.instance().allowedFeatures().allowCheckMargin()) {
            m_previewOrderHeader = new OrderPreviewExpandHeader(provider);
        } else {
            m_previewOrderHeader = null;
            provider.findViewById(R.id.preview_panel_container).setVisibility(View.GONE);
        }


        // Allocation method row, seeded from the account's allocation properties in
        // onAccountChanged.
        m_allocationMethods = new AllocationMethodsDropDown(this, AllocationMethods.possibleValues(), provider.findViewById(R.id.order_entry_allocation_method_holder),m_callback);
        m_allocationPctChange = new OrderParamItemPctChange(provider, m_callback, this);
        m_presetApplied =  new PresetApplied(provider, this);
        m_algoAttributes = new AlgoAttributes(provider, this, m_callback);
        View decorView = provider.getActivity().getWindow().getDecorView();
        // The decor view post runs the button check after the adapter's own layout changes.
        m_pendingAccountAdapter = new PendingAccountAdapter(decorView, null) {
            @Override
            public void adjustGui() {
                super.adjustGui();
                decorView.post(new Runnable() {
                    @Override
                    public void run() {
                        OrderEntryDataHolder.this.m_provider.checkButtons();
                    }
                });
            }
        };

        m_manualOrderTime = new OrderParamItemOrderTime(this, provider.getActivity(),
                provider.findViewById(R.id.LinearLayoutManualOrderTime), R.id.manual_order_date,
                R.id.manual_order_time, m_callback);

        m_previewDrawable = new OrderPreviewDrawable();

        m_additionalInfoViewOtherParametersContainer = provider.findViewById(R.id.AdditionalInfoContainer);
        m_showMoreButton = (TextView) provider.findViewById(R.id.showMoreButton);
        m_additionalInfoViewOtherParamsText = (TextView) provider.findViewById(R.id.AdditionalInfoTextView);

        // The show more button toggles the simplified view only when that feature is allowed; a
        // click first moves focus to a hidden requester and then switches. Without the feature the
        // button is hidden.
        if (m_showMoreButton != null) {
            if (Control.instance().allowedFeatures().allowSimplifiedOrderEntry()) {
                m_showMoreButton.setOnClickListener(view -> {
                    provider().findViewById(R.id.showMoreButtonFocusRequester).requestFocus();
                    switchSimplifiedOrderEntryMode(SimplifiedModeState.SWITCH_INTERNAL);
                });
                // INIT_STAGE skips refreshing the simplified order type list and the provider's
                // button and menu checks during construction.
                syncSimplifiedOrderEntryMode(SimplifiedModeState.INIT_STAGE);
            } else {
                m_showMoreButton.setVisibility(View.GONE);
            }
        }

        // One-cancels-another and order conditions controllers also report through m_callback.
        AOrderParamItem oneCancelsAnotherController = oneCancelsAnotherController();
        if (oneCancelsAnotherController != null) {
            oneCancelsAnotherController.setCallback(m_callback);
        }

        AOrderParamItem orderConditionsController = orderConditionsController();
        if (orderConditionsController != null) {
            orderConditionsController.setCallback(m_callback);
        }

        // Runs after every row exists, since it collects them into m_mainRows and this holder.
        postInit();

        // Intro actions for conditions and one-cancels-another: each rechecks the controller's
        // visibility and then scrolls to it, leaving the simplified view if needed.
        m_orderEntryIntroWrapper = new OrderEntryIntroWrapper(
                provider.findViewById(R.id.orderEntryIntroContainer),
                () -> {
                    OrderConditionsController orderConditions = orderConditionsController();
                    if (orderConditions != null) {
                        orderConditions.checkVisibility();
                    }
                    tryToScrollToOrderConditionsSection();
                },
                () -> {
                    OneCancelsAnotherController oneCancelsAnother = oneCancelsAnotherController();
                    if (oneCancelsAnother != null) {
                        oneCancelsAnother.checkVisibility();
                    }
                    tryToScrollToOneCancelsAnotherSection();
                },
                Boolean.FALSE
        );
    }

    public boolean simpleViewCompatibilityState() {
        return m_simpleViewCompatibilityState.get();
    }

    // Changing the state resyncs the simplified view and the conditions controller's visibility.
    public void simpleViewCompatibilityState(boolean switchState) {
        m_simpleViewCompatibilityState.set(switchState);
        syncSimplifiedOrderEntryMode(SimplifiedModeState.UPDATE);
        OrderConditionsController controller = orderConditionsController();
        if (controller != null) {
            controller.checkVisibility();
        }
    }

    // New orders are always compatible; existing ones depend on their order data.
    public boolean isSimplifiedViewCompatible() {
        return isNewOrder() || orderDataIsSimplifiedViewCompatible();
    }

    // An existing order is compatible only when it is not done, has data that reports itself
    // compatible, has no child orders and has no algo strategy.
    public final boolean orderDataIsSimplifiedViewCompatible() {
        AbstractOrderData orderData = lastData();
        return !orderIsDone()
                && orderData != null
                && orderData.isSimplifiedViewCompatible()
                && !provider().hasChildOrders() && BaseUtils.isNull(orderData.algoStrategy());
    }

    public final boolean isAttachedOrderAllowed() {
        return !isCashQuantityMode() && !isSimplifiedOrderEntryView();
    }

    // True when order data is available and lists at least one forced editable field tag.
    public boolean hasForcedEditableFields() {
        AbstractOrderData data = lastData();
        if (data != null && data.dataAvailable()) {
            List<Integer> tags = (List<Integer>) data.getForcedEditableFields();
            return tags != null && !tags.isEmpty();
        }
        return false;
    }

    // True only when the forced list is non-empty and contains the fix id of every given tag; an
    // empty tag list then yields true, and a single missing id yields false.
    public boolean hasSpecificForcedEditableFields(List<FixTags.FixTagDescription> tags) {
        AbstractOrderData data = lastData();
        if (data != null && data.dataAvailable()) {
            List<Integer> forcedTags = (List<Integer>) data.getForcedEditableFields();
            if (forcedTags != null && !forcedTags.isEmpty()) {
                for (FixTags.FixTagDescription desc : tags) {
                    if (!forcedTags.contains(desc.fixId())) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public Account account() {
        return m_account != null ? m_account.getValue() : null;
    }

    public Double getLimitPrice() {
        return m_limitPrice.getValue();
    }

    public Object getValidLimitPrice() {
        return m_limitPrice.currentValue();
    }

    public Double getLimitOffset() {
        return m_limitPriceOffset.getValue();
    }

    public Double getStopPrice() {
        return m_stopPrice.getValue();
    }

    public Object getValidStopPrice() {
        return m_stopPrice.currentValue();
    }

    public Object getValidTriggerPrice() {
        return m_triggerPrice.currentValue();
    }

    public Object getValidPriceCap() {
        return m_priceCap.currentValue();
    }

    public boolean attachedOderExpanded() {
        return m_attachOrdersButtonCtrl.isClicked();
    }

    public boolean iBotExpanded() {
        return m_askIBotButtonCtrl.isClicked();
    }

    // Always false without a preview header.
    public boolean previewOderExpanded() {
        return m_previewOrderHeader != null ?m_previewOrderHeader.expanded() : false;
    }

    // The header is known to exist here because previewOderExpanded checks it first.
    public boolean previewOrderExpandedAndLoaded() {
        return previewOderExpanded() && m_previewOrderHeader.previewLoaded();
    }

    public void attachedOderExpanded(boolean value) {
        m_attachOrdersButtonCtrl.setValue(value);
    }

    // Ignored unless the ask iBot section may be shown; otherwise sets the button state and row
    // visibility together.
    public void iBotExpanded(boolean value) {
        if (showAskIbotSection()) {
            m_askIBotButtonCtrl.setValue(value);
            m_iBotRowCtrl.setContainerVisible(value);
        }
    }
    // The iBot section needs the allowed checks and is never shown in the simplified view.
    public final boolean showAskIbotSection() {
        return isAskIBotAllowed() && !isSimplifiedOrderEntryView();
    }

    public final String getPresetAppliedHidden() {
        return m_presetApplied.presetAppliedHidden();
    }

    // The action label follows the new side, and the estimate and fractional checks are refreshed.
    @Override
    public void side(char side) {
        super.side(side);
        m_action.setValue(Side.get(side()).name());
        refreshEstimateAndValidateFracAndCashSetup();
    }

    // Switches between share quantity and cash amount while keeping the crypto quantity and
    // estimate rows consistent.
    public void setCashQuantityMode(boolean isCashQuantity) {
        // The old mode is read before the change so a real toggle can be detected.
        boolean cashQuantityMode = isCashQuantityMode();
        setQuantityCashMode(isCashQuantity);

        if (m_estimatedQuantity != null) {
            // On a real toggle with both values present the rows trade roles: if the estimate was
            // edited last, the quantity is converted from it and becomes the last modified
            // control; if the quantity was edited last, its value moves into the estimate row; if
            // neither was edited, the estimate takes the quantity and the quantity is recomputed
            // from it.
            if (cashQuantityMode != isCashQuantity) {
                Double qty = m_quantity.getValue();
                Double estiamtedQty = m_estimatedQuantity.getValue();
                if (qty != null && estiamtedQty != null) {
                    if (getLastModifiedQuantityControl() == ControlType.ESTIMATED) {
                        m_quantity.changeCashQuantityMode(isCashQuantityMode(),  m_estimatedQuantity.getValue());
                        setLastModifiedQuantityControl(ControlType.QUANTITY);
                    } else if (getLastModifiedQuantityControl() == ControlType.QUANTITY) {
                        m_estimatedQuantity.setValue(qty);
                        setLastModifiedQuantityControl(ControlType.ESTIMATED);
                    } else if (getLastModifiedQuantityControl() == ControlType.NOT_MODIFIED) {
                        m_estimatedQuantity.setValue(qty);
                        m_quantity.onEstimateQuantityChanged(m_estimatedQuantity.getValue());
                    }
                } else {
                    m_quantity.changeCashQuantityMode(isCashQuantityMode(), null);
                }
            }
        } else {
            m_quantity.changeCashQuantityMode(isCashQuantityMode(), null);
        }

        syncMarketDataUi();
        checkVisibility();
        checkAttachOrdContainerVisibility();
        OrderRulesResponse orderRules = provider().orderRules();

        // display warning if order is placed on cont which has magnifier
        if (isCashQuantityMode() &&  orderRules != null && orderRules.hasPriceMagnifier()) {
            IOrderEditProvider provider = provider();
            FractionalSizeUtils.displayCashQtyWarningIfNeeded(provider != null ? provider.getRecord().conidExchObj() : null,
                    provider != null ? provider.orderRules() : null,
                    provider != null ? provider.getActivity() : null);
        }
        // The description shows the trading currency in cash mode, or an empty string without
        // order rules.
        m_attachOrderDescriptionCtrl.setCashQuantity(isCashQuantity,
                orderRules != null ? orderRules.tradingCurrency() : "");
        updateFractionsAd();
        updateCashQtyAd();
    }

    // The attached orders container is hidden in cash quantity mode and in the simplified view.
    public final void checkAttachOrdContainerVisibility() {
        m_attachOrdersContainer.setVisibility(isAttachedOrderAllowed() ? View.VISIBLE : View.GONE);
        checkAttachOrderHeaderVisibility();
    }

    // A switch counts only when visible and checked: both give BRACKET, one gives its own type,
    // none gives NONE. The parameter names mirror the fields but only the arguments are read.
    public static com.lannelor.shared.activity.orders.AttachOrderType getAttachOrderType(
            AttachOrderSwitchController m_profitTakerSwitchCtrl,
            AttachOrderSwitchController m_stopLossSwitchCtrl) {
        Boolean isProfitChecked = m_profitTakerSwitchCtrl.isVisible() && m_profitTakerSwitchCtrl.isChecked();
        Boolean isLossChecked = m_stopLossSwitchCtrl.isVisible() && m_stopLossSwitchCtrl.isChecked();
        if (isProfitChecked && isLossChecked) {
            return com.lannelor.shared.activity.orders.AttachOrderType.BRACKET;
        } else if (isProfitChecked) {
            return com.lannelor.shared.activity.orders.AttachOrderType.PROFIT_TAKER;
        } else if (isLossChecked) {
            return com.lannelor.shared.activity.orders.AttachOrderType.STOP_LOSS;
        }
        return com.lannelor.shared.activity.orders.AttachOrderType.NONE;
    }



    // Account change sequence: warning dialog, pending account adapter, allocation rows, manual
    // time, account data section, provider notification and estimate refresh. The account row must
    // hold an account here, since its allocation properties are read without a check.
    private void onAccountChanged() {
        Account acc = m_account.getValue();
        m_provider.showManualOrderTimeWarningDialog(acc);
        m_pendingAccountAdapter.notifyAccountChanged(acc);

        // The account's own allocation method, when it has one, becomes the selected method.
        if (acc.allocationProperties() != null &&
                acc.allocationProperties().getAllocationMethod() != null) {
            m_allocationMethods.setValue(acc.allocationProperties().getAllocationMethod());
        }
        m_allocationMethods.checkVisibility();
        m_allocationPctChange.checkVisibility();

        m_manualOrderTime.checkVisibility();
        m_manualOrderTime.accountChanged(acc);

        if (m_accountDataSection != null) {
            m_accountDataSection.updateSelectedAccount(acc);
        }
        m_provider.notifyAccountChanged(acc);
        refreshEstimateAndValidateFracAndCashSetup();
    }


    // Called from the previous-value callback with (item, value, previous value); TIF changes go
    // to onTifChanged, attached TIF changes rerun visibility, and trailing amount or unit changes
    // recompute the stop price.
    public final void orderChangeWithPrevValue(Object src, Object oldValue, Object newValue) {
        if (m_tif == src) {
            onTifChanged((TimeInForce) oldValue, (TimeInForce) newValue);
        } else if (m_tifProfitTakerOrder == src || m_tifStopLossOrder == src ) {
            checkVisibility();
        } else if (m_trailing == src) {
            onTrailAmountChanged((Double) oldValue, (Double) newValue);
        } else if (m_trailAmountUnit == src) {
            onTrailUnitChanged((String) oldValue, (String) newValue);
        }
    }

    // Needs the iBot shortcut feature, a non-crypto contract, mode() equal to 1 and the config
    // option enabled.
    public boolean isAskIBotAllowed() {
        return Control.instance().allowedFeatures().allowIBotShortcuts() && !isCrypto()
                && mode() == 1 && Config.INSTANCE.askIbotInOrderEntry();
    }

    // Reinserts the two quantity rows directly after the limit price row: with no order type or a
    // MARKET order the quantity comes first, otherwise the estimate comes first. For example, with
    // the limit row at index 3, a LIMIT order puts the estimate at 4 and the quantity at 5.
    public final void adjustLayoutForCrypto() {
        if (!SecType.isCrypto(secType())) {
            return;
        }
        ViewGroup parent = (ViewGroup) m_limitPriceContainer.getParent();
        // Both rows are removed first so the index of the limit row is read without them.
        parent.removeView(m_quantityContainer);
        parent.removeView(m_estimatedQuantityContainer);

        int parentPosition = parent.indexOfChild(m_limitPriceContainer);
        side();
        OrderTypeToken type = orderTypeToken();
        if (OrderTypeToken.isNull(type) || type == OrderTypeToken.MARKET) {
            parent.addView(m_quantityContainer, parentPosition + 1);
            parent.addView(m_estimatedQuantityContainer, parentPosition + 2);
        } else {
            parent.addView(m_estimatedQuantityContainer,
                    parentPosition + 1);
            parent.addView(m_quantityContainer, parentPosition + 2);
        }
    }

    // Maps an ordinal, such as the one stored in the bundle of dialog 166, back to a state and
    // switches without repeating the compatibility prompt.
    public void switchSimplifiedOrderEntryMode(int switchMode) {
        for (SimplifiedModeState mode : SimplifiedModeState.values()) {
            if (mode.ordinal() == switchMode) {
                switchSimplifiedOrderEntryModeImpl(mode);
            }
        }
    }

    // Does nothing unless the feature is allowed and storage exists. Leaving the simplified view,
    // or entering it with a compatible order, switches at once; entering it with attached orders,
    // an incompatible type or side, or an algo strategy first asks through dialog 166 with the
    // state ordinal in the bundle.
    public final void switchSimplifiedOrderEntryMode(SimplifiedModeState switchMode) {
        IUserPersistentStorage storage = UserPersistentStorage.instance();
        if (Control.instance().allowedFeatures().allowSimplifiedOrderEntry() && storage != null) {
            boolean isAttachOrder = m_profitTakerSwitchCtrl.isChecked() || m_stopLossSwitchCtrl.isChecked();
            boolean isNotCompatible = !AbstractOrderData.OrderRulesData.isSimplifiedOrderModeCompatible(isAttachOrder,
                    getOrderType(), side(), ibalgoStrategy());
            if (isSimplifiedOrderEntryView() || !isNotCompatible) {
                switchSimplifiedOrderEntryModeImpl(switchMode);
            } else {
                // ask for confirmation before switching to the simplified view
                Bundle bundle = new Bundle();
                bundle.putInt("com.lannelor.activity.order.entry.switch.view", switchMode.ordinal());
                provider().getActivity().showDialog(166, bundle);
            }
        }
    }

    // If the shown view matches the stored preference, the preference is flipped. Otherwise the
    // preference says simplified but compatibility hid it, so compatibility is reset to true; an
    // internal switch then shows the simplified view, while SWITCH_OUTSIDE also flips the
    // preference and so ends in the full view.
    public final void switchSimplifiedOrderEntryModeImpl(SimplifiedModeState switchMode) {
        IUserPersistentStorage storage = UserPersistentStorage.instance();
        boolean isSimpleOrder = isSimplifiedOrderEntryView();
        boolean storedSimpleMode = storage.simplifiedOrderEntryMode();

        if (isSimpleOrder == storedSimpleMode) {
            storage.simplifiedOrderEntryMode(!storedSimpleMode);
        } else {
            m_simpleViewCompatibilityState.set(true);
            if (switchMode == SimplifiedModeState.SWITCH_OUTSIDE)
                storage.simplifiedOrderEntryMode(!storedSimpleMode);
        }
        syncSimplifiedOrderEntryModeAndRefreshUi(switchMode);
    }

    // Full refresh after a switch: sync rows, description, visibility, labels and estimates.
    public final void syncSimplifiedOrderEntryModeAndRefreshUi(SimplifiedModeState switchMode) {
        syncSimplifiedOrderEntryMode(switchMode);
        m_attachOrderDescriptionCtrl.setSimplifiedView(isSimplifiedOrderEntryView());
        checkVisibility();
        checkLabels();
        refreshEstimateAndValidateFracAndCashSetup();
    }

    // Tells every row whether the simplified view is on, updates the show more button, keeps the
    // two order type rows in step and refreshes dependent visibility.
    public final void syncSimplifiedOrderEntryMode(SimplifiedModeState switchMode) {
        boolean isSimplifiedOrderEntryView = isSimplifiedOrderEntryView();
        for (AOrderParamItem item : this) {
            item.simplifiedMode(isSimplifiedOrderEntryView);
        }

        IOrderEditProvider orderEditProvider = provider();

        m_showMoreButton.setText(isSimplifiedOrderEntryView ? R.string.SHOW_MORE_OPTIONS : R.string.SHOW_FEWER_OPTIONS);
        // The button text names the view you would switch to, and the button is hidden when the
        // order cannot use the simplified view.
        m_showMoreButton.setVisibility(isSimplifiedViewCompatible() ? View.VISIBLE : View.GONE);

        if (isSimplifiedOrderEntryView) {
            // Outside INIT_STAGE the simplified list is refreshed from the current rules using the
            // full dropdown's filter.
            if (switchMode != SimplifiedModeState.INIT_STAGE) {
                OrderRulesResponse orderRules = orderEditProvider.orderRules();
                List<OrderType> orderTypes = orderRules != null ? convertOrderTypes(orderRules.getOrderTypes(true)) : null;
                m_simplifiedOrderType.filter(m_orderType.filter());
                if (!S.isNull(orderTypes)) {
                    m_simplifiedOrderType.setData(orderTypes);
                }
            }
            if (switchMode.isSwitch()) {
                // Listening is stopped so the copy does not run the change handler;
                // onOrderTypeChanged is posted only if the simplified row ended up with a
                // different type than the full dropdown.
                m_callback.stopListen();
                OrderType updatedOrderType = m_orderType.getValue();
                m_simplifiedOrderType.setValue(m_orderType.getValue());
                m_callback.startListen();
                if (!BaseUtils.equals(updatedOrderType, getOrderType())) {
                    postRunnable(() -> onOrderTypeChanged());
                }
                // The changed-by-user flag travels with the value.
                m_simplifiedOrderType.changedByUser(m_orderType.changedByUser());
            }
            // The simplified view has no algo mode, so it falls back to BasicMode and the limit
            // price is reapplied.
            if (orderTypeDropDownMode().ibAlgo()) {
                orderTypeDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode);
                m_limitPrice.applyValue(m_limitPrice.getValue());
            }
        } else {
            // Leaving the simplified view copies its type and flag back into the full dropdown.
            if (switchMode.isSwitch()) {
                m_orderType.setValue(m_simplifiedOrderType.getValue());
                m_orderType.changedByUser(m_simplifiedOrderType.changedByUser());
            }
            m_orderType.invalidate();
        }
        m_simplifiedOrderType.checkVisibility();
        m_orderType.checkVisibility();
        applyAskIbotVisibility();
        checkAttachOrdContainerVisibility();
        if (m_presetApplied != null) {
            m_presetApplied.resyncPresetAppliedLabelVisibility();
        }

        showOrHideAdditionalInfoViewOtherParameters(switchMode);
    }

    // The additional info is rebuilt only when the text actually changes.
    public void updateClarification(String clarification) {
        if (!BaseUtils.equals(m_clarification, clarification)) {
            m_clarification = clarification;
            showOrHideAdditionalInfoViewOtherParameters(SimplifiedModeState.UPDATE);
        }
    }

    // Recomputes the compatibility state from the stored preference and the order data, then
    // resyncs with UPDATE.
    public void syncSimplifiedOrderEntryMode() {
        IUserPersistentStorage userPersistentStorage = UserPersistentStorage.instance();
        if (!Control.instance().allowedFeatures().allowSimplifiedOrderEntry() || userPersistentStorage == null) {
            return;
        }

        // With the preference off, compatibility is reset to true; with it on, the order data
        // decides, and without data the current state is kept.
        if (!userPersistentStorage.simplifiedOrderEntryMode()) {
            m_simpleViewCompatibilityState.set(true);
        } else if (lastData() != null) {
            m_simpleViewCompatibilityState.set(orderDataIsSimplifiedViewCompatible());
        }

        syncSimplifiedOrderEntryMode(SimplifiedModeState.UPDATE);
    }

    // The simplified row wins while that view shows. For an algo selection the full dropdown holds
    // a synthetic type, so the real MARKET or LIMIT type from the last rules is returned depending
    // on whether the algo mode is market.
    public OrderType getOrderType() {
        if (isSimplifiedOrderEntryView() && m_simplifiedOrderType != null) {
            return m_simplifiedOrderType.getValue();
        }

        final OrderType value = m_orderType != null ? m_orderType.getValue() : null;

        final OrderRulesResponse lastOrderRules = lastOrderRules();
        if (lastOrderRules != null && value != null && value.token().type().isIbAlgo()) {
            return OrderUtils.findOrderType(lastOrderRules.getOrderTypes(true),
                    orderTypeDropDownMode().isAlgoMarket() ? OrderTypeToken.MARKET : OrderTypeToken.LIMIT
            );
        }

        return value;
    }

    // The key of the selected algo token, or null when the selection is not an algo.
    public String ibalgoStrategy() {
        final OrderType type = m_orderType != null ? m_orderType.getValue() : null;
        return type != null && type.token().type().isIbAlgo() ? type.token().key() : null;
    }

    /**
     * Returns true if main order is an ibalgo (with strategy != null), is NOT new and its working order type is Market
     *
     * @return true if working ibalgo order as Market
     */
    public boolean ibAlgoMarketWorkingOrder() {
        return BaseUtils.isNotNull(ibalgoStrategy())
                && !isNewOrder()
                && BaseUtils.equals(workingOrderOrderType(), OrderTypeToken.MARKET);
    }

    /**
     * Returns true if told to display order simplified view and order data allows this view.
     *
     * @return true if display simplified view
     */
    @Override
    public boolean isSimplifiedOrderEntryView() {
        IUserPersistentStorage userPersistentStorage = UserPersistentStorage.instance();
        return Control.instance().allowedFeatures().allowSimplifiedOrderEntry()
                && userPersistentStorage != null
                && userPersistentStorage.simplifiedOrderEntryMode()
                && m_simpleViewCompatibilityState.get();
    }

    /**
     * Shows the account data section if enabled in config, otherwise hides it.
     */
    public void showAccountDataIfNeeded() {
        final View accountDataContainer = m_provider.findViewById(R.id.account_data_container);
        if (accountDataContainer == null) {
            return;
        }

        if (Config.INSTANCE.orderEditShowAccountData()) {
            accountDataContainer.setVisibility(View.VISIBLE);
            if (m_accountDataSection == null) {
                m_accountDataSection = new AccountDataSection(accountDataContainer);
            }

            m_accountDataSection.updateSelectedAccount(account());
        } else {
            accountDataContainer.setVisibility(View.GONE);
            if (m_accountDataSection != null) {
                // Dropping the section makes the next enable create a fresh one.
                m_accountDataSection = null;
            }
        }
    }

    // True only for an account whose allocation type is GROUP.
    public boolean isGroupAllocationSelected() {
        final Account account = m_account != null ? m_account.getValue() : null;
        return account != null && account.type() == AllocationDetailsHolder.AllocationType.GROUP;
    }

    /**
     * Returns a selected allocation method.<br>
     * Allocation method can be selected when account is group account allocation.<br>
     *
     * @return allocation method or null
     */
    public AllocationMethods allocationMethod() {
        return isGroupAllocationSelected() ? m_allocationMethods.getValue() : null;
    }

    // Edit mode: account, allocation and option account rows become labels, status and action are
    // shown, attached prices are cleared, the manual time is read-only and the iBot section is
    // removed.
    @Override
    public void setOrderEditMode() {
        super.setOrderEditMode();

        if (m_account != null) {
            m_account.setLabel(true);
        }

        m_allocationMethods.setLabel(true);
        m_allocationPctChange.setLabel(true);
        m_optAccount.setLabel(true);

        m_statusBar.setContainerVisible(true);
        m_action.setContainerVisible(true);

        m_stopLossLmtPrice.setValue(null);
        m_stopLossStpPrice.setValue(null);

        m_profitTakerLmtPrice.setValue(null);

        m_manualOrderTime.setReadOnlyMode();

        m_iBotRowCtrl.setContainerVisible(false);
        m_orderType.removeBotSection();
        applyAskIbotVisibility();
        checkLabels();
    }

    // Only acts on OrderType data and installs the filter once per edit, while none is set; for a
    // working order both rows also get their data reset.
    @Override
    public void setOrderTypeFilterIfNeeded(final Object data, final boolean forWorkingOrder) {
        if (!(data instanceof OrderType))
            return;

        if (m_orderType.inEditMode() && m_orderType.filter() == null) {
            final ICriteria filter = createOrderTypeAcceptCriteriaForWorkingOrders(((OrderType) data).token(), secType());

            m_orderType.filter(filter);
            m_simplifiedOrderType.filter(filter);

            if (forWorkingOrder) {
                m_orderType.setData(null);
                m_simplifiedOrderType.setData(null);
            }
        }
    }

    // Accepts the same type always; for crypto nothing else; otherwise LIMIT may become MARKET,
    // STOP may become MARKET and STOP_LIMIT may become LIMIT. For example a working STOP order can
    // be changed to MARKET but not to LIMIT.
    public static ICriteria createOrderTypeAcceptCriteriaForWorkingOrders(final OrderTypeToken orderType, final SecType secType
    ) {
        return (obj -> {
            final OrderTypeToken objOrderType = ((OrderType) obj).token();
            if (orderType == objOrderType) { // same order type is always accepted
                return true;
            }

            if (SecType.isCrypto(secType)) {
                return false;
            }
            // Our OrderType rules
            return orderType == OrderTypeToken.LIMIT
                    && objOrderType == OrderTypeToken.MARKET
                    || orderType == OrderTypeToken.STOP
                    && objOrderType == OrderTypeToken.MARKET
                    || orderType == OrderTypeToken.STOP_LIMIT
                    && objOrderType == OrderTypeToken.LIMIT;
        });
    }

    // Removes the working-order filter from both rows; with checkLabels the full dropdown's data
    // is reset too.
    public void resetOrderTypeFilterIfNeeded(final boolean checkLabels) {
        if (m_orderType.inEditMode() && m_orderType.filter() != null) {
            m_orderType.filter(null);
            m_simplifiedOrderType.filter(null);

            if (checkLabels) {
                m_orderType.setData(null);
            }
        }
    }

    // Listening is stopped so filling rows from the rules is not taken as user changes.
    @Override
    public void updateFromOrderRules(final OrderRulesResponse or, final char ftt) {
        m_callback.stopListen();
        updateFromOrderRulesInt(or, ftt);
        m_callback.startListen();
    }

    // Feeds new order rules to every row in turn: account, decision makers, quantities, TIFs,
    // order types, option accounts, prices, presets, account data, conditions and
    // one-cancels-another.
    public void updateFromOrderRulesInt(OrderRulesResponse or, final char ftt) {
        super.updateFromOrderRules(or, ftt);

        if (m_account != null)
            m_account.orderRules(or);

        List data = DecisionMakersDataManager.INSTANCE.decisionMakersCopy();
        // A fake change-default entry is appended as the last decision maker.
        data.add(OrderParamDecisionMakers.FAKE_CHANGE_DEFAULT_DM);
        m_decisionMaker.setData(data);

        m_quantity.orderRules(or);
        if (m_estimatedQuantity != null)
            m_estimatedQuantity.orderRules(or);

        m_displaySize.orderRules(or);

        updateTifControl(or);

        // The attached TIF rows always get the full list, unlike the main TIF, which is limited to
        // DAY in algo mode.
        final List<TimeInForce> finalTifs = fallbackTifsIfNeeded(or.tifs());
        m_tifProfitTakerOrder.setData(finalTifs);
        m_tifStopLossOrder.setData(finalTifs);

        updateOrderTypeControls(or);

        m_orderType.syncBotSection();

        Collection<Character> optAccts = or.getOptAccounts();
        // No option accounts hides the row; a single one shows it as a label, more than one as an
        // editable dropdown.
        if (optAccts == null || optAccts.isEmpty()) {
            m_optAccount.setContainerVisible(false);
        } else {
            m_optAccount.setContainerVisible(true);
            final ArrayList<Character> accountSymbols = new ArrayList<>();
            for (final Character c : optAccts) {
                accountSymbols.add(c);
            }

            m_optAccount.setData(accountSymbols);
            m_optAccount.setLabel(accountSymbols.size() <= 1);
        }

        m_limitPrice.orderRules(or);
        m_priceCap.orderRules(or);
        m_trailing.orderRules(or);
        m_stopPrice.orderRules(or);
        m_triggerPrice.orderRules(or);
        m_relOffset.orderRules(or);

        m_profitTakerLmtPrice.orderRules(or);
        m_stopLossStpPrice.orderRules(or);
        m_stopLossLmtPrice.orderRules(or);
        m_limitPriceOffset.orderRules(or);

        m_presetApplied.updateFromOrderRules(or);

        showAccountDataIfNeeded();

        final OrderConditionsController orderConditionsController = orderConditionsController();
        if (orderConditionsController != null) {
            orderConditionsController.updateFromOrderRules(or);
        }

        final OneCancelsAnotherController oneCancelsAnotherController = oneCancelsAnotherController();
        if (oneCancelsAnotherController != null) {
            oneCancelsAnotherController.updateFromOrderRules(or);
        }
    }

    // In algo mode only the DAY TIF is offered; otherwise every TIF of the rules (after fallback)
    // is offered. Null rules leave the row unchanged.
    public final void updateTifControl(final OrderRulesResponse or) {
        if (or == null) {
            return;
        }

        final List<TimeInForce> allTifs = fallbackTifsIfNeeded(or.tifs());
        final List<TimeInForce> ibalgoTifs = orderTypeDropDownMode().ibAlgo()
                ? ArrayUtils.filter(allTifs, (ICriteria) tif -> BaseUtils.equals(((TimeInForce) tif).token(), TimeInForceToken.DAY))
                : allTifs;
        m_tif.setData(ibalgoTifs);
        m_tif.processLabel();
        m_tif.checkVisibility();
    }

    // Rebuilds the lists from the current rules and, with unselect, clears the full dropdown's
    // selection.
    public final void updateOrderTypeControls(boolean unselect) {
        updateOrderTypeControls(provider().orderRules());
        if (unselect) {
            m_orderType.spinnerEditor().setSelectedItem(null);
            m_orderType.setValue(null);
        }
    }

    // Rebuilds the order type lists with listening stopped: algo mode with a non-empty algo list
    // uses synthetic algo tokens and clears a new order's filter; otherwise the rules' types feed
    // both rows. Algo parameters are then requested if needed and visibility rechecked.
    public final void updateOrderTypeControls(final OrderRulesResponse or) {
        if (or == null) {
            return;
        }

        m_callback.stopListen();

        final OrderTypeDropDownMode mode = orderTypeDropDownMode();
        final Collection value;

        final Collection ibalgoTokens = provider().ibalgoList();
        if (mode.ibAlgo() && !S.isNull(ibalgoTokens)) {
            value = OrderTypeToken.populateIbalgoSynheticTokens(ibalgoTokens);
            if (isNewOrder() && m_orderType.filter() != null) {
                S.log("OrderEntryDataHolder.updateOrderTypeControls: IBALGO selected, clear OrderType filter");
                m_orderType.filter(null);
            }

        } else {
            value = convertOrderTypes(or.getOrderTypes(true));
            m_simplifiedOrderType.setData(new ArrayList<>(value));
        }

        m_orderType.setData(new ArrayList<>(value));

        m_orderType.syncFakeServiceControls(or, orderTypeDropDownMode(), isTransmitted());

        m_callback.startListen();

        requestAlgoParametersIfNeeded();
        checkVisibility();
    }

    // Falls back to basic mode when the rules say the contract is not algo eligible, rebuilds the
    // lists and reapplies the last order data.
    public void processIbalgoConfig() {
        if (orderTypeDropDownMode().ibAlgo()) {
            final OrderRulesResponse orderRules = provider().orderRules();
            if (orderRules != null && !orderRules.algoEligible()) {
                orderTypeDropDownMode(OrderTypeDropDownMode.BasicMode);
            }
        }

        m_callback.stopListen();
        updateOrderTypeControls(false);
        m_callback.startListen();

        updateMainFromAbstractData(lastData());

        checkLabels();
    }

    // New orders get default algo parameter rows; existing ones get rows filled from their last
    // data.
    public void processIbalgoParameters() {
        if (isNewOrder()) {
            final List orderParameters = m_algoAttributes.onOrderTypeChanged(true);
            updateAlgoParamsIfNeeded(orderParameters);
        } else {
            final List orderParameters = m_algoAttributes.updateFromAbstractData(lastData(), false);
            updateAlgoParamsIfNeeded(orderParameters);
        }
    }

    // Refreshes only the main rows, with listening stopped.
    @Override
    public void updateMainFromAbstractData(final AbstractOrderData data) {
        m_callback.stopListen();
        updateFromAbstractData(data, m_mainRows, false, null);
        m_callback.startListen();
    }

    // Applies order data to the given rows and then resyncs every dependent part of the form.
    @Override
    public void updateFromAbstractData(final AbstractOrderData data, final java.util.List<AOrderParamItem> items, final boolean initAttached, final OrderRulesType orderRulesType) {
        super.updateFromAbstractData(data, items, initAttached, orderRulesType);

        String algoStrategy = null;
        // The algo strategy is taken only from initial data or data without a rules type.
        if (data != null && (OrderRulesType.initial(orderRulesType) || orderRulesType == null)) {
            algoStrategy = data.algoStrategy();
        }

        OrderTypeToken type = null;
        if (data != null) {
            type = BaseOrderEntryDataHolder.detectOrderType(data.getOrderType());
        }

        // An algo strategy switches to the matching algo mode (market when the order type is
        // MARKET) unless the user changed the order type; passing false keeps the order type
        // unmarked.
        if (BaseUtils.isNotNull(algoStrategy) && !m_orderType.changedByUser()) {
            orderTypeDropDownMode(BaseUtils.equals(type, OrderTypeToken.MARKET) ? OrderTypeDropDownMode.IbAlgoModeMarket : OrderTypeDropDownMode.IbAlgoModeLimit, false);
        }

        // On initial load of a MIDPRICE order the mid price intro is marked as shown, except for
        // status record data.
        if (!(data instanceof AbstractOrderData.StatusRecordOrderData) && orderRulesType == OrderRulesType.INITIAL) {
            markMidPriceIntroShownIfNeeded(type);
        }

        final SecType secType = SecType.get(provider().getRecord().secType());
        // Bond and fund orders force the quantity to update on a side change.
        final boolean bond = SecType.BOND == secType || SecType.FUND == secType;

        // Order type change updates skip this resync.
        if (orderRulesType != OrderRulesType.ORDER_TYPE_CHANGE) {
            syncSimplifiedOrderEntryMode();
        }

        if (data != null) {
            boolean state = orderIsDone();

            // Iterates a copy so rows can be added or removed during the updates.
            for (final AOrderParamItem item : new ArrayList<>(items)) {
                // A done order updates every row. Otherwise a row updates when it is updatable and
                // either forced for this rules type or not changed by the user, or when it forces
                // the update itself; nothing updates unless the data is available.
                final boolean updateIt = state
                        || !item.notUpdatable() && (forceOrderTypeChange(orderRulesType, item) || forceQuantityChange(orderRulesType, item, bond) || forcePriceCapChange(orderRulesType, item) || !item.changedByUser(orderRulesType))
                        || item.forceUpdate(orderRulesType);

                if (updateIt && data.dataAvailable()) {
                    item.update(data);
                }
            }
        }

        // After an order type change the trailing-only prices are cleared.
        if (orderRulesType == OrderRulesType.ORDER_TYPE_CHANGE) {
            resetLimitPriceAndOffsetIfNeeded();
            resetStopPriceIfNeeded();
        }

        if (m_account != null && m_account.getValue() != null) {
            m_pendingAccountAdapter.notifyAccountChanged(m_account.getValue());
        }

        checkVisibility();

        // Attached rows are initialised from presets after the current pass, once visibility is
        // settled.
        if (initAttached) {
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    initAttachedOrdersRowsFromPresets(getAttachOrderType(m_profitTakerSwitchCtrl, m_stopLossSwitchCtrl), AttachedOrderSectionLoadingMode.ON_PRESET_LOADING);
                }
            });
        }

        m_presetApplied.updateFromAbstractData(data, orderRulesType);

        // When no request is sent for missing algo parameters, the rows are rebuilt from this data
        // right away.
        if (!requestAlgoParametersIfNeeded()) {
            final List orderParameters = m_algoAttributes.updateFromAbstractData(data, isNewOrder());
            updateAlgoParamsIfNeeded(orderParameters);
        }

        onQuantityChanged(false);
        updateAccountDataPosition(m_quantity.position());
        refreshEstimateAndValidateFracAndCashSetup();

        // Resynced again because the updated rows may change compatibility.
        syncSimplifiedOrderEntryMode();

        showOrHideAdditionalInfoViewOtherParameters(SimplifiedModeState.UPDATE);

        switchCashModeIfCryptoAndUpdateUI();

        provider().requestClarification();
        updateTifControl(provider().orderRules());

        // Initial data also applies the TIF default value restriction.
        if (OrderRulesType.initial(orderRulesType)) {
            m_tif.applyDefaultValueRestriction();
        }
    }

    // Shows the clarification and, in the simplified view, a one-line summary of the hidden
    // parameters under the form.
    public final void showOrHideAdditionalInfoViewOtherParameters(SimplifiedModeState state) {
        final boolean showSimplifiedView = isSimplifiedOrderEntryView();

        final IOrderEditProvider provider = provider();

        // The area is shown in the simplified view or whenever a clarification exists.
        final int viewsVisibility = (showSimplifiedView || m_clarification != null) ? View.VISIBLE : View.GONE;

        m_additionalInfoViewOtherParametersContainer.setVisibility(viewsVisibility);
        m_additionalInfoViewOtherParamsText.setVisibility(viewsVisibility);

        StringBuilder sb = new StringBuilder();

        if (BaseUtils.isNotNull(m_clarification)) {
            // if simplified view
            if (showSimplifiedView) {
                // In the simplified view the clarification's final period is dropped and "; " is
                // added before the summary, kept inside a closing font tag. For example "Buy 10."
                // becomes "Buy 10; ", and "<font>Buy 10.</font>" becomes "<font>Buy 10;</font> ".
                boolean needToAppendHtmlSpan = m_clarification.endsWith("</font>");

                String vBeforeCheck = needToAppendHtmlSpan ? m_clarification.replace("</font>", "") : m_clarification;
                String vAfterCheck = vBeforeCheck.endsWith(".") ? vBeforeCheck.substring(0, vBeforeCheck.length() - 1) : vBeforeCheck;
                String vAfterAppend = needToAppendHtmlSpan ? ";</font> " : "; ";
                vAfterCheck += vAfterAppend;

                sb.append(vAfterCheck);
            } else {
                sb.append(m_clarification);
            }
        }

        if (showSimplifiedView) {
            // summary of the parameters hidden in the simplified view
            sb.append(m_tif.rowLabel().getText() + ": " + BaseUtils.notNull(m_tif.getStringValue()));
            OrderType orderType = getOrderType();
            if (orderType != null && m_tif.getOutsideRTH() && isShowORTH(orderType, m_tif.getValue())) {
                sb.append(", ");
                sb.append(L.getString(R.string.OUTSIDE_RTH));
                sb.append(": ");
                sb.append(L.getString(R.string.YES));
            }
            if (orderType != null && m_tif.getUsePriceManagementAlgo() && isShowUseAlgo(orderType, m_tif.getValue())) {
                sb.append(", ");
                sb.append(L.getString(R.string.USE_PRICE_MANAGEMENT_ALGO));
                sb.append(": ");
                sb.append(L.getString(R.string.YES));
            }
            if (orderType != null && orderType.allowsDisplaySize()
                    && m_displaySize.hasValidValue()) {
                sb.append(", ");
                sb.append(m_displaySize.rowLabel().getText() + ": " + m_displaySize.getStringValue());
            }

            final OrderConditionsController controller = orderConditionsController();
            String conditions = controller != null ? controller.getValue() : null;
            if (BaseUtils.isNotNull(conditions)) {
                // Conditions are stored as JSON; only their count and whether they cancel or
                // submit the order are shown.
                final OrderConditionsMessage rawCond = new GsonBuilder().create().fromJson(BaseUtils.notNull(conditions), OrderConditionsMessage.class);
                final OrderConditionDetails message = rawCond.getOrderConditions();
                if (S.isNotNull(message.getConditionList())) {
                    sb.append(", ");
                    sb.append(L.getString(message.isCancelOrder() ? R.string.CANCEL_IF : R.string.SUBMIT_IF));
                    sb.append(": ");
                    sb.append(message.getConditionList().size());
                }
            }
        }
        // The text is rendered as HTML.
        m_additionalInfoViewOtherParamsText.setText(Html.fromHtml(CL.applyAllWhiteLabeledTags(sb.toString())));

        // INIT_STAGE skips the provider's button and menu refresh.
        if (state != SimplifiedModeState.INIT_STAGE) {
            provider.checkButtons();
            provider.syncPageConfigMenu();
        }
    }

    // ON_ATTACHED_ORDER_TYPE_CHANGE fills attached prices and TIFs with defaults;
    // ON_PRESET_LOADING leaves them to the presets.
    public enum AttachedOrderSectionLoadingMode {
        ON_ATTACHED_ORDER_TYPE_CHANGE,
        ON_PRESET_LOADING
    }

    // Replaces the algo parameter rows both in the list and in this holder, then rechecks the algo
    // attribute conditions.
    public final void updateAlgoParamsIfNeeded(List<AOrderParamItem> algoParameters) {
        if (S.isNotNull(m_ibAlgoParams)) {
            removeAll(m_ibAlgoParams);
            m_ibAlgoParams.clear();
        }
        if (S.isNotNull(algoParameters)) {
            m_ibAlgoParams.addAll(algoParameters);
            addAll(m_ibAlgoParams);
        }
        m_algoAttributes.checkEnabledConditions(); // update algo attributes
    }

    // Sets the mode with listening stopped and without marking the order type as changed.
    public void restoreOrderTypeDropDownMode(OrderTypeDropDownMode mode) {
        m_callback.stopListen();
        orderTypeDropDownMode(mode, false);
        m_callback.startListen();
    }

    @Override
    public void orderTypeDropDownMode(OrderTypeDropDownMode mode) {
        orderTypeDropDownMode(mode, true);
    }

    // With c true, a real mode change marks the order type as changed by the user. Switching
    // between basic and algo modes rebuilds and clears the order type list; algo parameters, bot
    // section, header, limit price editor, preview and estimates are refreshed every time.
    public final void orderTypeDropDownMode(OrderTypeDropDownMode mode, boolean c) {
        OrderTypeDropDownMode oldMode = orderTypeDropDownMode();
        super.orderTypeDropDownMode(mode);
        if (c) {
            if (oldMode != mode)
                m_orderType.changedByUser(true);
        }
        updateTifControl(provider().orderRules()); // since tif control depends on orderTypeDropDownMode

        // when switching between basic <-> price algo we need to update control that depends on them
        if (oldMode.basic() && mode.ibAlgo() || oldMode.ibAlgo() && mode.basic()) {
            updateOrderTypeControls(true);
        }

        processIbalgoParameters();

        m_orderType.syncBotSection();
        checkAttachOrderHeaderVisibility();
        m_limitPrice.syncLabelAndEditor();
        collapsePreview();
        refreshEstimateAndValidateFracAndCashSetup();
    }

    // The header is shown only in algo mode with attachments allowed and the attach button
    // clicked.
    public final void checkAttachOrderHeaderVisibility() {
        if (m_attachOrdersHeader == null)
            return;
        if (orderTypeDropDownMode().ibAlgo() && isAttachedOrderAllowed() && m_attachOrdersButtonCtrl.isClicked())
            m_attachOrdersHeader.setVisibility(View.VISIBLE);
        else
            m_attachOrdersHeader.setVisibility(View.GONE);
    }

    // On an order type change in basic mode, both order type rows are updated even if the user
    // changed them.
    public final boolean forceOrderTypeChange(OrderRulesType type, AOrderParamItem sender) {
        return OrderRulesType.ORDER_TYPE_CHANGE == type
            && (sender == m_orderType || sender == m_simplifiedOrderType)
            && orderTypeDropDownMode().basic();
    }

    // The quantity is forced to update on a side change when the flag is set;
    // updateFromAbstractData passes the bond or fund flag.
    public final boolean forceQuantityChange(OrderRulesType type, AOrderParamItem sender, boolean changeViaTakeLeftoversButton) {
        return (changeViaTakeLeftoversButton && OrderRulesType.SIDE_CHANGE == type && sender == m_quantity);
    }

    // The price cap is forced to update on a price cap rules change.
    public final boolean forcePriceCapChange(OrderRulesType type, AOrderParamItem sender) {
        return OrderRulesType.priceCapChange(type) && sender == m_priceCap;
    }

    // Fills the attached rows from the default preset of the current order rules; the type of the
    // given rules decides whether the profit taker or stop loss part is used.
    public void addAttachedOrderFromSecondaryRules(OrderRulesResponse rules) {
        OrderRulesType type = rules.type();
        OrderRulesResponse m_lastOrderRulesResponse = m_provider.orderRules();
        OrderPreset preset = m_lastOrderRulesResponse != null && m_lastOrderRulesResponse.orderPresets() != null
            ? m_lastOrderRulesResponse.orderPresets().defaultOrderPreset() : null;

        if (preset != null) {
            if (OrderRulesType.ATTACH_PROFIT_TAKER == type) {
                final OrderPreset profitTaker = preset.profitTaker();
                if (profitTaker != null)
                    m_profitTakerLmtPrice.setValue(profitTaker.limitPrice());
            } else if (OrderRulesType.ATTACH_STOP_LOSS == type) {
                final OrderPreset stopLoss = preset.stopLoss();
                if (stopLoss != null) {
                    OrderTypeToken orderType = stopLoss.orderType();
                    // The stop loss type comes from the preset order type key, and its prices are
                    // set only when the preset has them.
                    m_stopLossType.setValue(AttachStopType.get(orderType.key()));

                    Double limitPrice = stopLoss.limitPrice();
                    if (limitPrice != null)
                        m_stopLossLmtPrice.setValue(limitPrice);

                    Double stopPrice = stopLoss.stopPrice();
                    if (stopPrice != null)
                        m_stopLossStpPrice.setValue(stopPrice);
                }
            }
        }
    }

    // Resets the form to the given data: read-only manual time, no last-modified quantity control,
    // fresh values, reset dropdown editors, and each item replayed through the previous-value
    // handler with no previous value.
    public void resetUI(AbstractOrderData data) {
        m_manualOrderTime.setReadOnlyMode();

        setLastModifiedQuantityControl(ControlType.NOT_MODIFIED);
        updateFromAbstractData(data);

        for (AOrderParamItem item : this) {
            if (item instanceof OrderParamItemDropDown)
                ((OrderParamItemDropDown) item).resetSpinnerEditor();

            orderChangeWithPrevValue(item, item.currentValue(), null);
        }
    }

    public void resetNotUpdatable() {
        for (AOrderParamItem item : this)
            item.notUpdatable(false);
    }

    // True as soon as any row is changed by the user, optionally ignoring the two order type rows
    // and the quantity row.
    @Override
    public boolean isChangedByUser(boolean skipTypeRelatedPairs, boolean skipQuantity, boolean ignoreChangeFlag) {
        boolean hasUserSettings = false;
        for (AOrderParamItem item : this) {
            if (item.changedByUser()) {
                if ((skipTypeRelatedPairs && (item == m_orderType || item == m_simplifiedOrderType))
                        || (skipQuantity && item == m_quantity)) {
                    //skip this param
                } else {
                    hasUserSettings = true;
                    break;
                }
            }
        }
        return hasUserSettings;
    }

    // Labels and the attached container are refreshed when the screen resumes.
    public void onResume() {
        checkLabels();
        if (null != m_account)
            m_account.onResume();
        checkAttachOrdContainerVisibility();
    }

    // Applies label mode to every editable row; allocation and option account rows stay labels
    // while in edit mode, and the limit price is a label for a working algo market order.
    @Override
    public void checkLabels() {
        boolean labelMode = isLabelMode();
        if (null != m_account)
            m_account.globalLabelMode(labelMode);
        //in edit mode we don't allow switch Allocation Method to label mode/edit mode -> force to always edit mode
        m_allocationMethods.setLabel(labelMode || m_allocationMethods.inEditMode());
        //in edit mode we don't allow switch Allocation or Allocation Pct Change to label mode/edit mode -> force to always edit mode
        m_allocationPctChange.setLabel(labelMode || m_allocationPctChange.inEditMode());

        m_quantity.setLabel(labelMode);
        if (null != m_estimatedQuantity)
            m_estimatedQuantity.setLabel(labelMode);
        m_tif.setLabel(labelMode);
        m_tifProfitTakerOrder.setLabel(labelMode);
        m_tifStopLossOrder.setLabel(labelMode);

        m_orderType.setLabel(labelMode);
        m_simplifiedOrderType.setLabel(labelMode);
        m_limitPrice.setLabel(labelMode || ibAlgoMarketWorkingOrder());
        m_priceCap.setLabel(labelMode);
        m_trailing.setLabel(labelMode);
        m_trailAmountUnit.setLabel(labelMode);

        m_stopPrice.setLabel(labelMode);
        m_triggerPrice.setLabel(labelMode);
        m_relOffset.setLabel(labelMode);
        m_relPct.setLabel(labelMode);
        m_displaySize.setLabel(labelMode);

        //in edit mode we don't allow switch Opt Account to label mode/edit mode -> force to always edit mode
        m_optAccount.setLabel(labelMode || m_optAccount.inEditMode());

        m_limitPriceOffset.setLabel(labelMode);

        // Forced editable fields are unlocked last so they override the label mode set above.
        if (labelMode) {
            enableForcedEditableFields();
        }
    }

    // True when the order data lists the limit price's fix id among its forced editable fields.
    public boolean limitPriceForceEditable() {
        boolean forced = false;
        AbstractOrderData last_data = lastData();

        if (last_data != null && last_data.dataAvailable()) {
            List<Integer> forcedEditableFields = (List<Integer>) last_data.getForcedEditableFields();
            if (!S.isNull(forcedEditableFields)) {
                forced = forcedEditableFields.contains(m_limitPrice.fixId());
            }
        }

        return forced;
    }

    // Every row whose fix id the order data lists as forced editable leaves label mode.
    public final void enableForcedEditableFields() {
        // force to enabled editing for fields defined in forcedEditableFields
        AbstractOrderData last_data = lastData();
        List<Integer> forcedEditableFields = null;

        if (last_data != null && last_data.dataAvailable()) {
            forcedEditableFields = (List<Integer>) last_data.getForcedEditableFields();
        }

        if (forcedEditableFields != null) {
            for (AOrderParamItem item : this) {
                if (forcedEditableFields.contains(item.fixId())) {
                    item.setLabel(false);
                }
            }
        }
    }

    // Clamps the display size to the order size in shares, posted through the scroll view's
    // handler or run at once when there is none. For example a display size of 500 on a 200-share
    // order becomes 200.
    public void adjustDisplaySize() {
        // delay to the place after all controls are created
        Handler handler = scroll().getHandler();
        Runnable task = () -> {
            Double displaySize = m_displaySize.getValue();
            Double quantity = getOrderSizeInShares();

            // when displaySize > quantity then set displaySize = quantity, otherwise - leave unchanged
            if (displaySize != null && OrderUtils.isValidDouble(displaySize)
                && quantity != null && displaySize > quantity) {
                m_displaySize.setValue(quantity);
            }
        };

        if (handler != null) {
            handler.post(task); // execute delayed task on UI thread
        } else {
            task.run(); // execute immediately
        }
    }

    // Final setup once all rows exist: relative percent rule and step, the main row list, hidden
    // rows and the dominant price map.
    private void postInit() {
        if (null != m_account)
            m_account.postInit();
        //set rule for relative order part, which uses % as input
        m_relPct.rule(PriceRule.createDefault());
        // The relative percentage changes by 0.01 per step.
        m_relPct.increment(0.01);

        m_mainRows.add(m_statusBar);
        if (null != m_account)
            m_mainRows.add(m_account);
        m_mainRows.add(m_action);
        m_mainRows.add(m_decisionMaker);
        m_mainRows.add(m_quantity);
        m_mainRows.add(m_tif);
        m_mainRows.add(m_tifDuration);
        m_mainRows.add(m_overnightTradingSwitch);
        m_mainRows.add(m_orderType);
        m_mainRows.add(m_simplifiedOrderType);
        m_mainRows.add(m_orderSubtype);
        m_mainRows.add(m_limitPrice);
        m_mainRows.add(m_limitPriceOffset);
        m_mainRows.add(m_priceCap);
        m_mainRows.add(m_trailing);
        m_mainRows.add(m_trailAmountUnit);
        m_mainRows.add(m_stopPrice);
        m_mainRows.add(m_triggerPrice);
        m_mainRows.add(m_relOffset);
        m_mainRows.add(m_relPct);
        m_mainRows.add(m_displaySize);
        m_mainRows.add(m_manualOrderTime);
        m_mainRows.add(m_optAccount);
        m_mainRows.add(m_allocationMethods);
        m_mainRows.add(m_allocationPctChange);

        // add attach orders controls
        m_mainRows.add(m_attachOrdersButtonCtrl);
        m_mainRows.add(m_profitTakerSwitchCtrl);
        m_mainRows.add(m_stopLossSwitchCtrl);
        m_mainRows.add(m_attachOrderDescriptionCtrl);

        OrderConditionsController orderConditionsController = orderConditionsController(); // add conditions controller
        if (orderConditionsController != null)
            m_mainRows.add(orderConditionsController);

        OneCancelsAnotherController oneCancelsAnotherController = oneCancelsAnotherController(); // add one cancels another controller
        if (oneCancelsAnotherController != null)
            m_mainRows.add(oneCancelsAnotherController);

        //add main rows first
        this.addAll(m_mainRows);

        // add hidden rows
        add(m_tifProfitTakerOrder);
        add(m_profitTakerLmtPrice);

        add(m_stopLossStpPrice);
        add(m_stopLossType);
        add(m_stopLossLmtPrice);
        add(m_tifStopLossOrder);
        if (null != m_estimatedQuantity)
            add(m_estimatedQuantity);

        // set visible: false to Status, Action and Order Subtype
        m_statusBar.setContainerVisible(false);
        m_action.setContainerVisible(false);
        m_orderSubtype.setContainerVisible(false);

        // fill m_dominantPriceMap table
        m_dominantPriceMap.put(OrderTypeToken.LIMIT, m_limitPrice);
        m_dominantPriceMap.put(OrderTypeToken.MIDPRICE, m_priceCap);
        m_dominantPriceMap.put(OrderTypeToken.STOP, m_stopPrice);
        m_dominantPriceMap.put(OrderTypeToken.STOP_LIMIT, m_stopPrice);
        m_dominantPriceMap.put(OrderTypeToken.MIT, m_triggerPrice);
        m_dominantPriceMap.put(OrderTypeToken.LIT, m_triggerPrice);
        m_dominantPriceMap.put(OrderTypeToken.TRAILING_STOP, m_stopPrice);
        m_dominantPriceMap.put(OrderTypeToken.RELATIVE, m_stopPrice);
        m_dominantPriceMap.put(OrderTypeToken.LIMITONCLOSE, m_limitPrice);
        m_dominantPriceMap.put(OrderTypeToken.TRAILING_STOP_LIMIT, m_stopPrice);

        m_attachOrderDescriptionCtrl.setSimplifiedView(isSimplifiedOrderEntryView());
    }

    // Copies the order types into a plain list for the dropdowns.
    public static List<OrderType> convertOrderTypes(ArOrderType ordersList) {
        List<OrderType> sources = new ArrayList<>();
        for (OrderType o : ordersList) {
            sources.add(o);
        }
        return sources;
    }

    // it is possible not to support any order type.
    @Override
    public boolean orderTypeIsSupported() {
        // False when no order type is selected, since the token is then NULL.
        return orderTypeToken().supported();
    }

    // NULL instead of null when no type is selected, so callers can compare tokens directly.
    @Override
    public OrderTypeToken orderTypeToken() {
        OrderType orderType = getOrderType();
        return orderType != null ? orderType.token() : OrderTypeToken.NULL;
    }

    public boolean isLimitSupported() {
        //when algo mode switches all params has been pre-checked i.e. manual order type unsupported any lmt price
        //so, cannot retrieve ORDER TYPE token and need to force display Lmt Price
        return orderTypeToken().supportsLimitPrice() || orderTypeDropDownMode().isAlgoMarket();
    }

    // Depends only on the selected account.
    @Override
    public boolean isManualOrderTimeSupported() {
        return Account.isManualOrderTimeRequired(account());
    }

    public boolean isMidPrice() {
        return orderTypeToken() == OrderTypeToken.MIDPRICE;
    }

    public boolean isLimit() {
        return orderTypeToken() == OrderTypeToken.LIMIT;
    }

    @Override
    public OrderType orderType() {
        return getOrderType();
    }

    public boolean isStopPriceSupported() {
        return orderTypeToken().supportsStopPrice();
    }

    // True for the four if-touched types: LIT, MIT and their trailing forms.
    public final boolean supportsIfTouchedPrice() {
        OrderTypeToken type = orderTypeToken();
        return type == OrderTypeToken.LIT || type == OrderTypeToken.MIT || type == OrderTypeToken.TRAILING_LIT || type == OrderTypeToken.TRAILING_MIT;
    }

    public boolean isTrailing() {
        OrderTypeToken type = orderTypeToken();
        return type == OrderTypeToken.TRAILING_STOP || type == OrderTypeToken.TRAILING_STOP_LIMIT
                || type == OrderTypeToken.TRAILING_LIT || type == OrderTypeToken.TRAILING_MIT;
    }

    public boolean isMitOrLit() {
        return isMitOrLit(orderTypeToken());
    }

    public static boolean isMitOrLit(OrderTypeToken token) {
        return token == OrderTypeToken.MIT || token == OrderTypeToken.LIT;
    }

    public boolean isRelative() {
        return orderTypeToken() == OrderTypeToken.RELATIVE;
    }

    public boolean isTrailingStop() {
        return orderTypeToken() == OrderTypeToken.TRAILING_STOP;
    }

    public boolean isTrailingStopLimit() {
        return orderTypeToken() == OrderTypeToken.TRAILING_STOP_LIMIT;
    }

    // A trailing stop limit order that is active and already triggered.
    public boolean isTrailingStopLmtTriggered() {
        return isTrailingStopLimit() && !isInactive() && isTriggered();
    }

    public final boolean isShowORTHProfitTaker(final OrderType orderType, final TimeInForce tif) {
        return isShowORTH(orderType, tif);
    }

    public final boolean isShowORTHStopLoss(final AttachStopType stopLossType, final TimeInForce tif) {
        // False while no stop loss type is chosen.
        return stopLossType != null && isShowORTH(getOrderTypeByToken(stopLossType.orderTypeToken()), tif);
    }

    // Outside-RTH is offered only in basic mode, for a type that allows it and a TIF that supports
    // it.
    public boolean isShowORTH(final OrderType orderType, final TimeInForce tif) {
        return orderTypeDropDownMode().basic() && orderType != null && orderType.allowsOutsideRTH() && tif != null && tif.isRthSupported();
    }

    // The price management algo option also needs the global feature flag.
    public boolean isShowUseAlgo(final OrderType orderType, final TimeInForce tif) {
        return AllowedFeatures.s_enablePriceAlgoAttribute.get() && orderType != null && orderType.allowsUseAlgo() && tif != null && tif.isUseAlgoSupported();
    }

    // Searches the full dropdown's data even in the simplified view and returns the first type
    // with the token, or null.
    public OrderType getOrderTypeByToken(final OrderTypeToken orderTypeToken) {
        if (orderTypeToken != null) {
            for (OrderType orderType : m_orderType.data()) {
                if (orderTypeToken.equals(orderType.token())) {
                    return orderType;
                }
            }
        }
        return null;
    }

    // Builds a request for the given contract without account or TIF checks and without attached
    // orders; any exception yields null.
    private CreateOrderRequest createOrderRequestForAmount(String amount) {
        CreateOrderRequest request = null;

        try {
            request = createOrderRequest(amount, null, null, null,
                    false, null, false, false, false);
        } catch (Exception e) {
            /* NOP */
        }

        return request;
    }

    // Only the TIF is verified; a placeholder select account is dropped from the result.
    public final OrderDataParcelable createDataForIbot() throws InvalidDataException {
        OrderDataParcelable orderDataParcelable = OrderDataParcelable.createFromOrderRequest(this.createOrderRequest(null, null, null, null,
            false, null, false, true, false));
        String accountId = orderDataParcelable.getAccount();
        if (accountId != null && S.equalsIgnoreCase(accountId.toString(), Account.SELECT.accountOrAllocId()))
            orderDataParcelable = orderDataParcelable.account(null);
        return orderDataParcelable;
    }

    // By position the arguments become conidExch, parentOrderId, octGrpPrefix, blockOrder,
    // isAttachedOrder and accountId; both verifications are on, and outsideRth is passed as
    // shouldAttachOCAGroup.
    public CreateOrderRequest createOrderRequest(String groupId, Long allocationProfileId, String accText, Boolean sendCancelExistingOrder,
        boolean digitalsRequest, final String cqgToken, boolean outsideRth) throws InvalidDataException {

        return createOrderRequest(groupId, allocationProfileId, accText, sendCancelExistingOrder, digitalsRequest, cqgToken, true,
            true, outsideRth);
    }

// Builds order requests and their attached child orders from the order entry form.
  //-------------------------------------------------------------------------

  public CreateOrderRequest createOrderRequest(String conidExch
      , Long parentOrderId
      , String octGrpPrefix
      , Boolean blockOrder
      , boolean isAttachedOrder
      , String accountId
      , boolean verifyAccountHintSelected
      , boolean verifyTifSelected
      , boolean shouldAttachOCAGroup) throws InvalidDataException {
    // Reads the order type and, in algo mode, the strategy and its parameters before anything is
    // validated.
    OrderType orderType = getOrderType();
    String ibalgoStrategy = null;
    String ibalgoStrategyParams = null;
    if (orderTypeDropDownMode().ibAlgo()) {
      ibalgoStrategy = ibalgoStrategy();
      ibalgoStrategyParams = m_algoAttributes.getStrategyParameters();
    }
    TimeInForce tif = m_tif.getValue();
    if (verifyTifSelected) {
      validateOrderTypeAndTif(orderType, tif);
    }
    // an explicitly given account wins over the one selected in the form
    String orderAccountId;
    // An explicit account id wins; otherwise the form's account, or the global account when there
    // is no account row.
    if (accountId != null) {
      orderAccountId = accountId;
    } else {
      Account account = (m_account != null) ? m_account.getValue() : Control.instance().account();
      // The select placeholder is rejected only when verification is requested.
      if (Account.isSelectHint(account) && verifyAccountHintSelected) {
        String errMessage = L.getString(R.string.YOU_MUST_SPECIFY_ACCOUNT);
        throw new InvalidDataException(errMessage);
      }
      orderAccountId = account.accountOrAllocId();
    }
    String tifCode = getTifCode(m_tif);
    Character side = side();
    Double quantity = getOrderSize();
    // Hidden rows contribute null, so values kept from another order type are not sent.
    Double displaySize = m_displaySize.isVisible() ? m_displaySize.getValue() : null;
    // MIDPRICE orders send the price cap unless it is the none value; other orders send the
    // visible, non-empty limit price.
    Double limitPrice = isMidPrice()
        ? (!PriceRule.isNoneValue(m_priceCap.getValue()) ? m_priceCap.getValue() : null)
        : (m_limitPrice.isVisible() && !PriceRule.isEmptyValue(m_limitPrice.getValue()))
            ? m_limitPrice.getValue() : null;
    Double stopPrice = getStopPriceForOrderRequest();
    Double posOffset = m_relOffset.isVisible() ? m_relOffset.getValue() : null;
    Double posPct = null;
    if (m_relPct.isVisible() && m_relPct.getValue() != null) {
      // Capped at 100 and turned into a fraction: 12.5 becomes 0.125, 250 becomes 1.0.
      posPct = Math.min(100.0, m_relPct.getValue().doubleValue()) / 100d;
    }
    Double trailingAmt = m_trailing.isVisible() ? m_trailing.getValue() : null;
    // Outside-RTH is sent as true only when the option is visible and set.
    Boolean outsideRTH = m_tif.getORTHVisibility() && m_tif.getOutsideRTH();
    Character allocationMethod = (Character) m_optAccount.getValue();
    // Double.MAX_VALUE in the offset means no value and is sent as null.
    Double lmtPriceOffset = m_limitPriceOffset.isVisible()
        && m_limitPriceOffset.getValue() != null
        && m_limitPriceOffset.getValue().doubleValue() != Double.MAX_VALUE
        ? m_limitPriceOffset.getValue() : null;
    String trailAmountUnit = m_trailAmountUnit.isVisible()
        && BaseUtils.isNotNull((CharSequence) m_trailAmountUnit.getValue())
        ? m_trailAmountUnit.getValue() : null;
    String decisionMaker = getDecisionMakerCode();
    Boolean usePriceManagementAlgo = m_tif.getUsePriceManagementAlgo();
    boolean hasManualOrderTime = m_manualOrderTime.isVisible();
    CreateOrderRequest req = new CreateOrderRequest(orderAccountId, conidExch
        , side, quantity, displaySize, orderType.token().key()
        , limitPrice, stopPrice, posOffset, posPct, trailingAmt
        , tifCode, null, null, parentOrderId, outsideRTH
        , allocationMethod, octGrpPrefix, null, blockOrder
        , lmtPriceOffset, trailAmountUnit, decisionMaker, usePriceManagementAlgo
        , isCashQuantityMode());
    req.hasUiManualTime(hasManualOrderTime);
    // The manual time is sent only while its row is visible.
    req.manualOrderTime(hasManualOrderTime ? m_manualOrderTime.getValuesInMilliSeconds() : null);
    req.algoStrategy(ibalgoStrategy);
    req.algoStrategyParams(ibalgoStrategyParams);
    AllocationMethods allocMethod = allocationMethod();
    // The allocation method key is sent only while a group allocation is selected.
    req.allocationMethod(allocMethod != null ? Character.valueOf(allocMethod.getKey()) : null);
    if (allocMethod == AllocationMethods.PctChange)
      req.allocationPctChange(m_allocationPctChange.getValue());
    // Cash orders never carry attached children.
    if (!isCashQuantityMode() && isAttachedOrder)
      attachChildren(req);
    if (shouldAttachOCAGroup)
      attachOCAGroup(req);
    OrderConditionsController orderConditionsController = orderConditionsController();
    // Conditions are sent only when the order type allows them and the list is non-empty; only the
    // inner conditions object is serialised back to JSON.
    if (orderConditionsController != null && orderType.allowConditions()) {
      String json = orderConditionsController.getValue();
      OrderConditionsMessage orderConditionsMessage = BaseUtils.isNotNull(json)
          ? new GsonBuilder().create().fromJson(json, OrderConditionsMessage.class)
          : null;
      if (orderConditionsMessage != null && !S.isNull(orderConditionsMessage.getOrderConditions().getConditionList()))
        req.conditionsJson(new GsonBuilder().create().toJson(orderConditionsMessage.getOrderConditions()));
    }
    return req;
  }

  // The decision maker id is sent only while its row is visible and holds a value.
  public final String getDecisionMakerCode() {
    Object decisionMaker = m_decisionMaker.getValue();
    return (m_decisionMaker.isVisible() && decisionMaker != null)
        ? ((DecisionMakersDataManager.DecisionMaker) decisionMaker).id() : null;
  }

  // MIT and LIT orders send the trigger price as their stop price; other types send the visible
  // stop price.
  public final Double getStopPriceForOrderRequest() {
    Double stopPrice = null;
    if (isMitOrLit()) {
      stopPrice = m_triggerPrice.isVisible() ? m_triggerPrice.getValue() : null;
    } else {
      stopPrice = m_stopPrice.isVisible() ? m_stopPrice.getValue() : null;
    }
    return stopPrice;
  }

  // Builds the secondary rules request from the valid values of the form, or logs an error and
  // returns null when the order type is invalid.
  @Override
  public JSONObject createSecondaryOrderRulesRequestPresets(OrderRulesType type
      , boolean isPreview) {

    JSONObject request;
    OrderType orderType = getOrderType();
    if (m_orderType.isValidValue(orderType)) {
      AttachStopType stopLossType = (AttachStopType) m_stopLossType.getValue();
      String secondaryOrderType = null;
      // The stop loss type is included only after the user chose a valid one.
      if (m_stopLossType.changedByUser()) {
        if (stopLossType != null && m_stopLossType.isValidValue(stopLossType)) {
          secondaryOrderType = stopLossType.orderTypeToken().displayShortName();
        }
      }

      Object quantity = getValidValue(m_quantity);
      boolean isForAmount = isCashQuantityMode();

      // The quantity fills the quantity slot, or the amount slot in cash mode.
      request = OrderPresets.createSecondaryOrderRulesRequest(priceRule(), type
          , isPreview
          , !isForAmount ? quantity : null
          , isForAmount ? quantity : null
          , getValidValue(m_displaySize)
          , orderType.token().displayShortName()
          , getValidValue(isMidPrice() ? m_priceCap : m_limitPrice)
          , getValidValue(m_stopPrice)
          , getValidValue(m_triggerPrice)
          , getValidValue(m_relOffset)
          , getValidValue(m_trailing)
          , m_tif.hasValidValue() ? OrderEntryDataHolder.getTifCode(m_tif) : null
          , m_tif.getOutsideRTH()
          , getValidValue(m_trailAmountUnit)
          , secondaryOrderType
          , getValidValue(m_stopLossStpPrice)
          , getValidValue(m_stopLossLmtPrice)
      );
    } else {
      request = null;
      S.err("Cannot request order rules as the order type is invalid");
    }
    return request;
  }

  // Invalid values are reported as null.
  public final Object getValidValue(final AOrderParamItem item) {
    return item.hasValidValue() ? item.getValue() : null;
  }

  // Reads the amount from the preview header text by taking its first space-separated token, so
  // "250.00 USD" gives 250.00; without a header, text or token the result is Double.MAX_VALUE.
  public Double getOrderPreviewAmount() {
    Double result;
    Double invalidValue = Double.MAX_VALUE;
    if (m_previewOrderHeader == null)
      result = invalidValue;
    else {
      TextView textView = m_previewOrderHeader.amount();
      if (textView == null)
        result = invalidValue;
      else {
        // the amount text is "<number> <currency>", only the number is taken
        ArString parts = StringUtils.stringSplit(textView.getText().toString(), " ");
        result = (parts != null && !parts.isEmpty())
            ? NumberUtils.stringToDouble(parts.getString(0)) : invalidValue;
      }
    }

    return result;
  }

  // The order data may adjust the form's quantity when present.
  public Double getOrderSize() {
    Double size = m_quantity.getValue();
    AbstractOrderData orderData = lastData();
    if (orderData != null)
      size = orderData.getOrderSize(size);
    return size;
  }

  /**
   * Size of the order in shares; for an order by cash amount the amount is divided
   * by the estimated price.
   */
  public Double getOrderSizeInShares() {
    Double size = getOrderSize();
    if (size == null) return size;

    // In cash mode the amount is divided by the estimated price, for example 1000 at a price of
    // 250 gives 4 shares; without a usable price the amount is returned unchanged.
    if (isCashQuantityMode()) {
      Double price = calculatePriceForAmount();
      size = !S.isNull(price) ? size / price : size;
    }
    return size;
  }

  // Estimates the price through FractionalSizeUtils from the record or snapshot, a request built
  // for that contract and the current order rules.
  public Double calculatePriceForAmount() {
    OrderRulesResponse orderRulesResponse;
    IOrderEditProvider provider = provider();
    Record snapshot;
    snapshot = (provider != null) ? provider.getRecordOrSnapshot() : null;
    CreateOrderRequest req;
    req = createOrderRequestForAmount(snapshot != null ? snapshot.conidExch() : null);
    orderRulesResponse = provider != null ? provider.orderRules() : null;
    return FractionalSizeUtils.getPriceForAmount(snapshot, req, orderRulesResponse);
  }

  //-------------------------------------------------------------------------

  @Override
  public OrderDataParcelable getParcelable(OrderDataParcelable.ParcelableContext context) {
    // last data carries order details which are not held by the form controls
    AbstractOrderData data = lastData();
    // Status, parent id, attach types and timing fields are copied from the order data only when
    // it is available.
    boolean hasAbstractData = data != null && data.dataAvailable();

    Account account = m_account == null ? Control.instance().account() : m_account.getValue();
    Double displaySize = m_displaySize.getValue();
    OrderType ordType = getOrderType();
    Boolean isORTH = m_tif.getOutsideRTH();
    Boolean usePriceManagementAlgo = m_tif.getUsePriceManagementAlgo();
    Boolean usePriceManagementAlgoProfitTaker = m_tifProfitTakerOrder.getUsePriceManagementAlgo();
    Boolean usePriceManagementAlgoStopLoss = m_tifStopLossOrder.getUsePriceManagementAlgo();
    TimeInForce tif = m_tif.getValue();
    AttachStopType stopLossType = (AttachStopType) m_stopLossType.getValue();
    TimeInForce tifProfitTaker = m_tifProfitTakerOrder.getValue();
    TimeInForce tifStopLoss = m_tifStopLossOrder.getValue();
    Boolean isORTHProfitTaker = m_tifProfitTakerOrder.getOutsideRTH();
    Boolean isORTHStopLoss = m_tifStopLossOrder.getOutsideRTH();

    AOrderParamItem quantity = m_quantity;
    // For crypto orders last edited through the estimate row, that row's text is saved as the
    // quantity.
    if (isCrypto() && (getLastModifiedQuantityControl() == ControlType.ESTIMATED))
      quantity = m_estimatedQuantity;
    String quant = quantity.getStringValue();

    OrderConditionsController orderConditionsController = orderConditionsController();

    // Returns null while the holder is not visible.
    OrderDataParcelable op = isVisible()
        ? new OrderDataParcelable()
        .account(account != null ? account.accountOrAllocId() : null)
        .action(m_action.getStringValue())
        .displaySize(displaySize != null ? displaySize.toString() : null)
        .limitPrice((orderTypeDropDownMode().isAlgoMarket()) ? "" : m_limitPrice.getStringValue())
        .priceCap(m_priceCap.getStringValue())
        .optAccount(m_optAccount.getStringValue())
        .orderSubtype(m_orderSubtype.getStringValue())
        .orderType(OrderType.isNull(ordType) ? null : ordType.token().key())
        .outsideRTH(isORTH != null ? isORTH.toString() : null)
        .quantity(quant)
        .relOffset(m_relOffset.getStringValue())
        .relOffsetPct(m_relPct.getStringValue())
        .statusBGColor(hasAbstractData ? (String) data.getStatusBGColor() : null)
        .statusCumFil(m_statusBar.getStringValue())
        .statusFGColor(hasAbstractData ? (String) data.getStatusFGColor() : null)
        .stopPrice(m_stopPrice.getStringValue())
        .tif(tif != null ? tif.token().key() : null)
        .trailingAmount(m_trailing.getStringValue())
        .orderStatus(hasAbstractData ? (String) data.getOrderStatus() : "")
        .orderStatusDescription(hasAbstractData ? (String) data.getOrderStatusDescription() : "")
        .parentOrderId(hasAbstractData ? (String) data.getParentOrderId() : null)
        .profitTakerLmtPrice(m_profitTakerLmtPrice.getStringValue())
        .stopLossStpPrice(m_stopLossStpPrice.getStringValue())
        .stopLossType(stopLossType != null ? stopLossType.orderTypeToken().key() : null)
        .stopLossLmtPrice(m_stopLossLmtPrice.getStringValue())
        .limitPriceOffset(m_limitPriceOffset.getStringValue())
        .trailingAmountUnit(m_trailAmountUnit.getStringValue())
        .tifProfitTaker(tifProfitTaker != null ? tifProfitTaker.token().key() : null)
        .tifStopLoss(tifStopLoss != null ? tifStopLoss.token().key() : null)
        .outsideRTHProfitTaker(isORTHProfitTaker.toString())
        .outsideRTHStopLoss(isORTHStopLoss.toString())
        .attachOrderTypes(hasAbstractData ? data.getAttachOrderTypes() : null)
        .allocationMethod(m_allocationMethods.getValue() != null ? String.valueOf(m_allocationMethods.getValue().getKey()) : null)
        .allocationPctChange(m_allocationPctChange.getStringValue())
        .triggerPrice(m_triggerPrice.getStringValue())
        .profitTaker(isAttachedOrderAllowed() ? m_profitTakerSwitchCtrl.getStringValue(): AttachOrderDisplayStatus.Status.HIDDEN_CONTROLS.name())
        .stopLoss(isAttachedOrderAllowed() ? m_stopLossSwitchCtrl.getStringValue(): AttachOrderDisplayStatus.Status.HIDDEN_CONTROLS.name())
        .presetAppliedHidden(getPresetAppliedHidden())
        .decisionMaker(m_decisionMaker.getStringValue())
        .usePriceManagementAlgo(usePriceManagementAlgo != null ? usePriceManagementAlgo.toString() : null)
        .usePriceManagementAlgoProfitTaker(usePriceManagementAlgoProfitTaker != null ? usePriceManagementAlgoProfitTaker.toString() : null)
        .usePriceManagementAlgoStopLoss(usePriceManagementAlgoStopLoss != null ? usePriceManagementAlgoStopLoss.toString() : null)
        .manualOrderTime(m_manualOrderTime.getStringValue())
        .isInCash(isCashQuantityMode())
        .isActive(hasAbstractData ? data.isActive() : false)
        .algoStrategy(ibalgoStrategy())
        .algoStrategyParams(m_algoAttributes.getStrategyParameters())
        .tifDuration(hasAbstractData ? data.getTifDuration() : null)
        .endTime(hasAbstractData ? data.getEndTime() : null)
        .isEventTrading(hasAbstractData ? data.isEventTrading() : false)
        .orderJson(orderConditionsController != null ? orderConditionsController.getValue() : null)
        : null;
    return op;
  }
  //-------------------------------------------------------------------------

  private void attachChildren(CreateOrderRequest req) throws InvalidDataException {
    com.lannelor.shared.activity.orders.AttachOrderType attachOrderType =
        getAttachOrderType(m_profitTakerSwitchCtrl, m_stopLossSwitchCtrl);
    // NONE attaches nothing.
    if (attachOrderType != null && attachOrderType != com.lannelor.shared.activity.orders.AttachOrderType.NONE) {
      switch (attachOrderType) {
        case PROFIT_TAKER:
          addProfitTaker(req);
          break;
        case STOP_LOSS:
          addStopLoss(req);
          break;
        case BRACKET:
          addBracket(req);
          break;
        default:
          break;
      }
    }
  }

  // Any validation error is rethrown with the attach order prefix.
  public final void addProfitTaker(CreateOrderRequest req) throws InvalidDataException {
    try {
      req.addAttachedOrder(createTargetOrderRequest(req));
    } catch (InvalidDataException e) {
      throw new InvalidDataException(ATTACH_ORDER + ":\n" + e.getMessage());
    }
  }

  public final void addStopLoss(CreateOrderRequest req) throws InvalidDataException {
    try {
      req.addAttachedOrder(createStopLossOrderRequest(req));
    } catch (InvalidDataException e) {
      throw new InvalidDataException(ATTACH_ORDER + ":\n" + e.getMessage());
    }
  }

  // Both children are tried, stop loss first, and their errors are joined with ", " into one
  // exception.
  public final void addBracket(CreateOrderRequest req) throws InvalidDataException {
    // both children are tried so that all errors are reported together
    StringBuilder errors = new StringBuilder();
    try {
      req.addAttachedOrder(createStopLossOrderRequest(req));
    } catch (InvalidDataException e) {
      errors.append(e.getMessage());
    }
    try {
      req.addAttachedOrder(createTargetOrderRequest(req));
    } catch (InvalidDataException e) {
      BaseUIUtil.addSeparatorIfNeeded(errors, ", ");
      errors.append(e.getMessage());
    }
    if (errors.length() > 0) {
      throw new InvalidDataException(ATTACH_ORDER + ":\n" + errors.toString());
    }
  }

  // Hidden rows count as missing: prices become Double.MAX_VALUE and the type and TIF null before
  // validation. Every problem is collected before one exception is thrown.
  public final CreateOrderRequest createStopLossOrderRequest(CreateOrderRequest req) throws InvalidDataException {
    StringBuilder errors = new StringBuilder();
    double stopPrice = m_stopLossStpPrice.isVisible() ? S.safeUnbox(m_stopLossStpPrice.getValue(), Double.MAX_VALUE) : Double.MAX_VALUE;
    AttachStopType stopLossType = m_stopLossType.isVisible() ? (AttachStopType) m_stopLossType.getValue() : null;
    TimeInForce tif = m_tifStopLossOrder.isVisible() ? m_tifStopLossOrder.getValue() : null;
    if (S.isNull(stopPrice)) {
      errors.append(BaseOrderEntryDataHolder.INVALID);
      errors.append(" ");
      errors.append(L.getString(R.string.STOP_LOSS_STOP_PRICE));
    }
    if (tif == null) {
      BaseUIUtil.addSeparatorIfNeeded(errors, ", ");
      errors.append(BaseOrderEntryDataHolder.INVALID);
      errors.append(" ");
      errors.append(L.getString(R.string.STOP_LOSS));
      errors.append(" ");
      errors.append(L.getString(R.string.TIME_IN_FORCE));
    }
    double limitPrice = Double.MAX_VALUE;
    if (m_stopLossLmtPrice.isVisible()) {
      limitPrice = S.safeUnbox(m_stopLossLmtPrice.getValue(), Double.MAX_VALUE);
    }
    OrderTypeToken token = null;
    if (stopLossType == null) {
      BaseUIUtil.addSeparatorIfNeeded(errors, ", ");
      errors.append(BaseOrderEntryDataHolder.INVALID);
      errors.append(" ");
      errors.append(L.getString(R.string.STOP_LOSS_TYPE));
    } else {
      token = stopLossType.orderTypeToken();
    }
    boolean isStopLimit = token == OrderTypeToken.STOP_LIMIT;
    // Only STOP_LIMIT children carry a limit price; other types send 0.
    double lmtPrice = isStopLimit ? limitPrice : 0.0;
    if (isStopLimit && S.isNull(limitPrice)) {
      BaseUIUtil.addSeparatorIfNeeded(errors, ", ");
      errors.append(BaseOrderEntryDataHolder.INVALID);
      errors.append(" ");
      errors.append(L.getString(R.string.STOP_LOSS_LIMIT_PRICE));
    }
    if (errors.length() > 0) {
      throw new InvalidDataException(errors.toString());
    }
    boolean outsideRTH = m_tifStopLossOrder.getORTHVisibility() && m_tifStopLossOrder.getOutsideRTH();
    // The child trades on the opposite side of the parent.
    return createBaseAttachedOrderRequest(req, token, getChildSide(req.side()), lmtPrice, stopPrice, null,
        m_tifStopLossOrder, outsideRTH, m_tifStopLossOrder.getUsePriceManagementAlgo());
  }

    // Validates the profit taker price and TIF, then builds a LIMIT child on the opposite side.
    public final CreateOrderRequest createTargetOrderRequest(CreateOrderRequest request) throws InvalidDataException {
        double profitTakerPrice = m_profitTakerLmtPrice.isVisible() ?
                S.safeUnbox(m_profitTakerLmtPrice.getValue(), Double.MAX_VALUE) : Double.MAX_VALUE;

        TimeInForce attachOrderTIF = m_tifProfitTakerOrder.isVisible() ? m_tifProfitTakerOrder.getValue() : null;
        StringBuilder errMsg = new StringBuilder();
        if (S.isNull(profitTakerPrice)) {
            errMsg.append(INVALID).append(" ").append(L.getString(R.string.PROFIT_TAKER_LIMIT_PRICE));
        }
        if (null == attachOrderTIF) {
            BaseUIUtil.addSeparatorIfNeeded(errMsg, ", ");
            errMsg.append(INVALID).append(" ").append(L.getString(R.string.PROFIT_TAKER)).append(": ").append(TIME_IN_FORCE);
        }
        if (errMsg.length() > 0) {
            throw new InvalidDataException(errMsg.toString());
        }
        boolean profitTraderORTHEnabled = m_tifProfitTakerOrder.getORTHVisibility() && m_tifProfitTakerOrder.getOutsideRTH();
        // The profit taker price is the main price and the alternate price is 0.
        return createBaseAttachedOrderRequest(request, PROFIT_TAKER_ORDER_TYPE,
                getChildSide(request.side()), profitTakerPrice, 0, null,
                m_tifProfitTakerOrder, profitTraderORTHEnabled,
                m_tifProfitTakerOrder.getUsePriceManagementAlgo()
        );
    }

    // Copies account, contract, size and allocation from the parent, links the child by order id
    // or, for an unsent order, its local id, and takes the TIF from the control when visible,
    // otherwise from the parent.
    public final CreateOrderRequest createBaseAttachedOrderRequest( CreateOrderRequest request,
                                                               OrderTypeToken orderType,
                                                               char side,
                                                               double price,
                                                               double altPrice,
                                                               String quantity,
                                                               OrderParamItemDropDown tifControl,
                                                               Boolean outsideRth,
                                                               Boolean usePriceManagementAlgo) {

        final Long orderID = request.orderID();
        final String localOrderID = orderID == null ? request.localOrderId() : orderID.toString();
        final String tif = tifControl.isVisible() ? getTifCode(tifControl) : request.tif();

        CreateOrderRequest r = CreateOrderRequest.createBasicOrderRequest(request.account(), request.conidex(),
                                                                          request.size(), request.allocationMethod(), request.allocationPctChange(), null,
                                                                          orderType, side, price, altPrice, quantity, localOrderID, tif, Boolean.FALSE, outsideRth, getDecisionMakerCode(),
                                                                          usePriceManagementAlgo, isCashQuantityMode());
        r.hasUiManualTime( m_manualOrderTime.isVisible() );
        r.manualOrderTime( getAttachedOrderManualTime() );
        return r;
    }
    
    // One-cancels-another children are attached only when that controller exists.
    public final void attachOCAGroup( CreateOrderRequest ocad ) {
        OneCancelsAnotherController oca = oneCancelsAnotherController();
        if ( oca != null ) {
            ocad.ocaChildOrders( oca.getOCAChildOrders() );
        }
    }

    // Null while the row is hidden; an existing order without a user edit uses the current time,
    // otherwise the entered time is used.
    public final Long getAttachedOrderManualTime() {
        if ( !m_manualOrderTime.isVisible() ) {
            return null;
        }
        if ( !isNewOrder() && !m_manualOrderTime.changedByUser() ) {
            return System.currentTimeMillis();
        }
        return m_manualOrderTime.getValuesInMilliSeconds();
    }

    @Override
    public TimeInForceToken getTifCode() {
        TimeInForce supportedTIF = m_tif.getValue();
        return supportedTIF != null ? supportedTIF.token() : null;
    }

    // The key of the selected TIF, or null when nothing is selected.
    public static String getTifCode(OrderParamItemDropDown tif) {
        TimeInForce supportedTIF = (TimeInForce) tif.getValue();
        TimeInForceToken token = supportedTIF != null ? supportedTIF.token() : null;
        return token != null ? token.key() : null;
    }

    // Attached orders go in the opposite direction of the parent order
    public static char getChildSide(Character parentOrderSide) {
        return 'B' == parentOrderSide ? 'S' : 'B';
    }

    // Prices first, then TIF and outside-RTH defaults.
    public void initAttachedOrdersRowsFromPresets(com.lannelor.shared.activity.orders.AttachOrderType attachedOrderType,
                                                  AttachedOrderSectionLoadingMode attachedOrderPresetLoadingMode) {
        updateAttachedPricesFromPresets(attachedOrderType, attachedOrderPresetLoadingMode);
        updateAttachedTIFsOutsideRTHsFromPresets(attachedOrderType, attachedOrderPresetLoadingMode);
    }

    // Only for new orders when the attachment type changes: children get prices one unit from the
    // base price, rounded by the limit price rule. For a buy limit at 50, the profit taker gets 51
    // and the stop loss prices 49; a sell reverses this. Without a base price or rule, the three
    // prices are cleared.
    public final void updateAttachedPricesFromPresets(com.lannelor.shared.activity.orders.AttachOrderType attachedOrderType,
                                                 AttachedOrderSectionLoadingMode attachedOrderLoadingMode) {
        if (isNewOrder() && AttachedOrderSectionLoadingMode.ON_ATTACHED_ORDER_TYPE_CHANGE.equals(attachedOrderLoadingMode)) {
            OrderTypeToken token = getOrderType() == null || attachedOrderType == com.lannelor.shared.activity.orders.AttachOrderType.NONE ? null : orderTypeToken();
            Double basePrice = null;
            if (token != null) {
                // STOP types use the stop price; LIMIT, LIMITONCLOSE, LIT and RELATIVE use the
                // limit price; other types have no base.
                if (token == OrderTypeToken.STOP || token == OrderTypeToken.STOP_LIMIT) {
                    basePrice = m_stopPrice.getValue();
                } else if (token == OrderTypeToken.LIMIT || token == OrderTypeToken.LIMITONCLOSE
                           || token == OrderTypeToken.LIT || token == OrderTypeToken.RELATIVE) {
                    basePrice = m_limitPrice.getValue();
                }
            }
            PriceRule priceRule = m_limitPrice.priceRule();
            if (basePrice != null && priceRule != null) {
                boolean isBuy = m_provider.side() == 'B';
                double offsetFactor = 1.0;
                double targetPrice = basePrice + (isBuy ? offsetFactor :  -offsetFactor);
                m_profitTakerLmtPrice.setValue(priceRule.getPrice(targetPrice).valueDouble());
                Double stopLossStopPrice = priceRule.getPrice(basePrice + (isBuy ? -offsetFactor :  offsetFactor)).valueDouble();
                Double stopLossLimitPrice = priceRule.getPrice(basePrice + (isBuy ? -offsetFactor :  offsetFactor)).valueDouble();
                m_stopLossStpPrice.setValue(stopLossStopPrice);
                m_stopLossLmtPrice.setValue(stopLossLimitPrice);
            } else {
                m_profitTakerLmtPrice.setValue(null);
                m_stopLossStpPrice.setValue(null);
                m_stopLossLmtPrice.setValue(null);
            }
        }
    }
    // Copies the main TIF settings into the attached TIF rows that the attachment type uses.
    public final void updateAttachedTIFsOutsideRTHsFromPresets(com.lannelor.shared.activity.orders.AttachOrderType attachedOrderType,
                                                          AttachedOrderSectionLoadingMode attachedOrderLoadingMode) {
        if (attachedOrderType != com.lannelor.shared.activity.orders.AttachOrderType.NONE) {
            if (attachedOrderType == com.lannelor.shared.activity.orders.AttachOrderType.BRACKET) {
                setAttachedOrderDefaultValues(m_tifProfitTakerOrder, attachedOrderLoadingMode);
                setAttachedOrderDefaultValues(m_tifStopLossOrder, attachedOrderLoadingMode);
            } else if (attachedOrderType == com.lannelor.shared.activity.orders.AttachOrderType.PROFIT_TAKER) {
                setAttachedOrderDefaultValues(m_tifProfitTakerOrder, attachedOrderLoadingMode);
            } else if (attachedOrderType == com.lannelor.shared.activity.orders.AttachOrderType.STOP_LOSS) {
                setAttachedOrderDefaultValues(m_tifStopLossOrder, attachedOrderLoadingMode);
            }
        }
    }
    // Only on an attachment type change are the main TIF, outside-RTH and price algo values
    // copied.
    public final void setAttachedOrderDefaultValues(TifDropDown attachedTIF, AttachedOrderSectionLoadingMode attachedOrderLoadingMode) {
        if (AttachedOrderSectionLoadingMode.ON_ATTACHED_ORDER_TYPE_CHANGE.equals(attachedOrderLoadingMode)) {
            attachedTIF.setValue(m_tif.getValue());
            attachedTIF.setOutsideRTH(m_tif.getOutsideRTH());
            attachedTIF.setUsePriceManagementAlgo(m_tif.getUsePriceManagementAlgo());
        }
    }
    // Same base price rule as updateAttachedPricesFromPresets.
    public final Double getAttachOrdersBasePrice() {
        OrderTypeToken token = orderTypeToken();
        if (token == OrderTypeToken.STOP || token == OrderTypeToken.STOP_LIMIT) {
            return m_stopPrice.getValue();
        } else if (token == OrderTypeToken.LIMIT || token == OrderTypeToken.LIMITONCLOSE || token == OrderTypeToken.LIT || token == OrderTypeToken.RELATIVE) {
            return m_limitPrice.getValue();
        } else {
            return null;
        }
    }

    // The offset goes down when exactly one of profit taker and buy is true: buy profit taker +1,
    // buy stop loss -1, sell profit taker -1, sell stop loss +1. A missing or MAX_VALUE base
    // leaves the row unchanged.
    public final void initAttachOrderPrice(OrderParamItemPrice priceControl, Double basePrice, boolean isProfitTaker) {
        PriceRule priceRule = priceControl.priceRule();
        if (basePrice != null && basePrice != Double.MAX_VALUE && priceRule != null) {
            boolean isBuy = m_provider.side() == 'B';
            boolean reverseSign = isProfitTaker ^ isBuy;
            double offsetFactor = 1;
            double targetPrice = basePrice + (reverseSign ? -offsetFactor :offsetFactor);
            priceControl.setValue(priceRule.getPrice(targetPrice).valueDouble());
        }
    }

    // Copies the main TIF settings into the profit taker TIF; when secondary rules are supported,
    // their request is posted and sent only if the price row is still visible, empty and
    // unchanged; otherwise a default price is set locally.
    public final void initProfitTakerRows() {
        m_tifProfitTakerOrder.setValue(m_tif.getValue());
        m_tifProfitTakerOrder.changedByUser(true);
        m_tifProfitTakerOrder.setOutsideRTH(m_tif.getOutsideRTH());
        m_tifProfitTakerOrder.setUsePriceManagementAlgo(m_tif.getUsePriceManagementAlgo());
        if (supportsSecondaryOrderRules()) {
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    if (secondaryRequestForProfitTakerNeeded()) {
                        m_provider.requestSecondaryRules(OrderRulesType.ATTACH_PROFIT_TAKER);
                    }
                }
            });
        } else {
            Double basePrice = getAttachOrdersBasePrice();
            initAttachOrderPrice(m_profitTakerLmtPrice, basePrice, true);
        }
    }
    // Same as the profit taker setup, filling both stop loss prices locally when secondary rules
    // are not supported.
    public final void initStopLossRows() {
        m_tifStopLossOrder.setValue(m_tif.getValue());
        m_tifStopLossOrder.changedByUser(true);
        m_tifStopLossOrder.setOutsideRTH(m_tif.getOutsideRTH());
        m_tifStopLossOrder.setUsePriceManagementAlgo(m_tif.getUsePriceManagementAlgo());
        if (supportsSecondaryOrderRules()) {
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    if (secondaryRequestForStopLossChangeNeeded()) {
                        m_provider.requestSecondaryRules(OrderRulesType.ATTACH_STOP_LOSS);
                    }}});
        } else {
            Double basePrice = getAttachOrdersBasePrice();
            initAttachOrderPrice(m_stopLossStpPrice, basePrice, false);
            initAttachOrderPrice(m_stopLossLmtPrice, basePrice, false);
        }
    }

    // Acts only while the order is inactive: resyncs the service controls, rebuilds the additional
    // info and requests a new clarification. The two TIF values are not read.
    public final void onTifChanged( TimeInForce prev, TimeInForce next ) {
        if (!isInactive()) {
            return;
        }
        m_orderType.syncFakeServiceControls(provider().orderRules(), orderTypeDropDownMode(), isTransmitted());

        showOrHideAdditionalInfoViewOtherParameters(SimplifiedModeState.UPDATE);
        provider().requestClarification();
    }

    // Keeps the dropdown's order types that the selected TIF lists as supported, or all of them
    // when it lists none; a TIF must be selected.
    public List supportedOrderTypes() {
        List tifSupportedOrderTypes = m_tif.getValue().supportedOrderTypes();
        if ( !S.isNull( tifSupportedOrderTypes ) ) {
            ArrayList list = new ArrayList();
            List<OrderType> supportedOrderTypes = (List) m_orderType.data();
            for (OrderType o : supportedOrderTypes) {
                if (tifSupportedOrderTypes.contains(o)) {
                    list.add(o);
                }
            }
            return list;
        } else {
            return m_orderType.data();
        }
    }

    public boolean isDone() {
        return OrderStatus.orderDone(orderStatus());
    }

    // Ignores empty and MAX_VALUE prices. For trailing stop limit orders the offset is derived
    // from the stop price and marked as changed (null before transmission); a price entered in
    // algo market mode moves to algo limit mode unless the order is a working algo market order.
    public final void onLimitPriceChanged( Double value ) {
        if (value == null || value == Double.MAX_VALUE) {
            return;
        }
        refreshEstimateAndValidateFracAndCashSetup();
        //set lmt price offset if needed
        if (this.isTrailingStopLimit()) {
            Double limitLmtPriceOffset = isTransmitted() ? Price.calcLmtPriceOffset(m_provider.side(),
                    m_stopPrice.getValue().doubleValue(), value) : null;
            m_limitPriceOffset.setValue(limitLmtPriceOffset);
            m_limitPriceOffset.changedByUser(true);
        }
        if ( m_limitPrice.isAlgoMarketMode() && !S.isNull( value ) && !ibAlgoMarketWorkingOrder() ) {
            this.orderTypeDropDownMode( BaseOrderEntryDataHolder.OrderTypeDropDownMode.IbAlgoModeLimit );
        }
        refreshCryptoQtyOrEstimate(true);
    }

    // For trailing stop limit orders the limit price is derived from the stop price and the
    // offset, or cleared before transmission.
    public final void onLimitPriceOffsetChanged(Double value) {
        //update LmtPrice
        if (value == null || value == Double.MAX_VALUE) {
            return;
        }
        if (!this.isTrailingStopLimit()) {
            return;
        }
        Double limitPrice = isTransmitted() ? Price.calcLmtPrice(m_provider.side(), m_stopPrice.getValue().doubleValue(),
                value) : null;
        m_limitPrice.setValue(limitPrice);
        m_limitPrice.changedByUser(true);
    }

    // A transmitted, untriggered trailing stop limit order recomputes its offset from the current
    // limit price.
    public final void onStopPriceChanged() {
        //update limit price if needed
        if (this.isTrailingStopLimit() && this.isTransmitted() && !this.isTriggered()) {
            Double lmtPrice = m_limitPrice.getValue();
            onLimitPriceChanged(lmtPrice);
        }
    }
    
    // The unit stays the same on both sides of the comparison.
    public final void onTrailAmountChanged( Double newTA, Double oldTA ) {
        String curUnit =  m_trailAmountUnit.getValue();
        onTrailChanged( newTA, oldTA, curUnit, curUnit );
    }
    
    // The amount stays the same on both sides of the comparison.
    public final void onTrailUnitChanged( String newUnit, String oldUnit ) {
        Double curTrailAmount =  m_trailing.getValue();
        onTrailChanged( curTrailAmount, curTrailAmount, newUnit, oldUnit );
    }

    // For transmitted trailing orders with a previous amount, recomputes the stop price when the
    // new trailing amount is greater than the current one, and shifts the limit price with it.
    public final void onTrailChanged(Double newTA, Double oldTA, String newUnit, String oldUnit) {
        if (!isTransmitted() || !isTrailing() || oldTA == null || S.isNull(oldTA)) {
            return;
        }
        Double currentStopPrice = m_stopPrice.getValue();
        char side = m_provider.side();
        Double newStopPrice = null;
        if (
                currentStopPrice != null && !S.isNull(currentStopPrice) && oldUnit != null &&
                        Price.isNewTrailingAmtGreaterThanCurrent(
                                currentStopPrice, oldTA, newTA, oldUnit, newUnit
                        )
        ) {
            boolean ifTouchedPriceSupported = supportsIfTouchedPrice();
            boolean stopPriceSupported = isStopPriceSupported();
            // The reference price is recovered from the old amount and stop, then a new stop is
            // computed from it with the new amount and unit.
            Double priceForNewStopPriceCalc = Price.calcRefMarkPriceForTrailingOrder(
                    oldTA,
                    currentStopPrice,
                    oldUnit,
                    stopPriceSupported,
                    ifTouchedPriceSupported,
                    side
            );
            Double newStopPriceRaw = Price.calcStopPrice(
                    priceForNewStopPriceCalc,
                    newTA,
                    newUnit,
                    stopPriceSupported,
                    ifTouchedPriceSupported,
                    side
            );
            PriceRule priceRule = m_stopPrice.priceRule();
            // The raw price is rounded by the stop price rule, then parsed again from its text
            // form.
            Price price = priceRule != null ? priceRule.getPrice(newStopPriceRaw) : null;
            Price roundedPrice = price != null ? priceRule.getPrice(price.toString()) : null;
            newStopPrice = roundedPrice != null ? roundedPrice.value() : null;
        } else {
            newStopPrice = currentStopPrice;
        }
        if (
                newStopPrice != null && !S.isNull(newStopPrice) &&
                        !BaseUtils.equals(currentStopPrice, newStopPrice)
        ) {
            m_stopPrice.setValue(newStopPrice);
            m_stopPrice.changedByUser(true);
            m_stopPrice.invalidate();
            Double lmtPrice = m_limitPrice.getValue();
            if (
                    isLimitSupported() &&
                            lmtPrice != null && lmtPrice != Double.MAX_VALUE
            ) {
                // With an offset the limit price is recalculated from the new stop; otherwise it
                // moves by the same amount, so stop 95 and limit 94.5 with a new stop of 93 give a
                // limit of 92.5.
                Double pctOffset = m_limitPriceOffset.getValue();
                double newLmtPrice = 0;
                if (pctOffset != null && !S.isNull(pctOffset)) {
                    newLmtPrice = Price.calcLmtPrice(side, newStopPrice, pctOffset);
                }
                else {
                    // shift the limit price by the same amount as the stop price
                    newLmtPrice = lmtPrice + newStopPrice - currentStopPrice;
                }
                if (
                        !S.isNull(newLmtPrice) && !BaseUtils.equals(lmtPrice, newLmtPrice)
                ) {
                    m_limitPrice.setValue(newLmtPrice);
                    m_limitPrice.changedByUser(true);
                    m_limitPrice.invalidate();
                }
            }
        }
    }

    // For transmitted orders only the crypto mode, estimates, clarification and summary are
    // updated; new orders also reset prices, request secondary rules or set defaults, rebuild algo
    // parameters and refresh quantity, TIF, conditions and one-cancels-another.
    private void onOrderTypeChanged() {
        switchCashModeIfCryptoAndUpdateUI();
        refreshEstimateAndValidateFracAndCashSetup();

        provider().requestClarification();

        showOrHideAdditionalInfoViewOtherParameters(SimplifiedModeState.UPDATE);

        if (isTransmitted()) {
            return;
        }
        resetLimitPriceAndOffsetIfNeeded();
        resetStopPriceIfNeeded();
        updateDecorations();
        if ( supportsSecondaryOrderRules() ) {
            // Secondary rules are requested only when nothing but the order type and quantity was
            // changed by the user, and only if a visible price row is still empty when the post
            // runs.
            if ( !isChangedByUser(true, true, false) ) {
                postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (secondaryRequestForOrderTypeChangeNeeded()) {
                            m_provider.requestSecondaryRules(OrderRulesType.ORDER_TYPE_CHANGE);
                        }
                    }
                });
            }
        } else if ( isMitOrLit() ) {
            // MIT and LIT orders get a default trigger price from the limit price; a result of 0
            // or less leaves it empty.
            double value = Price.calcDefaultTriggerPrice(m_provider.side(), m_limitPrice.getValue());
            m_triggerPrice.setValue(value <= 0 ? null : Double.valueOf(value));
        }
        if (!requestAlgoParametersIfNeeded()) {
            List params = m_algoAttributes.onOrderTypeChanged(isNewOrder());
            updateAlgoParamsIfNeeded(params);
        }
        m_quantity.onOrderTypeChanged();
        if (null != m_estimatedQuantity) {
            m_estimatedQuantity.onOrderTypeChanged();
        }
        updateTifControl(provider().orderRules());
        m_tif.applyDefaultValueRestriction();
        OrderConditionsController orderConditionsController = this.orderConditionsController();
        if (null != orderConditionsController) {
            orderConditionsController.onOrderTypeChanged();
        }
        OneCancelsAnotherController oneCancelsAnotherController = this.oneCancelsAnotherController();
        if (null != oneCancelsAnotherController) {
            oneCancelsAnotherController.checkVisibility();
        }
    }

    // For new crypto orders: a buy MARKET order switches to cash quantity, a buy LIMIT order to
    // shares, and a sell always to shares; the rows are then reordered and checked.
    public final void switchCashModeIfCryptoAndUpdateUI() {
        if (!SecType.isCrypto(secType())) {
            return;
        }
        OrderTypeToken orderType = orderTypeToken();
        boolean isCash = isCashQuantityMode();
        char side = side();
        if (isNewOrder()) {
            if (side == 'B') {
                final boolean cashOrderAndNotInCashMode = OrderTypeToken.MARKET == orderType && !isCash;
                final boolean sharesOrderAndInCashMode = OrderTypeToken.LIMIT == orderType && isCash;
                if (cashOrderAndNotInCashMode || sharesOrderAndInCashMode) {
                    S.log(String.format("Crypto %s changed to %s switching QTY mode to %s",
                            side, orderType, isCash ? "Shares Qty" : "CASH Qty"));
                    switchCashQuantityMode();
                }
            } else if (side == 'S') {
                if (isCash) {
                    switchCashQuantityMode();
                }
            }
        }
        adjustLayoutForCrypto();
        m_quantity.checkCryptoSpecificFields();
        if (null != m_estimatedQuantity) {
            m_estimatedQuantity.checkCryptoSpecificFields();
        }
    }

    // True only when a request for the selected algo's parameters is actually sent; known
    // parameters or no algo give false.
    public final boolean requestAlgoParametersIfNeeded() {
        AlgoConfigResponse.Algo algo = this.algoPramsIfSelected();
        if (algo == null) {
            return false;
        }
        // parameters are already known
        if (!S.isNull(algo.parameters())) {
            return false;
        }
        m_provider.requestIbalgoParameters(m_provider.getRecord(), this.ibalgoStrategy());
        return true;
    }
    
    public AlgoConfigResponse.Algo algoPramsIfSelected() {
        String ibalgoStrategy = this.ibalgoStrategy();
        if (BaseUtils.isNull(ibalgoStrategy)) {
            return null;
        }
        return findAlgoParams(m_provider.ibalgoList(), ibalgoStrategy);
    }
    
    // Matches the algo id ignoring case and returns the first match, or null.
    public static AlgoConfigResponse.Algo findAlgoParams(Collection source, final String id) {
        List algos = BaseUIUtil.filterList(new ArrayList(source),
                (ICriteria) object_ -> S.equalsIgnoreCase(((AlgoConfigResponse.Algo) object_).id(), id));
        
        return !S.isNull(algos) ? (AlgoConfigResponse.Algo)algos.get(0) : null;
    }

	// Only trailing stop limit orders lose their limit price and offset.
	public final void resetLimitPriceAndOffsetIfNeeded(){
		if( isTrailingStopLimit() ){
			m_limitPrice.setValue(null);
			m_limitPriceOffset.setValue(null);
		}
	}

	// Only trailing stop orders lose their stop price.
	public final void resetStopPriceIfNeeded(){
		if( isTrailingStop() ){
			m_stopPrice.setValue(null);
		}
	}

	// Runs on a later post so the quantity rows see the values set in the current pass.
	public final void refreshEstimateAndValidateFracAndCashSetup(){
		postRunnable(new Runnable() {
			@Override
			public void run() {
				m_quantity.validateFractionalAndCashSetup();
				m_quantity.refreshEstimate();
				if(m_estimatedQuantity != null){
					m_estimatedQuantity.validateFractionalAndCashSetup();
				}
				syncMarketDataUi();
			}
		});
	}

	public void setLimitPriceValue(double value){
		m_limitPrice.applyValue(Double.valueOf(value));
	}

	public void setStopPriceValue(Double value){
		m_stopPrice.applyValue(value);
	}

	public void setTriggerPriceValue(Double value){
		m_triggerPrice.applyValue(value);
	}

	public void setPriceCapValue(Double value){
		m_priceCap.applyValue(value);
	}

	// True when any visible price row lacks a valid value.
	private boolean secondaryRequestForOrderTypeChangeNeeded(){
		return (m_limitPrice.isVisible() && !m_limitPrice.hasValidValue())
				|| (m_stopPrice.isVisible() && !m_stopPrice.hasValidValue())
				|| (m_triggerPrice.isVisible() && !m_triggerPrice.hasValidValue())
				|| (m_trailing.isVisible() && !m_trailing.hasValidValue())
				|| (m_trailAmountUnit.isVisible() && !m_trailAmountUnit.hasValidValue())
				|| (m_relOffset.isVisible() && !m_relOffset.hasValidValue())
				|| (m_priceCap.isVisible() && !m_priceCap.hasValidValue());
	}
	
	public final void onProfitTakerSwitchChanged(Boolean value){
		if(value) {
			initProfitTakerRows();
		}
	}
	
	public final void onStopLossSwitchChanged(Boolean value){
		if( value ){
			initStopLossRows();
		}
	}
	
	public final void onStopLossTypeChanged(){
		if( supportsSecondaryOrderRules() ) {
			postRunnable(new Runnable() {
				@Override
				public void run() {
					if(secondaryRequestForStopLossChangeNeeded()){
						m_provider.requestSecondaryRules(OrderRulesType.ATTACH_STOP_LOSS);
					}
				}
			});
		}
	}
	
	// Needed only when the profit taker price is visible, empty and untouched by the user.
	public final boolean secondaryRequestForProfitTakerNeeded(){
		return !m_profitTakerLmtPrice.changedByUser() 
				&& m_profitTakerLmtPrice.isVisible()
				&& !m_profitTakerLmtPrice.hasValidValue();
	}
	
	// Needed when either stop loss price is visible, empty and untouched by the user.
	public final boolean secondaryRequestForStopLossChangeNeeded(){
		return (!m_stopLossStpPrice.changedByUser() && m_stopLossStpPrice.isVisible() && !m_stopLossStpPrice.hasValidValue()) 
				|| (!m_stopLossLmtPrice.changedByUser() && m_stopLossLmtPrice.isVisible() && !m_stopLossLmtPrice.hasValidValue());
	}
	
	// A user edit records which quantity control changed; the display size is clamped to the size
	// in shares, for example 300 on a 100-share order becomes 100.
	public final void onQuantityChanged(boolean userChanged) {
		if (userChanged) {
			setLastModifiedQuantityControl(m_quantity.getControlType());
		}
		Double displaySize = m_displaySize.getValue();
		Double orderSize = getOrderSizeInShares();
		if(displaySize != null && OrderUtils.isValidDouble(displaySize)){
			if(orderSize != null && displaySize > orderSize) {
				m_displaySize.setValue(orderSize);
			}
		}
		m_provider.onQuantityChanged(orderSize);
		m_quantity.checkCryptoSpecificFields();
        if(m_estimatedQuantity != null){
            m_estimatedQuantity.checkCryptoSpecificFields();
        }
		updateFractionsAd();
		
		if(m_estimatedQuantity != null) {
			// The estimate row refreshes on the UI thread unless it was the last one edited.
			BaseTwsPlatform.invokeInUIThread(() -> {
				if (getLastModifiedQuantityControl() != ControlType.ESTIMATED)
					m_estimatedQuantity.refreshEstimate(m_quantity.getValue(), userChanged);
			});
		}
		showOrHideAdditionalInfoViewOtherParameters(SimplifiedModeState.UPDATE);
	}

	// True when either quantity editor has focus.
	public boolean qtyFieldsInEditing(){
		boolean result;
		View editor = m_quantity.inlineTextEditor();
		result = (editor != null && editor.hasFocus());

		if(!result){
			editor = m_estimatedQuantity != null ? m_estimatedQuantity.inlineTextEditor() : null;
			result = (editor != null && editor.hasFocus());
		}
		return result;
	}
	
	// Shows the fractions advertisement at most once: no snackbar yet, no quantity dialog open,
	// not shown before and allowed; an unknown cost stops it.
	public void updateFractionsAd(){
		if(m_snackbar == null & m_quantity.displayingDialog() == null
                && !m_provider.sharesAdShown() && canShowFractionsSharesAd()){
            Boolean cond = isTooExpensive();
            if (cond == null){
                return;
            }
			// The message depends on whether one share costs too much, and the snackbar lasts 8000
			// ms.
			m_snackbar = Snackbar.make(m_snackbarParent, cond? R.string.TOO_EXPENSIVE: R.string.OPTIMIZE_CASH_QTY, 8000)
                .setAction(R.string.LEARN_MORE_AD, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        m_provider.showFracSharesHelp();
                    }});
			m_snackbar.addCallback(new Snackbar.Callback() {
				@Override
				public void onDismissed(Snackbar snackbar, int event) {
					// A swipe, action click or timeout records the ad as shown.
					switch (event){
						case DISMISS_EVENT_SWIPE:
						case DISMISS_EVENT_ACTION:
						case DISMISS_EVENT_TIMEOUT:
							m_provider.sharesAdShown(true);
							break;
					}
				};
			});
			m_snackbar.show();
			m_snackbarParent.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
				@Override
				public void onChildViewAdded(View parent, View child) {
					// The listener removes itself on the first added child, then tags the snackbar
					// action for telemetry and sends an open event.
					m_snackbarParent.setOnHierarchyChangeListener(null);
					child = m_snackbarParent.findViewById(R.id.snackbar_action);
					if (child != null) {
						TelemetryUtils.setFeatureTag(child, "FRACTIONS_AD");
						IActivityAndContentViewProvider p = provider();
						if (p != null) {
							Activity activity = p.getActivity();
							if (activity != null) {
								Control.instance().getTelemetryManager().sendOpenEvent(activity,
										m_snackbar.getView(), "FRACTIONS_AD");
							}
						}
					}

				}

				@Override
				public void onChildViewRemoved(View parent, View child) {

				}
			});
		}
	}
	
	// The quantity dropdown is highlighted until the cash quantity ad is marked shown.
	public void updateCashQtyAd(){
	    m_quantity.highlightDropdown(!m_provider.cashQuantityAdShown() && canShowCashQtyAd());
    }
	
	public void cashQuantityAdShown(){
		m_provider.cashQuantityAdShown(true);
	}
	
	// Only for new non-crypto orders not already in cash mode, where cash quantity is allowed and
	// the intro may still be shown.
	public final boolean canShowCashQtyAd(){
        return  !isCrypto() && SharedFactory.getClient().newIntroManager().canBeShown("CASH_QTY_BLINK")
                && m_quantity.isCashQuantityModeAllowed() && !isCashQuantityMode() && isNewOrder();
    }
	
	// Needs the feature, an ad slot, a real selected account, a contract without fractional size
	// support, and cash mode or an expensive share on a new order.
	public final boolean canShowFractionsSharesAd(){
        return FeaturesHelper.instance().fractionsAdAllowed()
                && SharedFactory.getClient().newIntroManager().canBeShown("FRAC_SHARES")
                && m_provider.selectedAccount() != null && m_provider.selectedAccount().isAccount()
                && !m_quantity.supportsFractionalSizeIgnoreCurrentMode()
                &&  (isCashQuantityMode() || isTooExpensive() == Boolean.TRUE) && isNewOrder();
    }
	
	// In cash mode, true when the amount buys less than one share (50 at a price of 200 is 0.25);
	// otherwise true when available funds are below the cost of 100 shares (5000 against 60 × 100
	// = 6000). Null when the size, funds or price is unknown.
	public final Boolean isTooExpensive(){
        if (isCashQuantityMode()){
            Double qty = getOrderSizeInShares();
            if (qty == null){
                return null;
            }
            return qty<1;
        } else {
            Double avaliableFunds = OrderUtils.parseBuyingPower(m_provider.buyingPowerAvailableFunds());
            if (avaliableFunds !=null){
                Double price = calculatePriceForAmount();
                if (!S.isNull(price)) {
                    return avaliableFunds < price * 100;
                }
            }
        }
        return null;
    }
	
	public void tryToScrollToAttachSection(){

		// The view chosen here only hosts the delayed post; the task itself scrolls to the whole
		// attached orders container.
		AttachOrderType type = getAttachOrderType(m_profitTakerSwitchCtrl, m_stopLossSwitchCtrl);
		View v = scroll();
		if( type == AttachOrderType.PROFIT_TAKER){
			v = m_profitTakerLmtPrice.getEditor();
		} else if( type == AttachOrderType.STOP_LOSS || type == AttachOrderType.BRACKET){
			OrderParamItemPrice aux = ((AttachStopType)m_stopLossType.getValue()) == AttachStopType.STOP_LIMIT ? m_stopLossLmtPrice : m_stopLossStpPrice;
			v = aux.getEditor();
		}
		if( null != v ){
			v.postDelayed(m_attachScrollerTask, 200);
		}
	}

	/**
	 * Scrolls to IBot button
	 */
	public void tryToScrollToIBotSection() {
		View v = scroll();
		if( null != v ) {
			v.postDelayed(m_askBotScrollerTask, 200);
		}
	}

	// Leaves the simplified view first, since the conditions section is hidden there.
	public void tryToScrollToOrderConditionsSection() {
		View v = scroll();
		if( null != v ) {
			if (isSimplifiedOrderEntryView()) {
				switchSimplifiedOrderEntryMode(SimplifiedModeState.SWITCH_INTERNAL);
			}
			v.postDelayed(m_orderConditionsScrollerTask, 200);
		}
	}

	public void tryToScrollToOneCancelsAnotherSection() {
		View v = scroll();
		if( null != v ) {
			if (isSimplifiedOrderEntryView()) {
				switchSimplifiedOrderEntryMode(SimplifiedModeState.SWITCH_INTERNAL);
			}
			v.postDelayed(m_ocaScrollerTask, 200);
		}
	}
	
	// Collects field errors, the quantity check and, for trailing stop limit orders, the need for
	// either a limit price or an offset; an empty string means no errors.
	public String verify(){
		StringBuilder error = verifyFields();
		
		String verifyResult = m_quantity.verify();
		if( null != verifyResult ){
			BaseUIUtil.addSeparatorIfNeeded(error, "\n");
			error.append(verifyResult);
		}
		
		if( isTrailingStopLimit() ){
			double limit = S.safeUnbox(m_limitPrice.getValue(), Double.MAX_VALUE);
            boolean limitHasValue = limit != Double.MAX_VALUE;
            
            double limitOffset = S.safeUnbox(m_limitPriceOffset.getValue(), Double.MAX_VALUE);
            boolean limitRelHasValue = limitOffset != Double.MAX_VALUE;
            
            if( !limitHasValue && !limitRelHasValue){
            	BaseUIUtil.addSeparatorIfNeeded(error, "\n\n");
            	error.append(L.getString(R.string.YOU_MUST_SPECIFY_LIMIT_PICE_OR_OFFSET));
            }

		}
		return error.toString();
	}
	
	@Override
	public CharSequence getFieldName(AOrderParamItem field, CharSequence fieldName) {
		// Attached TIF rows are named with their child prefix so errors say which TIF is wrong.
		if( field == m_trailAmountUnit) {
			return L.getString(R.string.TRAILING_UNIT);
		} else if( field == m_tifProfitTakerOrder ){
			return L.getString(R.string.PROFIT_TAKER) + " " + fieldName;
		} else if( field == m_tifStopLossOrder ){
			return L.getString(R.string.STOP_LOSS) + " " + fieldName;
		}
		return super.getFieldName(field, fieldName);
	}

	// Closes every row's dialog and releases the preview, pending account adapter and conditions
	// controller.
	@Override
	public void destroy(){
		for(AOrderParamItem aux : this){
			aux.dismissDialog();
		}
		if( null != m_previewOrderHeader ) {
			m_previewOrderHeader.destroy();
		}
        if( null != m_pendingAccountAdapter ) {
			m_pendingAccountAdapter.destroy();
		}
        OrderConditionsController orderConditions = orderConditionsController();
        if(orderConditions != null) {
            orderConditions.destroy();
        }
	}
	
	// Returns true only when the type is MIDPRICE and the stored flag was not yet set, setting it
	// at the same time, so the intro is shown once.
	public static boolean markMidPriceIntroShownIfNeeded(OrderTypeToken orderType){
		IUserPersistentStorage storage = UserPersistentStorage.instance();
		if( BaseUtils.equals(orderType, OrderTypeToken.MIDPRICE) && storage != null && !storage.isMidPriceHelpShown() ){
			storage.isMidPriceHelpShown(true);
			return true;
		}
		return false;
	}
	
	// The price panel is hidden while the preview is expanded.
	public void onOrderPreviewData(OrderPreviewMessage.OrderPreviewMessageResponse data, OrderAccountRelatedData accounts){
		if( null!=m_previewOrderHeader ){
			m_previewOrderHeader.updateOderPreviewData(data, accounts, lastOrderRules());
			provider().setPricePanelVisibility(!m_previewOrderHeader.expanded());
		}
	}

	// With forced preview the text reads preview until processing starts or the preview is
	// expanded, then save for one-cancels-another or submit; without it, the slide-to-submit and
	// transmit texts follow the side.
	public void setTransmitSliderText(TwsSlider slider){
		boolean isBuy = 'B' == provider().side();

		int sliderBackTextRes = 0;
		int sliderForegroundRes = 0;
		int accessibilityTextRes = 0;

		// Default pre-check flow
		boolean useSecurityPrecheck = forcePreview();
		if(useSecurityPrecheck){
			sliderBackTextRes = !(provider().isOrderProcessState() || previewOderExpanded()) ? R.string.PREVIEW_ORDER : isOCAOrder() ? R.string.SAVE_ORDER : R.string.SUBMIT_ORDER;
		} else {
			sliderBackTextRes = isBuy ? R.string.SLIDE_TO_SUBMIT_BUY : R.string.SLIDE_TO_SUBMIT_SELL;
		}

		slider.backgroundText(L.getString(sliderBackTextRes));

		// Foreground Text
		if(useSecurityPrecheck){
			sliderForegroundRes = sliderBackTextRes;
		} else {
			sliderForegroundRes = isOCAOrder() ? R.string.SAVE_ORDER : isBuy ? R.string.TRANSMIT_BUY : R.string.TRANSMIT_SELL;
		}
		slider.progressText(L.getString(sliderForegroundRes));

		// Accessibility String
		accessibilityTextRes = sliderForegroundRes;
		slider.accessibilityText(L.getString(accessibilityTextRes));

		setTransmitSliderBackground(slider);
	}

	// Same preview rule as the transmit slider, with submit or modify texts for an existing order.
	public void setModifySliderText(TwsSlider slider){
		boolean useSecurityPrecheck = forcePreview();

		// Slider background
		int backTextId = !useSecurityPrecheck ? getSubmitOrModifyText(false)
				: !(provider().isOrderProcessState() || previewOderExpanded()) ? R.string.PREVIEW_ORDER
				: getSubmitOrModifyText(false);

		slider.backgroundText(L.getString(backTextId));

		// Foreground Text
		int frontTextId = !useSecurityPrecheck ? getSubmitOrModifyText(true)
				: !(provider().isOrderProcessState() || previewOderExpanded()) ? R.string.PREVIEW_ORDER
				: getSubmitOrModifyText(true);

		String sliderText = L.getString(frontTextId);
		slider.accessibilityText(sliderText);
		slider.progressText(sliderText);
	}

	// A pre-submitted, inactive order with no user changes is offered submit; anything else is
	// offered update or modify.
	public final int getSubmitOrModifyText(boolean forProgress){
		boolean isTriggered = OrderStatus.isPreSubmitted(orderStatus())
								&& isInactive();
		return !isChangedByUser() && isTriggered
                ?  forProgress ? R.string.SUBMIT_ORDER : R.string.SLIDE_TO_SUBMIT_
				: forProgress ? R.string.UPDATE_ORDER : R.string.SLIDE_TO_MODIFY_ORDER_SHORT;
	}

	// Without a preview header the button is left as it is.
	public void setPreviewButtonUI(FloatingActionButton m_btnSubmit){
		if (m_previewOrderHeader == null){
			return;
		}
		m_previewDrawable.setExpanded(previewOderExpanded());
		m_btnSubmit.setImageDrawable(m_previewDrawable);
		m_btnSubmit.invalidate();
		setPreviewBackground();
	}

	// Buy uses the blue colours, sell the red ones.
	public final void setPreviewBackground(){
		if (m_previewOrderHeader == null) {
			return;
		}

		boolean isBuy = 'B' == provider().side();
        int bgColor = isBuy ? m_buyBlue5 : m_sellRed5;
        m_previewOrderHeader.bgColor(bgColor);
		int fgColor = isBuy ? m_buyBluePrimary : m_sellRedPrimary;
		m_previewOrderHeader.fgColor(fgColor);
	}
	
	public final void collapsePreview(){
		if( (null!=m_previewOrderHeader) && m_previewOrderHeader.expanded() ){
			expandPreview(false);
		}
	}
	
	// Expanding first commits the focused input and verifies; any error is shown instead and
	// nothing expands.
	public void expandPreview(boolean expand){
		if( null == m_previewOrderHeader ) return;
		if(expand){
			confirmUserInput();
			String validationMessage = verify();
			if(BaseUtils.isNotNull(validationMessage)){
				m_provider.setMessageState(validationMessage);
				return;
			}
		}
		provider().setPricePanelVisibility(!expand);
		m_previewOrderHeader.expand(expand);
		m_provider.checkButtons();
		if( expand ){
            // Scrolls to the bottom after 200 ms so the expanded preview is laid out.
            m_placeHolder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollDown();
                }
            }, 200);
        }
	}

    // Scrolls only when the content is taller than the viewport; listening is stopped while the
    // app bar collapses.
    public void scrollDown() {
        final NestedScrollView scroll = scroll();
        final View child = scroll.getChildAt(0);
        if (child != null) {
            final int childHeight = child.getHeight() + scroll.getPaddingTop() + scroll.getPaddingBottom();
            final int height = scroll.getHeight();
            if (childHeight > height) {
                m_callback.stopListen();
                m_pricePanelHolder.setExpanded(false);
                scroll.fullScroll(View.FOCUS_DOWN);
                m_callback.startListen();
            }
        }
    }

    // Either the ask button or the iBot row is shown, depending on whether the button was clicked.
    public void applyAskIbotVisibility() {
        boolean visible = showAskIbotSection();
        m_askIBotButtonCtrl.setContainerVisible(visible && !m_askIBotButtonCtrl.isClicked());
        m_iBotRowCtrl.setContainerVisible(visible && m_askIBotButtonCtrl.isClicked());
        m_orderType.syncBotSection();
    }

    @Override
    public void updatePositionForAccount(String orderAccountId) {
        m_quantity.updatePositionInDropdown(orderAccountId);
        updateAccountDataPosition(orderAccountId);
    }

    @Override
    public void updateMarketValueForAccount(String orderAccountId) {
    }

    public final void updateAccountDataPosition(String orderAccountId) {
        if (m_accountDataSection != null) {
            m_accountDataSection.updatePosition(orderAccountId, this);
        }
    }

    public void updateBuyingPowerAvailableFundsForAccount(OrderAccountRelatedData orderAccountRelatedData) {
        if (m_accountDataSection != null) {
            final IOrderEditProvider oep = provider();
            m_accountDataSection.updateBuyingPowerAvailableFunds(orderAccountRelatedData, oep != null ? oep.getRecord() : null);
            updateFractionsAd();
        }
    }

    public void updateFundsOnHoldForAccount(String orderAccountId, AccountAnnotateData accountAnnotateData) {
        if (m_accountDataSection != null) {
            m_accountDataSection.updateFundsOnHold(orderAccountId, accountAnnotateData);
        }
    }

    // Writes the price into the row that dominates the current order type and flags it as
    // user-changed; types missing from the map, such as MARKET, are ignored.
    public void setDominantPrice(double price) {
        final OrderTypeToken orderTypeToken = orderTypeToken();
        final OrderParamItemPrice dominantItem = orderTypeToken != null ? (OrderParamItemPrice) m_dominantPriceMap.get(orderTypeToken) : null;
        if (dominantItem != null) {
            dominantItem.setValue(price);
            dominantItem.changedByUser(true);
            dominantItem.invalidate();
        }
    }


    @Override
    public int sliderBgTextColorBuyRes() {
        return m_buyBluePrimary;
    }

    @Override
    public int sliderBgTextColorSellRes() {
        return m_sellRedPrimary;
    }

    @Override
    public int sliderThumbBuyColorRes() {
        return m_buyBlueBackground;
    }

    @Override
    public int sliderThumbSellColorRes() {
        return m_sellRedBackground;
    }

    @Override
    public int sliderSellProgress() {
        return R.drawable.sell_progress_gradient;
    }

    @Override
    public int sliderBuyProgress() {
        return R.drawable.buy_progress_gradient;
    }

    // Commits the text of a focused inline editor as its value, optionally moving focus to the
    // row's hidden view.
    public void saveFocusedEditorValue(boolean requestFocusToHiddenView) {
        for (AOrderParamItem item : this) {
            if (item instanceof OrderParamItemWheelEditor) {
                OrderParamItemWheelEditor editor = (OrderParamItemWheelEditor) item;
                final EditText textEditable = editor.inlineTextEditor();
                if (textEditable != null) {
                    boolean hasFocus = textEditable.hasFocus();
                    if (hasFocus) {
                        final String text = textEditable.getText().toString();
                        editor.applyValue(text);
                        final OrderParamUiHolder uiHolder = item.uiHolder();
                        if (requestFocusToHiddenView && uiHolder != null) {
                            uiHolder.requestFocusToHiddenView();
                        }
                    }
                }
            }
        }
    }

    public void markPriceCapAsChangedByUser() {
        m_priceCap.changedByUser(true);
        m_priceCap.invalidate();
    }

    // Toggles cash mode, marks the quantity as user-changed and collapses the preview.
    public void switchCashQuantityMode() {
        setCashQuantityMode(!isCashQuantityMode());
        m_quantity.changedByUser(true);
        collapsePreview();
    }

    // True for a share quantity with a fraction, such as 2.5; always false in cash mode.
    public boolean isFractionalQuantity() {
        boolean isCashQuantityMode = isCashQuantityMode();
        if (!isCashQuantityMode) {
            final Double value = m_quantity.getValue();
            if (value != null && Math.floor(value) != value) {
                return true;
            }
        }
        return false;
    }

    // Crypto rows resync the quantity and estimate; other contracts resync the midpoint
    // preference.
    public void syncMarketDataUi() {
        boolean cryptocurrency = isCrypto();
        if (cryptocurrency) {
            refreshCryptoQtyOrEstimate(false);
        } else {
            m_quantity.syncMidpointPreferred();
        }
        updateFractionsAd();
        updateCashQtyAd();
    }

    // Updates whichever crypto row was not edited last: the quantity from the estimate, or the
    // estimate from the quantity.
    public final void refreshCryptoQtyOrEstimate(boolean updatePrice) {
        boolean cryptocurrency = isCrypto();
        if (cryptocurrency) {
            if (m_estimatedQuantity != null) {
                if (getLastModifiedQuantityControl() == ControlType.ESTIMATED) {
                    m_quantity.onEstimateQuantityChanged(m_estimatedQuantity.getValue());
                } else if (getLastModifiedQuantityControl() == ControlType.QUANTITY || getLastModifiedQuantityControl() == ControlType.NOT_MODIFIED) {
                    m_estimatedQuantity.refreshEstimate(m_quantity.getValue(), updatePrice);
                }
            }
        }
    }

    public String getQuantityEstimateForDisplay(OrderRulesResponse orderRules, boolean displayAmountForOrderPrice, boolean compact) {
        return OrderUtils.getQuantityEstimateForDisplay(orderRules, calculatePriceForAmount(), N_A, isCashQuantityMode(), supportsFractionalSize(), m_quantity.getValue(), displayAmountForOrderPrice, compact, secType());
    }

    public boolean supportsFractionalSize() {
        return m_quantity.supportsFractionalSizeIgnoreCurrentMode();
    }

    public void confirmUserInput() {
        m_quantity.hiddenFocusRequester().requestFocus();
    }


    // Applies a position size only while the quantity is editable: crypto in cash mode fills the
    // estimate row; other contracts leave cash mode first.
    public void applyPositionValue(double value) {
        if (m_quantity.isEditable()) {
            final boolean cryptocurrency = isCrypto();
            if (cryptocurrency) {
                if (isCashQuantityMode()) {
                    if (m_estimatedQuantity != null) {
                        m_estimatedQuantity.applyValue(value);
                    }

                } else {
                    m_quantity.applyValue(value);
                }
            } else {
                if (isCashQuantityMode()) {
                    switchCashQuantityMode();
                }
                m_quantity.applyValue(value);
            }
        }
    }

    @Override
    public void setOrderType(OrderType type, boolean internal) {
        // In algo mode the order switches to algo market mode instead of selecting a type.
        if (orderTypeDropDownMode().ibAlgo()) {
            orderTypeDropDownMode(OrderTypeDropDownMode.IbAlgoModeMarket);
            m_limitPrice.changedByUser(true);
            m_limitPrice.syncLabelAndEditor();
        } else {
            if (!internal) {
                m_limitPrice.changedByUser(true);
            }
            final List<OrderType> orderTypes = m_orderType.data();
            // The type must already be in the dropdown's data; otherwise an error is logged and
            // nothing changes.
            final int index = orderTypes.lastIndexOf(type);
            if (index < 0) {
                S.err(String.format("OrderEntryDataHolder.setOrderType=\"%s\" failed since is outside of %s", type, orderTypes));
                return;
            }
            final OrderType proposedType = orderTypes.get(index);
            if (isSimplifiedOrderEntryView()) {
                m_simplifiedOrderType.setValue(proposedType);
            } else {
                m_orderType.setValue(proposedType);
                m_orderType.changedByUser(true);
                m_orderType.openLearnMoreDialogIfNeeded(getOrderType());
            }
        }

        // The change handler is called directly so order type handling runs even when the
        // simplified row was set.
        m_callback.onValueChanged(m_orderType, getOrderType());
    }

    // Turns on the profit taker and stop loss attachments for the prices given; because
    // attachments are unavailable in the simplified view, compatibility is cleared so the full
    // view shows.
    public void applyExitStrategyPrices(final Double profitTakerPrice, final Double stopLossPrice) {
        boolean updateOrderEntryMode = false;
        if (!Price.isNull(profitTakerPrice) || !Price.isNull(stopLossPrice)) {
            applyExitStrategyPrice(true, m_profitTakerSwitchCtrl, m_profitTakerLmtPrice, profitTakerPrice);
            applyExitStrategyPrice(false, m_stopLossSwitchCtrl, m_stopLossStpPrice, stopLossPrice);
            updateOrderEntryMode = true;
        }
        if (updateOrderEntryMode && Control.instance().allowedFeatures().allowSimplifiedOrderEntry() && isSimplifiedOrderEntryView()) {
            m_simpleViewCompatibilityState.set(Boolean.FALSE);
            syncSimplifiedOrderEntryMode(SimplifiedModeState.UPDATE);
        }
        m_provider.checkButtons();
    }

    // An empty price leaves the attachment alone; otherwise the attach button, switch, price and,
    // for a stop loss, a STOP type are set and flagged as user-changed.
    public final void applyExitStrategyPrice(final boolean profitTaker, final AttachOrderSwitchController orderSwitchCtrl, final OrderParamItemPrice priceCtrl, final Double price) {
        if (!Price.isNull(price)) {
            m_attachOrdersButtonCtrl.setValue(Boolean.TRUE);
            m_attachOrdersButtonCtrl.changedByUser(true);

            orderSwitchCtrl.setValue(AttachOrderDisplayStatus.createStatus(profitTaker ? PROFIT_TAKER_ORDER_TYPE : AttachStopType.STOP.orderTypeToken()));
            orderSwitchCtrl.changedByUser(true);

            priceCtrl.setPriceValue(price);
            priceCtrl.changedByUser(true);

            if (!profitTaker) {
                m_stopLossType.setValue(AttachStopType.STOP);
                m_stopLossType.changedByUser(true);
            }
        }
    }

    // Marked as user-changed before the value is applied.
    public void setOrderSize(double quantity) {
        m_quantity.changedByUser(true);
        m_quantity.applyValue(quantity);
    }

    // Restores the switch to its previous state.
    public void revertOvernightTradingSwitchPosition(final boolean oldState) {
        m_overnightTradingSwitch.guardedUpdate(oldState);
    }

    @Override
    public void updateConditionIntros(boolean visibility) {
        super.updateConditionIntros(visibility);
        m_orderEntryIntroWrapper.updateConditions(visibility);
    }

    @Override
    public void updateOcaIntros(boolean visibility) {
        super.updateOcaIntros(visibility);
        m_orderEntryIntroWrapper.updateOca(visibility);
    }


    public OrderParamItemLimitPrice getLimitPriceEditor() {
        return m_limitPrice;
    }

    public PresetApplied getPresetAppliedLabel() {
        return m_presetApplied;
    }

    public OrderParamItemQty getQuantityEditor() {
        return m_quantity;
    }

    @Override
    public IOrderEditProvider provider() {
        return m_provider;
    }


    // Manages the preset applied label, its deprioritised variant and the error label.
    // m_presetAppliedHidden holds "true", "false" or null, and m_visible is the wanted visibility,
    // which is combined with the simplified view and delayed data before being shown.
    public static class PresetApplied {
        public static final String TRUE_STR = Boolean.TRUE.toString();
        public static final String FALSE_STR = Boolean.FALSE.toString();

        public final View m_presetApplied;
        public final View m_presetAppliedError;
        public final TextView m_presetAppliedErrorLabel;
        public final TextView m_presetAppliedLabel;
        public final View m_presetAppliedDeprioritised;
        public final TextView m_presetAppliedDeprioritisedLabel;
        public String m_presetAppliedHidden;
        public final AtomicBoolean m_visible = new AtomicBoolean(Boolean.TRUE);
        public final IOrderEditProvider m_provider;
        public final OrderEntryDataHolder m_holder;

        public PresetApplied(final IOrderEditProvider provider, final OrderEntryDataHolder holder) {
            m_provider = provider;
            m_holder = holder;
            m_presetApplied = provider.findViewById(R.id.preset_applied);
            m_presetAppliedLabel = m_presetApplied.findViewById(R.id.preset_applied_label);
            m_presetAppliedDeprioritised = provider.findViewById(R.id.preset_applied_deprioritised);
            m_presetAppliedDeprioritisedLabel = m_presetAppliedDeprioritised.findViewById(R.id.preset_applied_deprioritised_label);
            m_presetAppliedError = provider.findViewById(R.id.preset_applied_error);
            m_presetAppliedErrorLabel = m_presetAppliedError.findViewById(R.id.preset_applied_error_label);

            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    provider.showPresetInfo();
                }
            };
            m_presetApplied.setOnClickListener(listener);
            m_presetAppliedError.setOnClickListener(listener);
        }

        /**
         * The first user change after a preset was shown (value "false") hides the label and
         * records "true".
         */
        public void onValueChanged(final boolean changedByUser) {
            if (changedByUser && Boolean.FALSE.toString().equals(m_presetAppliedHidden)) {
                m_presetAppliedHidden = Boolean.TRUE.toString();
                hidePresetApplied();
            }
        }

        /**
         * The label is wanted only when the preset has no invalid fields and is not blank; with
         * delayed data the error label shows a partial message instead.
         */
        public void updateFromOrderRules(final OrderRulesResponse orderRules) {
            boolean visible = false;
            m_presetAppliedHidden = null;
            final OrderPresets orderPresets = orderRules.orderPresets();
            if (orderPresets != null) {
                final Set invalidFields = orderPresets.invalidFields();
                final Boolean isBlankPreset = orderPresets.isBlankPreset();
                S.debug("updateFromOrderRules() invalidFields=" + invalidFields + "; isBlankPreset=" + isBlankPreset);
                if ((invalidFields == null || invalidFields.isEmpty()) && (isBlankPreset != null && !isBlankPreset)) {
                    m_presetAppliedHidden = FALSE_STR;
                    visible = true;
                }
                final String presetsName = orderPresets.presetsName();
                if (m_provider.isDataDelayed()) {
                    String delayedMsg;
                    if (BaseUtils.isNotNull(presetsName)) {
                        delayedMsg = L.getString(R.string.PRESET_X_PARTIALLY_APPLIED, presetsName);
                    } else {
                        delayedMsg = L.getString(R.string.ORDER_PRESETS_PARTIALLY_APPLIED);
                    }
                    m_presetAppliedErrorLabel.setText(delayedMsg);
                } else if (BaseUtils.isNotNull(presetsName)) {
                    final String nonDelayedMsg = L.getString(R.string.PRESET_X_APPLIED, presetsName);
                    m_presetAppliedLabel.setText(nonDelayedMsg);
                    m_presetAppliedDeprioritisedLabel.setText(nonDelayedMsg);
                }
                setPresetAppliedErrorVisibility(m_provider.isDataDelayed());
            } else {
                setPresetAppliedErrorVisibility(false);
            }
            setPresetAppliedLabelVisibility(visible);
        }

        public final void setPresetAppliedErrorVisibility(boolean visible) {
            BaseUIUtil.visibleOrGone(m_presetAppliedError, visible);
        }

        /**
         * For an inactive order whose presets loaded, the stored value and the data's hidden flag
         * decide: shown then hidden by data hides the label, a stored "true" keeps it hidden, else
         * it shows. A price cap change counts as hidden; active orders hide both views.
         */
        public void updateFromAbstractData(final AbstractOrderData data, final OrderRulesType orderRulesType) {
            if (data != null) {
                if (!data.isActive()) {
                    Object presetsLoaded = data.isPresetsLoaded();
                    String presetAppliedHidden = orderRulesType == OrderRulesType.PRICE_CAP_CHANGE ? TRUE_STR : (String) data.getPresetAppliedHidden();
                    S.debug("updateFromAbstractData() presetsLoaded=" + presetsLoaded + "; presetAppliedHidden=" + presetAppliedHidden + "; m_presetAppliedHidden=" + m_presetAppliedHidden);
                    if (presetsLoaded == null || BaseUtils.equals(TRUE_STR, presetsLoaded)) {
                        if (presetAppliedHidden != null) {
                            if (FALSE_STR.equals(m_presetAppliedHidden) && TRUE_STR.equals(presetAppliedHidden)) {
                                setPresetAppliedLabelVisibility(false);
                            } else {
                                if (TRUE_STR.equals(m_presetAppliedHidden)) {
                                    hidePresetApplied();
                                } else {
                                    setPresetAppliedLabelVisibility(true);
                                }
                            }
                            m_presetAppliedHidden = presetAppliedHidden;
                        } else if (m_presetAppliedHidden == null) {
                            setPresetAppliedLabelVisibility(false);
                        }
                    } else {
                        setPresetAppliedLabelVisibility(false);
                    }
                } else {
                    setPresetAppliedLabelVisibility(false);
                    setPresetAppliedErrorVisibility(false);
                }
            } else {
                setPresetAppliedLabelVisibility(false);
            }
        }

        public final void hidePresetApplied() {
            setPresetAppliedLabelVisibility(false);
        }

        public final void setPresetAppliedLabelVisibility(boolean visible) {
            m_visible.set(visible);
            resyncPresetAppliedLabelVisibility();
        }

        /**
         * With dialog 125 suppressed the deprioritised variant is used and the main label hidden;
         * otherwise the reverse.
         */
        public final void resyncPresetAppliedLabelVisibility() {
            boolean visible = !m_holder.isSimplifiedOrderEntryView() && m_visible.get() && !m_provider.isDataDelayed();
            if (Suppressible.getDialogHidden(125)) {
                BaseUIUtil.visibleOrGone(m_presetAppliedDeprioritised, visible);
                m_presetApplied.setVisibility(View.GONE);
            } else {
                BaseUIUtil.visibleOrGone(m_presetApplied, visible);
                m_presetAppliedDeprioritised.setVisibility(View.GONE);
            }
        }

        public String presetAppliedHidden() {
            return m_presetAppliedHidden;
        }
    }
}
