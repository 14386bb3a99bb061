/*
 * Runs the order-cancel flow for the table's screen. The table model hands over a message and the
 * selected ids, and CancelConfirmation asks the user to confirm. On OK it goes through the
 * full-auth check into CancelOrdersState, which sends one cancel request at a time. Each response
 * drops its id and sends the next, until the list is empty. The message, error and hourglass
 * states are inner objects of the given StatefullSubscription, so they are tied to that
 * subscription.
 */
package com.lannelor.shared.activity.alrafen;

import android.app.Activity;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.connection.util.BaseUtils;

import control.Control;

import orders.CancelOrderMessage;
import orders.ICancelOrderProcessor;

import utils.ArString;
import utils.S;
import utils.StringUtils;

public class AlraFenSubscriptionLogic
{
  public final IAlraFenSubscription m_myInterface;
  public final StatefullSubscription m_baseStateFullSubscription;
  public final CancelConfirmation m_cancelConfirmationState;
  public final CancelOrdersState m_cancelState;
  public final StatefullSubscription.UserMessageState m_messageState;
  public final AlraFenTableModel m_model;
  /**
   * Reset to 0 by AlraFenTableModel.onFirstUpdate through IAlraFenSubscription.lastMovement.
   */
  public long m_lastMovement = 0;
  public final StatefullSubscription.SyncMessageState m_errorMessageState;
  public final StatefullSubscription.NonModalHourglassState m_hourglassState;

  public AlraFenSubscriptionLogic(StatefullSubscription base, final IAlraFenSubscription parent, String nyseSymbol)
  {
    m_myInterface = parent;
    m_baseStateFullSubscription = base;
    // Both fields above must already be set here. The CancelConfirmation and CancelOrdersState
    // constructors read m_baseStateFullSubscription, and CancelOrdersState also reads
    // m_myInterface.
    m_cancelConfirmationState = new CancelConfirmation();
    m_cancelState = new CancelOrdersState();
    m_messageState = base.new UserMessageState();
    m_errorMessageState = base.new SyncMessageState();
    m_hourglassState = base.new NonModalHourglassState(true, parent.finishActivityTask());
    m_model = new AlraFenTableModel(m_myInterface, nyseSymbol);
  }

  /**
   * Yes/No confirmation state. m_orders keeps the selection between showMessage and the user's
   * answer.
   */
  public class CancelConfirmation extends StatefullSubscription.ConfirmationState
  {
    public ArString m_orders;

    public void cancelOrders(String message, ArString sel)
    {
      m_orders = sel;
      // With two or more selected orders the discard button gets the ORDERS label. Otherwise
      // Integer.MAX_VALUE is passed, as in the constructor's third argument.
      discardTextId(sel.size() > 1 ? R.string.ORDERS : Integer.MAX_VALUE);
      showMessage(message);
    }

    public CancelConfirmation()
    {
      m_baseStateFullSubscription.super(R.string.YES, R.string.NO, Integer.MAX_VALUE);
    }

    @Override
    public void onCancel()
    {
    }

    @Override
    public void onOk()
    {
      Activity activity = m_baseStateFullSubscription.activity();
      // With no activity attached, OK does nothing and no cancel is sent.
      if (activity != null)
        RoRwSwitchLogic.startFullAuthIfNeeded(activity, ctx -> m_cancelState.cancelOrders(m_orders));
    }

    @Override
    public void onDiscard()
    {
      // The discard button opens live orders, and only while a provider is present.
      IAlraFenProvider provider = m_myInterface.provider();
      if (provider != null)
        provider.openLiveOrders();
    }
  }

  /**
   * Hourglass state that covers the whole cancel batch. It collects failure text in m_messages and
   * reports it once every id has been answered.
   */
  public class CancelOrdersState extends StatefullSubscription.HourglassState
  {
    public StringBuffer m_messages = new StringBuffer();
    public ArString m_orders;

    public CancelOrdersState()
    {
      m_baseStateFullSubscription.super(true, m_myInterface.finishActivityTask());
    }

    public void addMessage(String message)
    {
      // Puts each message on its own line, with no leading newline before the first.
      if (m_messages.length() > 0)
        m_messages.append("\n");

      m_messages.append(message);
    }

    public void cancelOrders(ArString selection)
    {
      // The hourglass starts before any request goes out. It ends either in the user message state
      // or in clearStateSync once the last response arrives.
      startAction();

      m_orders = selection;
      m_messages.setLength(0);
      // Strips a trailing "/P" in place, so "123/P" becomes "123". This edits the very list passed
      // in, which is also CancelConfirmation.m_orders.
      for (int i = 0; i < m_orders.size(); i++)
      {
        String strOrderId = m_orders.getString(i);
        if (strOrderId.endsWith("/P"))
          m_orders.setElementAt(strOrderId.substring(0, strOrderId.length() - 2), i);
      }

      sendCancelRequest();
    }

    /**
     * Always sends the first remaining id, so only one request is in flight. The next one goes out
     * from onResponse.
     */
    public final void sendCancelRequest()
    {
      String strOrderId = m_orders.getString(0);
      ICancelOrderProcessor processor = createProcessor(strOrderId);
      // The id must parse as a long; otherwise Long.parseLong throws NumberFormatException before
      // any request is sent.
      CancelOrderMessage cancelData = CancelOrderMessage.createRequest(null, new Long(Long.parseLong(strOrderId)), null, null);
      Control.instance().requestCancelOrder(cancelData, processor);
    }

    /**
     * The processor captures orderId so that its response removes exactly that entry from
     * m_orders.
     */
    public final ICancelOrderProcessor createProcessor(final String orderId)
    {
      ICancelOrderProcessor processor = new ICancelOrderProcessor()
      {
        @Override
        public void onOrderCancelled(CancelOrderMessage order)
        {
          String failureList = order.failureList();
          String msg = StringUtils.concatAll("Cancel Order OK: ", order.text(), ", failureList=", failureList);
          if (S.debugEnabled())
            S.debug(msg);

          // A successful cancel is reported to the user only when BaseUtils.isNotNull accepts its
          // failure list. Otherwise it is only logged, and only when debug is on.
          if (BaseUtils.isNotNull(failureList))
            addMessage(msg);

          onResponse();
        }

        @Override
        public void fail(String reason)
        {
          S.err("Order cancel failed: " + reason);
          addMessage(reason);

          onResponse();
        }

        // Both success and failure end here. For example, with ids [5, 7] the answer for 5 leaves
        // [7] and sends 7. The answer for 7 empties the list, then shows any collected messages or
        // else clears the cancel state.
        public final void onResponse()
        {
          m_orders.remove(orderId);
          if (m_orders.isEmpty())
          {
            if (m_messages.length() > 0)
              m_messageState.showMessage(m_messages.toString());
            else
              m_baseStateFullSubscription.clearStateSync(m_cancelState);
          }
          else
            sendCancelRequest();
        }
      };
      return processor;
    }
  }

  public AlraFenTableModel model()
  {
    return m_model;
  }

  public long lastMovement()
  {
    return m_lastMovement;
  }

  public void lastMovement(long value)
  {
    m_lastMovement = value;
  }

  public CancelConfirmation cancelConfirmationState()
  {
    return m_cancelConfirmationState;
  }

  public StatefullSubscription.SyncMessageState errorMessageState()
  {
    return m_errorMessageState;
  }

  public StatefullSubscription.NonModalHourglassState hourglassState()
  {
    return m_hourglassState;
  }

}
