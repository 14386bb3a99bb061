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

public class OrderEntryDataHolder extends BaseOrderEntryDataHolder
    implements IOrderEntryHolder, IManualOrderTimeAvailabilityProvider {
  /**
   * Profit-taker attached orders always use the limit order type.
   */
  public static final OrderTypeToken PROFIT_TAKER_ORDER_TYPE = OrderTypeToken.LIMIT;
  /**
   * Labels are resolved once, when the class loads, with the locale active at that moment.
   */
  public static final String ATTACH_ORDER =
      L.getString(R.string.ATTACH_ORDER);
  public static final String YES = L.getString(R.string.YES);
  public static final String NO = L.getString(R.string.NO);
  public static final String TIME_IN_FORCE = L.getString(R.string.TIME_IN_FORCE);
  public static final String N_A = L.getString(R.string.N_A);

  public final IOrderEditProvider m_provider;
  public AccountDataSection m_accountDataSection;
  public String m_clarification;
  public final OrderParamDecisionMakers m_decisionMaker;
  public final ArrayList m_mainRows;
  public Snackbar m_snackbar;
  public final View m_placeHolder;
  public AppBarLayout m_pricePanelHolder;
  public final ScrollController m_scrollCtrl;

  public View m_limitPriceContainer;
  public View m_estimatedQuantityContainer;
  public View m_quantityContainer;
  public final CoordinatorLayout m_snackbarParent;

  public int m_buyBluePrimary;
  public int m_buyBlueBackground;
  public int m_sellRedPrimary;
  public int m_sellRedBackground;
  public int m_buyBlue5;
  public int m_sellRed5;

  public final OrderParamItemQty m_quantity;
  public final OrderParamItemEstimateQty m_estimatedQuantity;
  public final OrderParamItemLabel m_statusBar;
  public final OrderParamItemLabel m_action;
  public final OrderParamItemAccount m_account;
  public final OrderParamItemDropDown m_optAccount;
  public final MainOrderTif m_tif;
  public final TifDurationField m_tifDuration;
  public final OvernightTradingSwitch m_overnightTradingSwitch;
  public final TifDropDown m_tifProfitTakerOrder;
  public final TifDropDown m_tifStopLossOrder;

  public final OrderTypeDropDown m_orderType;
  public final SimplifiedOrderType m_simplifiedOrderType;
  public final OrderParamItemLabel m_orderSubtype;
  public final OrderParamItemLimitPrice m_limitPrice;
  public final OrderParamItemPriceCap m_priceCap;

  public final OrderParamItemTrailingAmount m_trailing;
  public final OrderParamItemTrailingAmountUnit m_trailAmountUnit;
  public final OrderParamItemPrice m_stopPrice;
  public final OrderParamItemPrice m_triggerPrice;
  public final OrderParamItemPrice m_relOffset;
  public final OrderParamItemPercent m_relPct;

  public final OrderParamItemDisplaySize m_displaySize;

  public final View m_attachOrdersContainer;
  public final TextView m_attachOrdersHeader;
  public final View m_askIBotButton;
  public final AttachOrdersButtonController m_attachOrdersButtonCtrl;
  public final AttachOrdersButtonController m_askIBotButtonCtrl;
  public final IBotRowController m_iBotRowCtrl;
  public final AttachOrderSwitchController m_profitTakerSwitchCtrl;
  public final AttachOrderSwitchController m_stopLossSwitchCtrl;
  public final DescriptionController m_attachOrderDescriptionCtrl;
  public final OrderParamItemPrice m_profitTakerLmtPrice;
  public final OrderParamItemPrice m_stopLossStpPrice;
  public final OrderParamItemDropDown m_stopLossType;
  public final OrderParamItemPrice m_stopLossLmtPrice;
  public final OrderParamItemLmtPriceOffset m_limitPriceOffset;
  public final OrderPreviewExpandHeader m_previewOrderHeader;
  public final AllocationMethodsDropDown m_allocationMethods;
  public final OrderParamItemPctChange m_allocationPctChange;
  public PresetApplied m_presetApplied;
  public final AlgoAttributes m_algoAttributes;
  public final PendingAccountAdapter m_pendingAccountAdapter;
  public final OrderParamItemOrderTime m_manualOrderTime;
  public OrderPreviewDrawable m_previewDrawable;
  public final View m_additionalInfoViewOtherParametersContainer;
  public final TextView m_showMoreButton;
  public final TextView m_additionalInfoViewOtherParamsText;
  public final OrderEntryIntroWrapper m_orderEntryIntroWrapper;

  public final List m_ibAlgoParams = new ArrayList<>();
  public final Map m_dominantPriceMap = new HashMap<>();
  /**
   * Scroll tasks are posted as Runnables; each checks its view for null so running one before the
   * view exists does nothing.
   */
  public final Runnable m_attachScrollerTask =
      new Runnable() {
        @Override
        public void run() {
          if (m_attachOrdersContainer != null) {
            m_scrollCtrl.requestChildOnScreen(m_attachOrdersContainer);
          }
        }
      };

  public final Runnable m_askBotScrollerTask =
      new Runnable() {
        @Override
        public void run() {
          if (m_askIBotButton != null) {
            m_scrollCtrl.requestChildOnScreen(m_askIBotButton);
          }
        }
      };

  public final Runnable m_ocaScrollerTask =
      new Runnable() {
        @Override
        public void run() {
          if (m_ocaContainer != null) {
            m_scrollCtrl.requestChildOnScreen(m_ocaContainer);
          }
        }
      };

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
          // While not listening, every change is only logged and dropped, so no visibility,
          // dependent-field or button update happens for it.
          if (!isListening()) {
            S.log("OrderEntryDataHolder.ManagedOrderChangeCallback ignored " + item + "|value" + value, true);
            return;
          }
          boolean attachOrdersChanged =
              item == m_profitTakerSwitchCtrl
                  || item == m_stopLossSwitchCtrl
                  || item == m_attachOrdersButtonCtrl
                  || item == m_stopLossType;
          boolean algoChanged = item == m_askIBotButtonCtrl;
          // The order type counts as changed for either the full drop-down or the simplified
          // selector.
          boolean orderTypeChanged = (item != null && item == m_orderType)
                  || item == m_simplifiedOrderType;
          // Pressing the attach-orders button marks both attach switches as showing their controls
          // before visibility is recomputed below, so checkVisibility sees the new display status.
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
          if (orderTypeChanged || attachOrdersChanged) {
            checkVisibility();
          }
          if (orderTypeChanged) {
            onOrderTypeChanged();
          }
          // The first change reaching an item flags it as user-changed and invalidates it once;
          // later changes skip this because the flag is already set.
          if (item instanceof AOrderParamItem) {
            AOrderParamItem orderItem = (AOrderParamItem) item;
            if (!orderItem.changedByUser()) {
              orderItem.changedByUser(true);
              orderItem.invalidate();
            }
          }
          // Switch values are cast to Boolean, so these controllers must report a Boolean value; a
          // null value would fail on unboxing inside the handler.
          if (item == m_profitTakerSwitchCtrl) {
            onProfitTakerSwitchChanged((Boolean) value);
          } else if (item == m_stopLossSwitchCtrl) {
            onStopLossSwitchChanged((Boolean) value);
          }
          if (attachOrdersChanged) {
            tryToScrollToAttachSection();
            checkAttachOrderHeaderVisibility();
          }
          if (algoChanged) {
            tryToScrollToIBotSection();
            // Each press of the ask button toggles the bot row: it is shown if hidden and hidden
            // if shown.
            boolean show = !m_iBotRowCtrl.isVisible();
            m_iBotRowCtrl.setContainerVisible(show);
          }
          // Only the first matching item is handled in this chain; the casts assume limit price
          // and offset report Double values.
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
            // A user change shows dialog 200 unless that dialog was suppressed; the switch itself
            // is then applied only through the dialog. Programmatic changes, or a suppressed
            // dialog, switch overnight trading directly.
            if(isChangedByUser() && !Suppressible.getDialogHidden(200)){
              Bundle data = new Bundle();
              data.putBoolean("com.lannelor.act.order.overnight_trading_enable_or_disable", (Boolean) value);
              provider().getActivity().showDialog(200, data);
            } else m_provider.switchOvernightTrading((Boolean) value);
          }
          // Every handled change collapses the preview and rechecks buttons, so a preview never
          // stays open for stale values.
          collapsePreview();
          m_provider.checkButtons();
          // A user change makes the manual order time editable again.
          if (isChangedByUser()) {
            m_manualOrderTime.setReadWriteMode();
          }
          m_presetApplied.onValueChanged(isChangedByUser());
        }
      };

  public final ICriteria m_tifForWorkingOrders =
      new OrderEntryTifBaseFilter(OrderEntryDataHolder.this);

  public final AOrderParamItem.ManagedOrderChangeCallback m_qtyEstimateCallback =
      new AOrderParamItem.ManagedOrderChangeCallback() {
        @Override
        public void onValueChanged(Object item, Object value) {
          // Estimated quantity edits record that control as last modified, then push the estimate
          // into the quantity field on the UI thread.
          if (isListening() && m_estimatedQuantity != null) {
            setLastModifiedQuantityControl(m_estimatedQuantity.getControlType());
            BaseTwsPlatform.invokeInUIThread(
                () -> {
                  m_quantity.onEstimateQuantityChanged((Double) m_estimatedQuantity.getValue());
                });

            // The preview collapses only if expanded, unlike the main callback which collapses
            // unconditionally.
            if (previewOderExpanded()) {
              collapsePreview();
            }
            m_provider.checkButtons();
          }
        }
      };

  /**
   * Forwards to the main callback first, then reports the previous value; the two-argument form
   * passes null as the previous value.
   */
  public final AOrderParamItem.OrderChangeWithPrevValueCallback m_currentNewValueCallBack =
      new AOrderParamItem.OrderChangeWithPrevValueCallback() {
        @Override
        public void onValueChanged(Object item, Object value) {
          this.onValueChanged(item, value, null);
        }

        @Override
        public void onValueChanged(Object item, Object value, Object prevValue) {
          OrderEntryDataHolder.this.m_callback.onValueChanged(item, value);
          orderChangeWithPrevValue(item, value, prevValue);
        }
      };

  /**
   * Starts true; atomic so it can be read and set from threads other than the UI thread.
   */
  public final AtomicBoolean m_simpleViewCompatibilityState = new AtomicBoolean(true);
}
