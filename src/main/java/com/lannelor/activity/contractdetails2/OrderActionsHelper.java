/*
 * Builds and launches the order-related screens reached from a contract details view: closing,
 * rolling or exercising a position, the exit strategy tool, a trade alert, and copies of an
 * existing order. Instance methods use the activity, contract data, and optional position and
 * portfolio type fixed at construction. Static methods take everything as parameters. Most flows
 * end by filling an Intent with string-keyed extras and starting the order edit, alert edit, exit
 * strategy or combo screen. The exit strategy flow takes two calls: showExitStrategyTool starts
 * the tool for a result, and processExitStrategyActivityResult must be fed the activity result to
 * reopen the order edit screen.
 */
package com.lannelor.activity.contractdetails2;

import account.Account;

import alerts.AlertInfo;
import alerts.ConditionType;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.combo.webapp.ConidexPosition;
import com.lannelor.activity.combo.webapp.WebAppComboActivity;
import com.lannelor.activity.contractdetails.ContractDetailsActUtils;
import com.lannelor.activity.orders.ExitStrategyActivity;
import com.lannelor.shared.activity.alerts.AlertParamsParcelable;
import com.lannelor.shared.activity.alerts.ConditionInfoParcelableWrapper;
import com.lannelor.shared.activity.base.ActivityStateMask;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.orders.OrderDataParcelable;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.ContractInfo;
import contract.SecType;

import control.Control;
import control.Record;
import control.SharedAbstractRecordData;
import control.Side;

import java.util.ArrayList;

import orders.AbstractOrderData;
import orders.OrderStatusRecord;

import portfolio.Position;

import trades.Trade;

import zalbevio.ZalbeVioType;

import utils.S;

public class OrderActionsHelper {

  public final BaseActivity m_activity;

  public final ContractSelectedParcelable m_data;
  public final Position m_position;
  public final ZalbeVioType m_portfolioType;

  /**
   * Leaves position and portfolio type null, so the no-argument closePosition, rollPosition and
   * getUnderlyingConid variants need the four-argument constructor.
   */
  public OrderActionsHelper(BaseActivity activity, ContractSelectedParcelable data) {
    this(activity, data, null, null);
  }

  public OrderActionsHelper(BaseActivity activity, ContractSelectedParcelable data,
      Position position, ZalbeVioType portfolioType) {
    m_activity = activity;
    m_data = data;
    m_position = position;
    m_portfolioType = portfolioType;
  }

  public void exerciseOption() {
    SharedFactory.getOptExerciseHelper().startActivity(m_activity, m_data.conidExch());
  }

  public void closePosition() {
    // Reads the position text from m_position, so it only works when the helper was built with a
    // position.
    closePosition(m_position.position());
  }

  public void closePosition(String positionStr) {
    // Event trading contracts skip the order edit screen and go to the event trader order flow for
    // the same conid.
    if (m_data.contractInfo().isEventTrading()) {
      ContractDetailsActUtils.openEventTraderOrder(m_activity, m_data.conidExchObj().conid(), true);
      return;
    }
    S.debug("createClosePositionOrder()");
    double position = BaseUIUtil.parsePosition(positionStr);
    // short position is closed by buying, long one by selling
    int side = position < 0.0 ? 'B' : 'S';
    final Intent i =
        new Intent(m_activity, SharedFactory.getClassProvider().getOrderEditActivity());
    i.putExtra("com.lannelor.contractdetails.data", m_data);
    i.putExtra("com.lannelor.act.contractdetails.orderSize", position);
    i.putExtra("com.lannelor.act.contractdetails.orderSide", (char) side);
    i.putExtra("com.lannelor.act.contractdetails.orderClose", true);
    i.putExtra("com.lannelor.activity.orders.sameRecord", true);

    // When notPendingAccount() is true, the order edit screen is opened through the activity's
    // read-only/read-write switch logic. Otherwise it is started directly.
    if (Control.instance().notPendingAccount()) {
      m_activity.roRwSwitchLogic().startActivityRwMode(i);
    } else {
      m_activity.startActivity(i);
    }
  }

