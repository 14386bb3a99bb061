/*
 * Keeps the market data, order status, order rules and recurring-investment feeds for one order
 * alive while a post-trade screen is subscribed, and passes their updates to the bound fragment on
 * the UI thread. The constructor reads the contract, side and order id from the launch Bundle and
 * builds the record and the status holder. onSubscribe then requests rules, subscribes the status
 * holder and the record, and registers the recurring-investment listener, and onUnsubscribe
 * releases each of these. Cancel callbacks become message or hourglass state. Subclasses supply
 * the flags, the order data and the reaction to a rules response.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.os.Bundle;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ParentSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.md.IRecordListenable;
import com.lannelor.shared.recurringinvestment.IRecurringInvestmentListener;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.ContractDetailsOpenLogic;

import control.Control;
import control.IRecordListener;
import control.MktDataChangesSet;
import control.Record;

import java.util.Map;

import mktdata.FlagsHolder;

import orders.AbstractOrderData;
import orders.CancelOrderMessage;
import orders.ICancelOrderProcessor;
import orders.IOrderRulesProcessor;
import orders.OrderRulesResponse;
import orders.OrderStatus;

public abstract class BasePostTradeExperienceSubscription extends ParentSubscription implements IOrderSubscription,
        ICancelOrderProcessor {

  public final OrderStatusSubscriptionHolder m_orderStatusHolder;
  public final StatefullSubscription.SyncMessageState m_messageState = new StatefullSubscription.SyncMessageState();
  public final StatefullSubscription.HourglassState m_hourglassState = new StatefullSubscription.HourglassState(true);

  public final ConidEx m_conidEx;
  public final Record m_record;
  public final long m_orderId;
  public final char m_side;

  public BasePostTradeExperienceSubscription(BaseSubscription.SubscriptionKey key, Bundle args) {
    super(key);
    SharedFactory.getSubscriptionMgr().setSubscription(this);
    // The conid-exchange argument is mandatory: without it the constructor throws
    // IllegalArgumentException, so no subscription can exist without a contract.
    String conidEx = args.getString("com.lannelor.activity.conidExchange", null);
    if (conidEx == null)
      throw new IllegalArgumentException("CONID_EXCHANGE is mandatory but was not found");

    m_conidEx = new ConidEx(conidEx);
    // The record is looked up with a "0" context when useNonbackoutPositionContext() is true, and
    // with a null context otherwise.
    m_record = Control.instance().getRecord(new ConidEx(conidEx), ContractDetailsOpenLogic.useNonbackoutPositionContext() ? "0" : null);
    // Bundle.getChar returns 0 when the side key is absent, and that value is then sent with the
    // rules request.
    m_side = args.getChar("com.lannelor.act.contractdetails.orderSide");
    // A missing order id defaults to Long.MAX_VALUE, and the status holder is built with that
    // value.
    m_orderId = args.getLong("com.lannelor.act.order.orderId", Long.MAX_VALUE);
    m_orderStatusHolder = new OrderStatusSubscriptionHolder(this, m_orderId);
  }

  public Record record() {
    return m_record;
  }

  public ConidEx conidEx() {
    return m_conidEx;
  }

  public abstract FlagsHolder flags();

  public abstract AbstractOrderData getOrderData();

  public long orderId() {
    return m_orderId;
  }


  public OrderStatusSubscriptionHolder orderStatusHolder() {
    return m_orderStatusHolder;
  }

  @Override
  public void preBind(IBaseFragment fragment) {
    super.preBind(fragment);
    // Pushes the record's current state through the listener with a null change set, so the
    // fragment fills in before the first market-data update arrives.
    Record record = record();
    m_recordListener.onRecordChanged(record, null);
  }

  @Override
  public void postUnbind(IBaseFragment fragment) {
    // Order status is stored before super.postUnbind detaches the fragment.
    m_orderStatusHolder.store();
    super.postUnbind(fragment);
  }

  /**
   * Market-data callbacks are moved to the UI thread. An update is dropped when the fragment does
   * not implement IRecordListenable or has no attached activity.
   */
  public final IRecordListener m_recordListener = new IRecordListener() {
    @Override
    public void onRecordChanged(final Record rec, MktDataChangesSet chngSet) {
      runOnUIThread(new Runnable() {
        @Override
        public void run() {
          IBaseFragment fragment = fragment();
          if (!(fragment instanceof IRecordListenable))
            return;
          if (fragment.getActivityIfSafe() == null)
            return;
          IRecordListenable recordListener = (IRecordListenable) fragment;
          recordListener.updateFromRecord(rec);
        }
      });
    }

    @Override
    public FlagsHolder flags() {
      // Delegates to the subclass, so the record subscription uses the subclass's flags.
      return BasePostTradeExperienceSubscription.this.flags();
    }

  };

  @Override
  public void onSubscribe() {
    super.onSubscribe();
    // The request id is kept so that onUnsubscribe can remove the pending rules command.
    m_ruleReqId = Control.instance().requestRules(m_conidEx.conIdExchange(), m_side, null, m_orderRulesProcessor);
    m_orderStatusHolder.subscribe(true);
    Record record = record();
    // Additive market data is requested only when subscribe reports a change; the same rule
    // applies on unsubscribe.
    if (record.subscribe(m_recordListener, true))
      Control.instance().requestAdditiveMktData(record);
    RecurringInvestmentManager.instance().addRecurringInvestmentsDataListener(m_recIvListener);
  }

  @Override
  public void onUnsubscribe() {
    Record record = record();
    if (record.unsubscribe(m_recordListener, true))
      Control.instance().requestAdditiveMktData(record);

    m_orderStatusHolder.unsubscribe();
    Control.instance().removeCommand(m_ruleReqId);
    RecurringInvestmentManager.instance().removeRecurringInvestmentsDataListener(m_recIvListener);
  }

  public boolean cancelIsAllowed() {
    // Cancel needs a login, loaded order data, and a status that OrderStatus allows to be
    // cancelled. A null status is passed through BaseUtils.notNull first.
    return Control.instance().isLoggedIn() && getOrderData().dataAvailable() && OrderStatus.cancelationAllowed(BaseUtils.notNull(getOrderData().getOrderStatus()));
  }

  @Override
  public void setMessageState(String text) {
    m_messageState.showMessage(text);
  }

  @Override
  public void setHourglassState() {
    m_hourglassState.startAction();
  }

  @Override
  public void clearHourglassStateIfNeeded() {
    clearStateSync(m_hourglassState);
  }

  @Override
  public void fail(String text) {
    // A failed cancel is logged and its text is shown as the message state.
    logger().err(".fail Order cancel failed: " + text);
    setMessageState(text);
  }

  public String m_ruleReqId;
  public OrderRulesResponse m_orderRulesResponse;

  public OrderRulesResponse orderRules() {
    return m_orderRulesResponse;
  }

  /**
   * The response is stored on the callback thread before the UI update is posted. orderRules()
   * returns null until the first response arrives.
   */
  public final IOrderRulesProcessor m_orderRulesProcessor = new IOrderRulesProcessor() {
    @Override
    public void onOrderRules(final OrderRulesResponse orderRulesResponse) {
      m_orderRulesResponse = orderRulesResponse;
      runOnUIThread(new Runnable() {
        @Override
        public void run() {
          updateOrdersOnResponse(orderRulesResponse);
        }
      });
    }

    @Override
    public void fail(String errorMsg) {
      logger().err(".IOrderRulesProcessor failed:" + errorMsg);
    }
  };

  public abstract void updateOrdersOnResponse(OrderRulesResponse orderRulesResponse);

  public final IRecurringInvestmentListener m_recIvListener = new IRecurringInvestmentListener() {
    @Override
    public void onRecurringInvestmentDataUpdated() {
      runOnUIThread(new Runnable() {
        @Override
        public void run() {
          // The bound fragment must implement IPostTradeRecurringInvestmentListener. A null
          // fragment skips the update.
          IPostTradeRecurringInvestmentListener recurringInvestmentListener = (IPostTradeRecurringInvestmentListener) fragment();
          Record record = record();
          if (recurringInvestmentListener != null)
            recurringInvestmentListener.updateRecurringInvestment(record);
        }
      });
    }
  };

  /**
   * The Activity-based bind hooks do nothing; only the fragment variants act.
   */
  @Override
  public void preBind(Activity fragment) {
  }

  @Override
  public void postUnbind(Activity fragment) {
  }

  @Override
  public void submitWarningsState(Map messages, Long orderId, Long transactionId, String responseMsg) {
  }


  @Override
  public void onOrderCancelled(CancelOrderMessage response) {
    String text = response.text();
    String ext = ".onOrderCancelled OK: " + text + ", failureList=" + response.failureList();
    // The detailed success line is logged only when extended logging is enabled.
    if (logger().extLogEnabled())
      logger().debug(ext);
    // Text from the cancel response is shown as a message when present; otherwise the synced state
    // is cleared.
    if (BaseUtils.isNotNull(text))
      setMessageState(text);
    else clearStateSync(null);
  }

}
