/*
 * Connects AlraFenLogic to the screen. It builds rows, forwards row updates to the adapter, shows
 * the hourglass while data and order rules are subscribed, and turns order-rules failures into an
 * error message. Canceled requests mark the subscription unsubscribed and schedule a resubscribe
 * on a reused Timer, guarded by an atomic flag so only one resubscribe is pending at a time.
 * cleanup() cancels that timer.
 */
package com.lannelor.shared.activity.alrafen;

import amc.datamodel.alrafen.AlraFenBaseRow;
import amc.datamodel.alrafen.IAlraFenUIActions;

import android.content.Context;

import alrafen.DataRow;

import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.ui.table.BaseTableModel;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import utils.ArString;
import utils.NamedLogger;

public class AlraFenTableModel extends BaseTableModel implements IAlraFenUIActions
{
  /**
   * Used as the message's follow-up when the provider asks to keep the screen open after an error.
   */
  public static final Runnable DO_NOTHING = () -> {};
  public final AlraFenLogic m_logic;
  public final IAlraFenSubscription m_alraFenSubscription;
  /**
   * Created on the first canceled request and kept for later ones. While it is null, the next
   * cancellation counts as the first time.
   */
  public Timer m_canceledRequestResubscribeTimer;
  /**
   * True from scheduling a resubscribe until that task has run, so extra cancellations in that
   * window are ignored.
   */
  public final AtomicBoolean m_requestResubscribeTimerSet = new AtomicBoolean();
  public final NamedLogger m_logger = new NamedLogger(loggerName());


  public AlraFenTableModel(IAlraFenSubscription alraFenSubscription, String nyseSymbol)
  {
    super(null);
    m_alraFenSubscription = alraFenSubscription;
    m_logic = new AlraFenLogic(nyseSymbol, this, this);
  }

  @Override
  public Context context()
  {
    IAlraFenProvider provider = m_alraFenSubscription.provider();
    return provider != null ? provider.getActivity() : null;
  }

  @Override
  public void fireRowUpdated(int[] row)
  {
    // No-op until an adapter has been set.
    AlraFenAdapter adapter = (AlraFenAdapter) adapter();
    if (adapter != null)
      adapter.fireRowUpdated(row);
  }

  @Override
  public AlraFenBaseRow createRow(DataRow dataRow)
  {
    return new AlraFenBaseRow(dataRow);
  }

  @Override
  public void onFirstUpdate()
  {
    m_alraFenSubscription.lastMovement(0);
  }

  @Override
  public void onOrderRules() {
    hideHourGlass();
  }

  public final void hideHourGlass() {
    StatefullSubscription statefullSubscription = m_alraFenSubscription.statefullSubscription();
    statefullSubscription.clearStateSync(m_alraFenSubscription.hourglassState());
  }

  @Override
  public void onOrderRulesFailed(String error)
  {
    IAlraFenProvider provider = m_alraFenSubscription.provider();
    // Closes when there is no provider, or when the provider keeps the interface default of true.
    // A provider returning false gets DO_NOTHING, so the message shows and the screen stays.
    boolean closeScreen = provider == null || provider.closeScreenWhenError();
    Runnable finish = closeScreen ? m_alraFenSubscription.finishActivityTask() : DO_NOTHING;
    m_alraFenSubscription.errorMessageState().showMessage(error, finish);
  }

  @Override
  public void subscribeData()
  {
    // The hourglass starts first. If order rules already exist once subscribing returns, it is
    // cleared right away instead of waiting for onOrderRules.
    m_alraFenSubscription.hourglassState().startAction();

    m_logic.subscribeData();

    if (m_logic.orderRules() != null)
      hideHourGlass();
  }

  @Override
  public void unsubscribeData()
  {
    super.unsubscribeData();
    m_logic.unsubscribeData();
  }

  /**
   * Same hourglass handling as subscribeData, but only the order rules are resubscribed.
   */
  public void resubscribeOrderRules() {
    m_alraFenSubscription.hourglassState().startAction();

    m_logic.resubscribeOrderRules();

    if (m_logic.orderRules() != null)
      hideHourGlass();
  }

  @Override
  public void recenterTable(final int rowToFocus)
  {
    // Posted to the UI thread. The provider is looked up when the task runs, and a missing
    // provider skips the recenter.
    runInUIThread(new Runnable()
    {
      @Override
      public void run()
      {
        IAlraFenProvider provider = m_alraFenSubscription.provider();
        if (provider != null)
          provider.recenterTable(rowToFocus);
      }
    });
  }

  @Override
  public void cancelOrders(String message, ArString orders)
  {
    m_alraFenSubscription.cancelConfirmationState().cancelOrders(message, orders);
  }

  @Override
  public void onRequestFailed(AlraFenLogic.FailReason reason)
  {
    // Only Canceled is acted on; other fail reasons are ignored here.
    if(reason == AlraFenLogic.FailReason.Canceled) {
      StatefullSubscription statefullSubscription = m_alraFenSubscription.statefullSubscription();
      statefullSubscription.setSubscribed(false);
      BaseTwsPlatform.invokeInUIThread(() -> handleCancelledRequest());
    }
  }

  /**
   * Runs on the UI thread. The first cancellation creates the timer and waits 500 ms; later ones
   * reuse it and wait 3000 ms. For example, a second cancel before the first 500 ms task has run
   * finds the flag set, is only logged, and stores the same timer back.
   */
  public final void handleCancelledRequest() {
    Timer resubscribeTimer = m_canceledRequestResubscribeTimer;
    boolean firstTime = resubscribeTimer == null;
    m_logger.log(String.format("Cancelled request %s", firstTime ? "first time" : "repeatable"), true);
    long resubscribeDelay = firstTime ? 500 : 3000;
    if (firstTime)
      resubscribeTimer = new Timer();
    if (!m_requestResubscribeTimerSet.getAndSet(true)) {
      resubscribeTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          // Runs on the timer thread. The resubscribe and the flag reset are both posted to the UI
          // thread, so the flag is cleared only after that post is handled there.
          resubscribe();
          BaseTwsPlatform.invokeInUIThread(() -> m_requestResubscribeTimerSet.set(false));
          m_logger.log("Resubscribed after Cancelled request error.", true);
        }
      }, resubscribeDelay);
    } else {
      m_logger.log("Ignored next Cancelled error since already running.", true);
    }
    m_canceledRequestResubscribeTimer = resubscribeTimer;
  }

  private void resubscribe() {
    BaseTwsPlatform.invokeInUIThread(() -> m_alraFenSubscription.statefullSubscription().resubscribe());
  }

  public void cleanup() {
    m_requestResubscribeTimerSet.set(false);
    // A cancelled java.util.Timer cannot take new tasks, so the field is nulled. The next
    // cancellation then builds a fresh timer with the 500 ms first-time delay.
    if(m_canceledRequestResubscribeTimer != null) {
      m_canceledRequestResubscribeTimer.cancel();
      m_canceledRequestResubscribeTimer = null;
    }
  }

  @Override
  public String loggerName() {
    return "AlraFenTableModel";
  }

  public AlraFenLogic logic()
  {
    return m_logic;
  }
}