  public void rollPosition() {
    rollPosition(m_position.position());
  }

  /**
   * Only the position size comes from the argument. The underlying conid still comes from
   * m_position for options.
   */
  public void rollPosition(String positionStr) {
    String underSymbol = m_data.quoteItem().underlying();

    ConidEx conidEx = m_data.conidExchObj();
    String secType = m_data.getSecType();
    String underlyingConid = getUnderlyingConid();
    ArrayList<ConidexPosition> legs = new ArrayList<>();
    double position = BaseUIUtil.parsePosition(positionStr);
    // The roll starts from a single leg: this contract with its signed position size.
    legs.add(new ConidexPosition(conidEx, position));
    Intent i = WebAppComboActivity.getOptionRollStartActivityIntent(m_activity, underlyingConid,
        underSymbol, secType, null, legs);
    m_activity.startActivityForResult(i, ActivityRequestCodes.REDIRECT_TO_TARGET_ACTIVITY);
  }

  public String getUnderlyingConid() {
    return getUnderlyingConid(m_position);
  }

  /**
   * For an option or FOP, the ultimate underlying conid is used when set, and the plain underlying
   * conid otherwise. For a leg position, both are read from its parent, which is looked up by
   * conidex in the portfolio of m_portfolioType. For any other security type, the position is
   * ignored and the contract's own conid-exchange string is returned.
   */
  public String getUnderlyingConid(Position position) {
    String underlyingConid = null;
    if (SecType.isOptionOrFOP(SecType.get(m_data.getSecType()))) {
      if (position.isLeg()) {
        Position parent = Control.instance().zalbeVio(m_portfolioType)
            .getPositionByConidEx(position.parentPosition().conidex());
        underlyingConid = !BaseUtils.isNull(parent.ultimateUnderlyingConid())
            ? parent.ultimateUnderlyingConid()
            : parent.underlyingConid();
      } else {
        underlyingConid = !BaseUtils.isNull(position.ultimateUnderlyingConid())
            ? position.ultimateUnderlyingConid()
            : position.underlyingConid();
      }
    } else {
      underlyingConid = m_data.conidExchObj().conIdExchange();
    }
    return underlyingConid;
  }

  /**
   * Opens the exit strategy tool under a freshly created subscription key, taking the order side
   * from the trade's side character.
   */
  public static void showExitStrategyToolFromTrade(BaseActivity activity,
      ContractSelectedParcelable data, Trade trade, Long orderId) {
    showExitStrategyTool(activity, activity.createSubscriptionKey(), data, orderId,
        Side.get(trade.side().charValue()));
  }

  @SuppressWarnings("ConstantConditions")
  public static void showExitStrategyTool(Activity activity,
      BaseSubscription.SubscriptionKey contractKey, ContractSelectedParcelable data, Long orderId,
      Side orderSide) {
    // The cast requires the caller to pass a BaseActivity. A paused screen is skipped rather than
    // starting another activity over it.
    ActivityStateMask state = ((BaseActivity) activity).states();

    S.log("PTE.showExitStrategy(orderId=" + orderId + ") states: " + state, true);
    if (state.paused()) {
      S.warning("ignored showExitStrategyTool: OrderEditActivity is paused");
      return;
    }
    try {
      // keeps the checked catch below valid
      if (false) {
        throw (PackageManager.NameNotFoundException) null;
      }
      Intent intent = ExitStrategyActivity.createIntent(activity, orderSide.code());
      intent.putExtra("com.lannelor.act.order.orderId", orderId);

      addContractDetailsExtras(data, intent, contractKey);

      // The result comes back under EXIT_STRATEGY_REQUEST, which processExitStrategyActivityResult
      // filters on.
      activity.startActivityForResult(intent, ActivityRequestCodes.EXIT_STRATEGY_REQUEST);
    } catch (PackageManager.NameNotFoundException e) {
      S.err("showExitStrategyTool error: " + e, e);
    }
  }


