/*
 * Holds one shared subscription to recent quote counters and fans each update out to a set of
 * listeners. Control is subscribed with m_quoteCountersProcessor, which caches the last counter
 * values and forwards them, possibly with a simulated open option position count swapped in.
 * Listeners get the current values as soon as they are added and again after each update or change
 * to the simulation. m_subscribed tracks the subscription: innerSubscribe sets it,
 * innerUnsubscribe clears it together with the cached values, and onDisconnected only resets the
 * flag.
 */
package portfolio;

import com.connection.util.ILog;

import control.Control;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import utils.CoreSettings;
import utils.NamedLogger;

public class TradeLaunchpadDataManager {
  public static final ILog LOG = new NamedLogger("TradeLaunchpadDataManager");
  /**
   * Created lazily by the synchronized instance().
   */
  public static TradeLaunchpadDataManager INSTANCE = null;
  /**
   * Static, so it applies to every instance; null means no simulation.
   */
  public static Integer s_simulatedOpenOptionPosCount;
  /**
   * Copy-on-write, so listeners may be added or removed while a notification loop is running.
   */
  public final Set m_listeners = new CopyOnWriteArraySet();
  public RecentQuoteCountersCommand.CounterValuesHolder m_counterValueHolder;
  public boolean m_subscribed;

  /**
   * Listeners are notified at once, with null if no counter values have arrived yet.
   */
  public void setSimulatedOpenOptionPosCount(Integer simulatedOpenOptionPosCount) {
    s_simulatedOpenOptionPosCount = simulatedOpenOptionPosCount;
    RecentQuoteCountersCommand.CounterValuesHolder holder = getCounterValueHolderWithSimulation();
    Iterator iterator = this.m_listeners.iterator();
    while (iterator.hasNext()) {
      IRecentQuoteCountersProcessor processor = (IRecentQuoteCountersProcessor) iterator.next();
      processor.onCounterValues(holder);
    }
  }

  /**
   * Unsubscribing first also clears the cached values, so listeners see nothing until Control
   * sends fresh ones.
   */
  public void reSubscribeIfAlreadySubscribed() {
    if (m_subscribed) {
      innerUnsubscribe();
      innerSubscribe();
    }
  }

  /**
   * Single processor given to Control; it caches every update before listeners see it, so
   * getCounterValueHolderWithSimulation always starts from the latest values.
   */
  public final IRecentQuoteCountersProcessor m_quoteCountersProcessor = new IRecentQuoteCountersProcessor() {
    public void onCounterValues(RecentQuoteCountersCommand.CounterValuesHolder counterValuesHolder) {
      m_counterValueHolder = counterValuesHolder;
      RecentQuoteCountersCommand.CounterValuesHolder holder = getCounterValueHolderWithSimulation();
      Iterator iterator = TradeLaunchpadDataManager.this.m_listeners.iterator();
      while (iterator.hasNext()) {
        IRecentQuoteCountersProcessor processor = (IRecentQuoteCountersProcessor) iterator.next();
        processor.onCounterValues(holder);
      }
    }

    public void fail(String errorMessage) {
      Iterator iterator = TradeLaunchpadDataManager.this.m_listeners.iterator();
      while (iterator.hasNext()) {
        IRecentQuoteCountersProcessor processor = (IRecentQuoteCountersProcessor) iterator.next();
        processor.fail(errorMessage);
      }
    }
  };

  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public static synchronized TradeLaunchpadDataManager instance() {
    if (INSTANCE == null) {
      INSTANCE = new TradeLaunchpadDataManager();
    }
    return INSTANCE;
  }

  /**
   * Calling again while subscribed only logs a warning; after onDisconnected the flag is false, so
   * this subscribes anew.
   */
  public void subscribe() {
    if (!m_subscribed) {
      innerSubscribe();
    } else {
      LOG.warning("TradeLaunchpad already subscribed");
    }
  }

  /**
   * The new listener gets the current values, which may be null, before any update arrives.
   */
  public void addListener(IRecentQuoteCountersProcessor processor) {
    m_listeners.add(processor);
    processor.onCounterValues(getCounterValueHolderWithSimulation());
  }

  /**
   * Example: with a simulated count of 3 and cached values present, a new holder is built that
   * keeps every field but puts "3" as the sixth constructor argument. Without a simulation, or
   * before any values arrive, the cached holder (possibly null) is returned as it is.
   */
  public RecentQuoteCountersCommand.CounterValuesHolder getCounterValueHolderWithSimulation() {
    if (s_simulatedOpenOptionPosCount != null && m_counterValueHolder != null) {
      return new RecentQuoteCountersCommand.CounterValuesHolder(m_counterValueHolder.orders(), m_counterValueHolder.trades(), m_counterValueHolder.itm(), m_counterValueHolder.openPosCount(), m_counterValueHolder.earlyExercise(), s_simulatedOpenOptionPosCount.toString(), m_counterValueHolder.alertsCount());
    } else {
      return m_counterValueHolder;
    }
  }

  public void removeListener(IRecentQuoteCountersProcessor processor) {
    m_listeners.remove(processor);
  }

  public void destroy() {
    innerUnsubscribe();
  }

  public final void innerSubscribe() {
    Control.instance().requestRecentQuoteCounters(m_quoteCountersProcessor, CoreSettings.requestFXPortfolioAllowed());
    m_subscribed = true;
  }

  /**
   * Requesting with a null processor leaves Control with no processor from this class.
   */
  public final void innerUnsubscribe() {
    Control.instance().requestRecentQuoteCounters(null, CoreSettings.requestFXPortfolioAllowed());
    m_counterValueHolder = null;
    m_subscribed = false;
  }

  /**
   * Only resets the flag and keeps the cached values, so a later subscribe call issues a new
   * request.
   */
  public void onDisconnected() {
    m_subscribed = false;
  }
}