  /**
   * Stores the contract data and the subscription key's activity key, which the started screen
   * receives alongside its own extras.
   */
  public static void addContractDetailsExtras(ContractSelectedParcelable contractDetailsData,
      Intent i, BaseSubscription.SubscriptionKey m_contractKey) {
    i.putExtra("com.lannelor.contractdetails.data", contractDetailsData);
    i.putExtra("com.lannelor.contractdetails.index", m_contractKey.activityKey());
  }

  /**
   * Does nothing for other request codes or a non-OK result. The caller must pass the data Intent
   * whenever the result is OK, because its extras are read without a null check.
   */
  public static void processExitStrategyActivityResult(Activity activity, int requestCode,
      int resultCode, Intent data) {
    if (requestCode != ActivityRequestCodes.EXIT_STRATEGY_REQUEST) {
      return;
    }

    if (resultCode == Activity.RESULT_OK) {
      // close current screen, it is reopened below with its original extras
      activity.finish();

      // Copies the current screen's launch extras, which are still readable after finish(), so the
      // new order edit screen starts with the same contract and order setup.
      Bundle extras = new Bundle(activity.getIntent().getExtras());
      Intent i = new Intent(activity, SharedFactory.getClassProvider().getOrderEditActivity());
      i.putExtras(extras);

      // pass profit taker and stop loss prices to the order edit screen
      if (data.hasExtra("com.lannelor.activity.exit.strategy.profit.taker.price")) {
        i.putExtra("com.lannelor.activity.exit.strategy.profit.taker.price",
            data.getDoubleExtra("com.lannelor.activity.exit.strategy.profit.taker.price",
                Double.MAX_VALUE));
      }
      if (data.hasExtra("com.lannelor.activity.exit.strategy.stop.loss.price")) {
        i.putExtra("com.lannelor.activity.exit.strategy.stop.loss.price",
            data.getDoubleExtra("com.lannelor.activity.exit.strategy.stop.loss.price",
                Double.MAX_VALUE));
      }
      activity.startActivity(i);
    }
  }

  /**
   * Prefills an alert edit screen with one trade condition on this contract. The condition holds
   * the given value, and no other alert fields are set.
   */
  public static Intent createAlertIntent(Activity activity, ContractSelectedParcelable contract,
      String alertValue, Account account) {

    final ContractInfo contractInfo = contract != null ? contract.contractInfo() : null;
    final ConidEx conidEx = contractInfo != null ? contractInfo.conidEx() : null;

    final String listingExchange = conidEx != null ? conidEx.exchange() : null;
    final String exchange =
        SharedAbstractRecordData.getExchangeOrListingExchange(listingExchange, null);

    AlertInfo.ConditionInfo conditionInfo = new AlertInfo.ConditionInfo();
    conditionInfo.type(ConditionType.CONDITION_TRADE.key());
    StringBuilder sb = new StringBuilder();
    // The condition's conidEx text has the form symbol@exchange, with "*" standing in for a
    // missing part. For example, a contract with symbol ABC and no usable exchange gives "ABC@*",
    // and a null contract gives a leading "*".
    sb.append(contractInfo != null ? contractInfo.symbol() : "*").append("@");
    if (BaseUtils.isNotNull(exchange)) {
      sb.append(exchange);
    } else {
      sb.append("*");
    }
    conditionInfo.conidEx(sb.toString());
    conditionInfo.value(alertValue);
    conditionInfo.logicBind("o");
    ArrayList conditions = new ArrayList<>();
    conditions.add(new ConditionInfoParcelableWrapper(conditionInfo));
    AlertParamsParcelable alertParams =
        new AlertParamsParcelable("", "", conditions, false, null, false);

    Intent i = new Intent(activity, SharedFactory.getClassProvider().getAlertEditActivity());
    i.putExtra("com.lannelor.activity.alerts.AlertData", alertParams);
    i.putExtra("com.lannelor.activity.transparent", true);

    // The account extra is only added when an account is given. accountOrAllocId() supplies its
    // value.
    if (account != null) {
      i.putExtra("com.lannelor.act.order.account", account.accountOrAllocId());
    }

    return i;
  }

  /**
   * Copies an order described by a status record. It quietly returns when either record is null,
   * the status record has no message, or it has no size. Otherwise it passes contract data, size
   * and the same-record flag to the bundle-based copy, and the calling screen stays open.
   */
  public static void placeOrderCopy(final Activity activity, Record record,
      OrderStatusRecord record2, boolean oppSide) {
    if (record == null || record2 == null || !record2.messageNotNull()) {
      return;
    }

    ContractSelectedParcelable data = ContractSelectedParcelable.createFromRecord(record);
    Bundle extras = new Bundle();
    extras.putParcelable("com.lannelor.contractdetails.data", data);
    Number size = record2.size();
    if (size == null)
      return;
    extras.putDouble("com.lannelor.act.contractdetails.orderSize", size.doubleValue());
    extras.putBoolean("com.lannelor.activity.orders.sameRecord", true);
    placeOrderCopy(activity, extras, new AbstractOrderData.StatusRecordOrderData(record2, null),
        oppSide, false);
  }

  /**
   * place OE with copy of given order data
   *
   * @param activity activity for startActivity call
   * @param extras bundle to prepare copied order parameters
   * @param orderData source order data
   * @param oppositeSide true if OE should be created with opposite side
   * @param killCallingActivity true if calling activity should be finished
   */
  public static void placeOrderCopy(final Activity activity, final Bundle extras,
      final AbstractOrderData orderData, boolean oppositeSide, boolean killCallingActivity) {
    if (orderData == null || !orderData.dataAvailable()) {
      S.err("OrderActionsHelper.placeOrderCopy failed: no activity or order data is missing");
      return;
    }

    // Runs before the copy is built. finish() only schedules closing, so the remaining steps and
    // startActivity still execute.
    if (killCallingActivity) {
      activity.finish();
    }

    OrderDataParcelable orderDataParcelable = OrderDataParcelable.create(orderData);

    // Works on a copy, so the caller's bundle is not changed by the side, order id and origin
    // edits below.
    final Bundle extras2 = new Bundle(extras);

    Side orderSide = Side.get(BaseUtils.notNull(orderDataParcelable.getAction()));
    if (oppositeSide) {
      Side oppositeOrderSide = orderSide.getOppositeSide();
      char orderSideCode;
      // A side with no opposite is logged and falls back to buy, so an order edit screen is still
      // opened.
      if (oppositeOrderSide == null) {
        S.err("orderSide=" + orderSide + " is invalid to get oppositeSide: order=" + orderData);
        orderSideCode = Side.BUY_SIDE.code();
      } else {
        orderSideCode = oppositeOrderSide.code();
      }
      // Rewrites the action inside the copied order data as well, so it agrees with the side extra
      // passed alongside it.
      orderDataParcelable.action(String.valueOf(orderSideCode));
      extras2.putChar("com.lannelor.act.contractdetails.orderSide", orderSideCode);
    } else {
      extras2.putChar("com.lannelor.act.contractdetails.orderSide", orderSide.code());
    }

    // Drops any order id inherited from the caller's extras, so the copied data is not tied to the
    // source order's id.
    extras2.remove("com.lannelor.act.order.orderId");
    extras2.putParcelable("com.lannelor.activity.order.data.duplicate", orderDataParcelable);
    extras2.putString("com.lannelor.act.contractdetails.orderOrigin",
        oppositeSide ? "moppside" : "mduplicate");

    Intent intent = new Intent(activity, SharedFactory.getClassProvider().getOrderEditActivity());
    intent.putExtras(extras2);

    activity.startActivity(intent);
  }

  public ContractSelectedParcelable data() {
    return m_data;
  }
}
