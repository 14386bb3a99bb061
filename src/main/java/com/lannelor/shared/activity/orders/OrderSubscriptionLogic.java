/*
 * Drives the data side of an order-entry screen: it fetches order rules, picks the default
 * account, keeps market data coming either as a live record subscription or as throttled
 * snapshots, and tracks position, market value and funds for the selected account, pushing each
 * result to an IOrderEditProvider. subscribe() may first wait on decision-maker data and then runs
 * performSubscribe(), which chains the order-rules, market-data, order-status, position and funds
 * requests; unsubscribe() undoes them inside a UI-thread runnable. Public fields hold the selected
 * account, cached position and market value, funds data and the snapshot-timer flag, so preBindInt
 * can push cached values again when a provider is rebound. Provider updates from callbacks go
 * through UI-thread helpers, the AWorker queue, or the hourglass states of the owning
 * BaseOrderSubscription.
 */
package com.lannelor.shared.activity.orders;

import account.Account;
import account.AccountAnnotateData;
import account.AllocationDataGlobalModelsProfileListener;
import account.AllocationDataHolder;

import android.app.Activity;
import android.widget.Toast;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.R;
import com.lannelor.shared.activity.alerts.AlertsUtility;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.app.DefaultTradeAccountManager;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.md.RecordListener;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.AllowedFeatures;
import control.Control;
import control.IRecordListener;
import control.MktDataAvailability;
import control.OrderEntryTelemetryManager;
import control.Record;

import cqe.CQEManager;
import cqe.CqeServiceResponse;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import mktdata.FlagsHolder;

import orders.AbstractOrderData;
import orders.AccountRelatedData;
import orders.AccountRelatedDataListener;
import orders.AccountRelatedDataManager;
import orders.CancelOrderMessage;
import orders.DecisionMakersDataManager;
import orders.IAccountRelatedDataProcessor;
import orders.ICancelOrderProcessor;
import orders.IPositionProcessor;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatus;
import orders.OrderTypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import utils.FeaturesHelper;
import utils.ICallback;
import utils.Optional;
import utils.S;

/**
 * The holder must supply a non-null orderEditSubscription(), because the constructor builds inner
 * state objects on it straight away.
 */
public class OrderSubscriptionLogic extends BaseOrderEditSubscriptionLogic {
  /**
   * An origin in this list makes getOrderDefaultAccount use the close-position rule, which skips
   * the allocation default account.
   */
  public static final List POSITION_CLOSE_LIKE_ORIGINS = Arrays.asList(//
      "MobileOptionRoll");

  public Account m_account;
  public AllocationDataGlobalModelsProfileListener m_allocListenerOrdSubscriber;
  public RecordListener m_recordListener;
  public RecordListener m_snapshotRecordListener;
  public Timer m_snapshotTimer;
  /**
   * Written by transmitLock(boolean), which also refreshes the provider's buttons; the
   * AtomicBoolean gives callers on any thread the latest value.
   */
  public final AtomicBoolean m_transmitLock = new AtomicBoolean(false);
  /**
   * Keeps startSnapshotTimer to a single pending refresh timer; it is cleared when the timer fires
   * and in postUnbind.
   */
  public final AtomicBoolean m_snapshotTimerStarted = new AtomicBoolean(false);
  /**
   * True only during resubscribe(), so that unsubscribe/subscribe pair neither drops the snapshot
   * subscription nor requests a new snapshot.
   */
  public boolean m_skipSnapshotResubscribe;
  public final BaseOrderSubscription m_baseOrderSubscription;

  public StatefullSubscription.HourglassState m_inCancelState;
  public AlertsUtility.UpdateMtaState m_updateMtaAlertState;
  /**
   * Stays null unless the mobile decision-maker feature is allowed at construction; subscribe()
   * then calls performSubscribe directly.
   */
  public StatefullSubscription.HourglassState m_decisionMakerState;
  public StatefullSubscription.TrackedCancellableState m_midpricePresetHourglassState;

  public IOrderEditProvider m_provider;
  /**
   * m_backNavigation, m_childNavigation and m_sameRecord set the keep flag that unsubscribe passes
   * to record().unsubscribe; unsubscribe resets the two navigation flags.
   */
  public boolean m_backNavigation;
  public boolean m_childNavigation;
  public boolean m_sameRecord;
  /**
   * After the first preset response arrives, requestPriceCapPreset shows the help dialog without
   * another server round trip.
   */
  public PriceCapGetPresetResponse m_priceCapPreset;
  public String m_orderOrigin;
  /**
   * When non-null, position requests send this identifier instead of the record's conidExch.
   */
  public final String m_comboConidex;
  public CqeServiceResponse m_hsbcOrderDisclaimer;
  public final OrderTypeToken m_initialOrderType;

  public OrderSubscriptionLogic(OrderSubscribeHolder orderSubscribeHolder,
      IOrderEditProvider provider) {

    super(orderSubscribeHolder);

    // Assigned before the states below, because each of them is an inner instance of this
    // subscription.
    m_baseOrderSubscription = orderSubscribeHolder.orderEditSubscription();
    m_provider = provider;
    m_inCancelState = m_baseOrderSubscription.new CloseActivityHourglass();
    m_updateMtaAlertState = new AlertsUtility.UpdateMtaState(m_baseOrderSubscription);
    m_orderOrigin = orderSubscribeHolder.orderOrigin();
    if (Control.instance().allowedFeatures().allowMobileDecisionMaker()) {
      // On startAction this state fetches decision makers if needed, then clears itself and runs
      // performSubscribe, so all of subscribe()'s real work waits for that callback.
      m_decisionMakerState = m_baseOrderSubscription.new CloseActivityHourglass() {
        @Override public void doAction() {
          DecisionMakersDataManager.INSTANCE.requestDecisionMakersIfNeeded(new Runnable() {
            @Override public void run() {
              m_baseOrderSubscription.clearStateSync(m_decisionMakerState);
              performSubscribe();
            }
          });
        }
      };
    }
    m_midpricePresetHourglassState = m_baseOrderSubscription.new TrackedCancellableState();

    m_comboConidex = orderSubscribeHolder.comboConidEx();
    m_initialOrderType = orderSubscribeHolder.initialOrderType();

    // Registered here and again at the end of performSubscribe.
    SharedFactory.getSubscriptionMgr().setSubscription(m_baseOrderSubscription);
  }

  public boolean transmitLock() {
    return m_transmitLock.get();
  }

  public String buyingPowerAvailableFunds() {
    return m_orderAccountData.buyingPowerAvailableFunds();
  }

  public Account account() {
    // Falls back to the control's current account until performSubscribe or notifyAccountChanged
    // has stored a selected one.
    return m_account == null ? control().account() : m_account;
  }

  public void transmitLock(boolean transmitLock) {
    m_transmitLock.set(transmitLock);
    // The provider's buttons depend on the lock, so they are refreshed on every change.
    checkButtons();
  }

  private Record getSnapshotRecord() {
    // The snapshot record is looked up by the same conidExch as the live record.
    return control().getSnapshotRecord(record().conidExch());
  }

  public void setProvider(IOrderEditProvider provider) {
    // Keeps the base class's provider and this class's m_provider pointing at the same object.
    baseProvider(provider);
    m_provider = provider;
  }

  /**
   * Works out the default account from the rules' allowed allocations, the allocation default and
   * the last saved account, then replaces the order data with OrderRulesData built from the rules,
   * predefined size, side, close flag, that account and the order origin.
   */
  public final void processOrderRules() {
    // before setting default allocation, may need to check if last use allocation is still valid
    // and use something else
    Account acct = control().account();
    OrderRulesResponse orderRulesData = orderRules();
    // DefaultTradeAccountManager.instance() is an Optional; when it is empty, allocDefaultAccount
    // becomes null and the selection falls back to the current or last saved account.
    final Optional<DefaultTradeAccountManager.DefaultTradeAccountData> allocationDefaultAccountData = DefaultTradeAccountManager
        .instance().map(ma -> ma.getDefaultAccountData(Optional.ofNullable(orderRulesData)));

    final Account allocDefaultAccount = allocationDefaultAccountData.map(DefaultTradeAccountManager.DefaultTradeAccountData::account).orElse(null);
    List possibleAccounts = createPossibleAccountsList(orderRulesData);
    Account sel = getOrderDefaultAccount(possibleAccounts, acct, allocDefaultAccount, isClosePosition(), isCloseSide(), orderOrigin());
    // This only logs. The chosen account differs when, for example, the current account is not in
    // the allowed list.
    if (!BaseUtils.equals(acct, sel)) {
      S.log(
          String.format("OrderSubscriptionLogic.processOrderRules: ignoring default account %s since is of range %s, selecting %s", acct, possibleAccounts, sel),
          true);
    }
    // The dialog check runs before the order data is replaced.
    showMuniStateDilaogIfNeeded();
    orderData(new AbstractOrderData.OrderRulesData(orderRulesData, m_predefinedSize, side(), isClosePosition(), sel, m_orderOrigin));
  }

  public List createPossibleAccountsList(OrderRulesResponse orderRulesData) {
    return generateAccountsList(orderRulesData);
  }

  /**
   * generateAccountsList and generateAccountsOnlyList differ only in the numeric first argument; a
   * null rules response passes null allowed IDs.
   */
  public static List generateAccountsList(OrderRulesResponse orderRulesData) {
    return AllocationDataHolder
        .generateAccountList(209L,
            orderRulesData == null ? null : orderRulesData.allowedAllocationIds());
  }

  public static List generateAccountsOnlyList(OrderRulesResponse orderRulesData) {
    return AllocationDataHolder
        .generateAccountList(2L,
            orderRulesData == null ? null : orderRulesData.allowedAllocationIds());
  }

  /**
   * A null acct is first replaced by the last saved account or SELECT. Example: acct A, accounts
   * [B, C], allocation default D, not closing: the result is D, even though D is not in the list.
   * With closePosition true, A is not in the list, so the result is the last saved account if it
   * is in the list, otherwise SELECT.
   */
  public static Account getOrderDefaultAccount(List accounts, Account acct, Account allocationDefaultAccount,
      boolean closePosition, boolean closeSide, String orderOrigin) {
    if (acct == null) {
      acct = lastSavedAccountOrSelect(accounts);
    }

    if (closePosition || closeSide || (BaseUtils.isNotNull(orderOrigin) && POSITION_CLOSE_LIKE_ORIGINS.contains(orderOrigin))) {
      // for close position, default allocation is always "displayed last use account", or SELECT
      return accounts.contains(acct) ? acct : lastSavedAccountOrSelect(accounts);
    } else if (allocationDefaultAccount != null) { // return allocation default
      return allocationDefaultAccount;
    } else {
      return accounts.contains(acct) ? acct : lastSavedAccountOrSelect(accounts);
    }
  }

  /**
   * Returns the persisted last-used allocation only if it resolves to an Account that is in
   * accounts; a missing storage, an unknown ID or an account that is not allowed all give
   * Account.SELECT.
   */
  public static Account lastSavedAccountOrSelect(List accounts) {
    IUserPersistentStorage ups = UserPersistentStorage.instance();
    if (ups != null) {
      String orderLastUsedAllocationFromPersistentStorage = ups.orderLastUsedAllocation();
      final Account lastUsedAccountFromPersistentStorage = AllocationDataHolder.findAccountByAllocId(
          orderLastUsedAllocationFromPersistentStorage);
      if (lastUsedAccountFromPersistentStorage != null && accounts.contains(lastUsedAccountFromPersistentStorage)) {
        return lastUsedAccountFromPersistentStorage;
      }
    }
    return Account.SELECT;
  }

  @Override
  public void initSubmitStatusSubscription(Long orderId, Long parentOrderId,
      boolean changeMessageTraiansmit) {
    // Example: orderId() is null, parentOrderId is 7 and orderId is null, so the status
    // subscription follows 7. Once this object has its own orderId(), or the parent equals
    // orderId, the given orderId is kept.
    if (orderId() == null && parentOrderId != null && !BaseUtils.equals(parentOrderId, orderId)) {
      // no own order id yet: follow the parent order instead
      S.log("Status Subscription is starting with Parent ID=" + parentOrderId
          + " instead of Order ID=" + orderId, true);

      orderId = parentOrderId;
    }
    initStatusSubscription(orderId, changeMessageTraiansmit);
  }

  /**
   * super.preBind runs inside preBindInt, so listeners and funds are rebound before base binding,
   * and cached position and market value are pushed after it.
   */
  @Override public void preBind(final IBaseFragment baseFragment) {
    preBindInt(new Runnable() {
      @Override public void run() {
        OrderSubscriptionLogic.super.preBind(baseFragment);
      }
    });

  }

  public final void preBindInt(Runnable runnable) {
    // After attaching the listenable, the current record is pushed at once, so the screen shows
    // data without waiting for the next update. When the record is snapshot-eligible,
    // m_snapshotRecordListener must already be set.
    if (isSnapshotRecordEligible()) {
      m_snapshotRecordListener.listenable(m_provider.getSnapshotListenable());
      m_snapshotRecordListener.onRecordChanged(getSnapshotRecord());
    } else {
      m_recordListener.listenable(m_provider.getRecordLisenable());
      m_recordListener.onRecordChanged(record());
    }

    // rebind provider
    m_provider.setBuyingPowerAvailableFunds(m_orderAccountData);
    m_provider.setFundsOnHold(m_fundsOnHold, m_accountAnnotateData);

    // Base binding runs between the funds rebinding and the position and market value push.
    runnable.run();

    // These caches hold values only after a position callback delivered non-blank strings; a
    // failure or an account change sets them back to null.
    if (m_positionForAccount != null) {
      m_provider.updatePositionForAccount(m_positionForAccount);
    }
    if (m_marketValueForAccount != null) {
      m_provider.updateMarketValueForAccount(m_marketValueForAccount);
    }
  }

  @Override public void postUnbind(Activity activity) {
    // m_recordListener is used here without a null check, so it must be set through
    // recordListener(...) before unbinding.
    m_recordListener.listenable(null);

    if (m_snapshotRecordListener != null) {
      m_snapshotRecordListener.listenable(null);
    }

    // The timer is cancelled and the flag cleared so the next snapshot record after a rebind can
    // schedule a new timer.
    if (m_snapshotTimer != null) {
      m_snapshotTimer.cancel();
    }

    m_snapshotTimerStarted.set(false);

    super.postUnbind(activity);
  }

  /**
   * Sends the entry info first. When the decision-maker state exists, it runs performSubscribe
   * later, and the return keeps the subscription from happening twice.
   */
  public void subscribe() {
    Control.instance().sendOrderScreenEntryInfo(record().conidExch());
    // anyway show decision maker
    if (Control.instance().allowedFeatures().allowMobileDecisionMaker()) {
      if (m_decisionMakerState != null) {
        m_decisionMakerState.startAction();
        return;
      }
    }
    performSubscribe();
  }

  public final void performSubscribe() {
    // Order rules are requested only while none are held. When account-on-demand is allowed, the
    // request waits until all allocations are received.
    if (orderRules() == null) {
      if (!control().allowedFeatures().allowAccountOnDemand()) {
        subscribeOrderRules(record(), side(), getInitialRequestType());
      } else {
        // Dropping any earlier allocation listener first keeps at most one such listener alive.
        unsubscribeAllocListener();
        m_allocListenerOrdSubscriber = new AllocationDataGlobalModelsProfileListener("OrderSubscriptionLogic-OrdRules") {
          public final AtomicBoolean m_subscribed = new AtomicBoolean();

          @Override public void notifyAllAllocationsReceived() {
            // getAndSet lets only the first allocations notification send the rules request.
            if (!m_subscribed.getAndSet(true)) {
              subscribeOrderRules(record(), side(), getInitialRequestType());
            }
          }
        };
        m_allocListenerOrdSubscriber.subscribe();
      }
    }

    reSubscribeMarketData();
    if (statusSubscription() != null) {
      boolean subscribe = true;
      // An order whose status is already done gets no status subscription.
      if (orderData().dataAvailable() && OrderStatus.orderDone((String) orderData().getOrderStatus())) {
        subscribe = false;
      }
      if (subscribe) {
        statusSubscription().subscribe(false);
      }
    }
    // m_account is refreshed from the provider's selection before the position and funds requests,
    // which both use it.
    m_account = m_provider.selectedAccount();
    requestPositionAndMarketValueForAccount(m_account);
    subscribeForFunds(m_account);

    FeaturesHelper.instance().requestFeaturesIfNeeded(new FeaturesHelper.IFeatureCallback() {
      @Override public void onReceiveData() {
        m_provider.updateFractionsAd();
      }
    });

    requestHSBCOrderDisclaimerTextIfNeeded();

    //re subscribe
    SharedFactory.getSubscriptionMgr().setSubscription(m_baseOrderSubscription);

    S.log("OrderSubscription  subscribed", true);
  }

  /**
   * The live subscription is always dropped first. A snapshot-eligible record then requests a
   * snapshot unless resubscribe() is running; any other record subscribes live.
   */
  public void reSubscribeMarketData() {
    unsubscribeRecord();
    if (isSnapshotRecordEligible()) {
      if (!m_skipSnapshotResubscribe) {
        requestSnapshotMktData();
      }
    } else {
      subscribeToRecord();
    }
  }

  public void subscribeToRecord() {
    Record r = record();
    if (r != null) {
      // The additive market-data request is sent only when subscribe reports true, the same way
      // unsubscribeRecord handles it.
      if (r.subscribe(m_recordListener, true)) {
        Control.instance().requestAdditiveMktData(r);
      }
    }
  }

  public void unsubscribeRecord() {
    Record r = record();
    if (r != null) {
      // possible mkt data, check if burst has to be sent
      if (r.unsubscribe(m_recordListener, true)) {
        Control.instance().requestAdditiveMktData(r);
      }
    }
  }

  /**
   * Snapshot mode is used exactly when MktDataAvailability.isIncompleteWithVdr holds for the
   * record's availability.
   */
  public boolean isSnapshotRecordEligible() {
    return isIncompleteWithVdr();
  }

  public boolean isIncompleteWithVdr() {
    return MktDataAvailability.isIncompleteWithVdr(record().mktDataAvailability());
  }

  public void setSnapshotMode() {
    unsubscribeRecord();
    requestSnapshotMktData();
  }

  /**
   * The test is strict: with a refresh timeout of 60000 and 60000 elapsed since the last snapshot,
   * the result is false.
   */
  public static boolean canRequestSnapshot(Record rec) {
    return rec.getPassedFromSnapshot() > control().snapshotRefreshTimeout();
  }

  /**
   * Returns false without a request while throttled. Otherwise the local listener is marked
   * waiting, so the next snapshot record notifies the provider again, and the provider is notified
   * now to update the snapshot button.
   */
  public boolean requestSnapshotMktData() {
    String conidEx = record().conidExch();
    if (!canRequestSnapshot(getSnapshotRecord())) {
      return false;
    }
    m_localSnapshotRecordListener.setWaitingForSnapshot();
    Control.instance().subscribeForSnapshotMktData(conidEx, m_localSnapshotRecordListener,
        MktDataAvailability.SNAPSHOT);
    notifyProvider();
    return true;
  }

  public final void notifyProvider() {
    if (m_provider != null) {
      // updateSnapshotButton always runs on the UI thread; nothing happens when there is no
      // provider.
      BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable() {
        @Override public void run() {
          m_provider.updateSnapshotButton();
        }
      });
    }
  }

  public void showBuyingPower() {
    m_provider.setBuyingPowerAvailableFunds(m_orderAccountData);
  }

  public void showFundsOnHold() {
    m_provider.setFundsOnHold(m_fundsOnHold, m_accountAnnotateData);
  }

  /**
   * Adds the funds listener once until unsubscribeFromBuyingPower runs; SELECT never subscribes,
   * and a null account or record passes a null ID or currency.
   */
  public void subscribeForFunds(Account account) {
    if (!m_fundsSubscribed && !Account.SELECT.equals(account)) {
      Record r = record();
      AccountRelatedDataManager.INSTANCE.addListener(//
          account != null ? account.accountOrAllocId() : null,//
          r != null ? r.currency() : null,//
          m_accountRelatedDataListener//
      );
      m_fundsSubscribed = true;
    }
  }

  public void unsubscribeFromBuyingPower() {
    unsubscribeFromBuyingPower(m_account);
  }

  /**
   * Removes the listener using the given account's ID; notifyAccountChanged passes the previous
   * account before replacing m_account.
   */
  public void unsubscribeFromBuyingPower(Account account) {
    if (m_fundsSubscribed) {
      AccountRelatedDataManager.INSTANCE
          .removeListener(account != null ? account.accountOrAllocId() : null,
          m_accountRelatedDataListener);
      m_fundsSubscribed = false;
    }
  }

  /**
   * The combo identifier takes precedence over the record's conidExch. Responses update the
   * provider and the caches; blank values are ignored, so earlier values stay shown.
   */
  public final void requestPositionAndMarketValueForAccount(Account account) {
    Control.instance().requestPositionForAccount(//
        m_comboConidex == null ? record().conidExch() : m_comboConidex, //
        account, new IPositionProcessor() {
          @Override public void onAccountPosition(final String position,
              final String marketValue, final String allocId) {
            // m_account is read when the response arrives. Example: a request for A is sent, the
            // user switches to B, and a response with allocId A is dropped. A null allocId is
            // always accepted.
            final Account prevAcc = m_account;
            final String curAllocId = prevAcc != null ? prevAcc.allocationId() : null;
            if (allocId == null || BaseUtils.equals(curAllocId, allocId)) {
              if (BaseUtils.isNotNull(position)) {
                m_provider.updatePositionForAccount(position);
                m_positionForAccount = position;
              }
              if (BaseUtils.isNotNull(marketValue)) {
                m_provider.updateMarketValueForAccount(marketValue);
                m_marketValueForAccount = marketValue;
              }
            }
          }

          // On failure both values are cleared in the provider and in the caches.
          @Override public void fail(String failure) {
            m_provider.updatePositionForAccount(null);
            m_provider.updateMarketValueForAccount(null);
            m_positionForAccount = null;
            m_marketValueForAccount = null;
          }
        });
  }

  /**
   * All teardown runs in one UI-thread runnable: preview collapse, record, funds, status,
   * allocation listener, snapshot, position request and exit info.
   */
  @Override public void unsubscribe() {
    BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable() {
      @Override public void run() {
        m_provider.collapseOrderPreview();
        // The second argument is true when going back to the same record or on to a child screen.
        // Both navigation flags are reset right after, so later unsubscribes pass false unless
        // they are set again.
        record().unsubscribe(m_recordListener, (m_backNavigation && m_sameRecord) || m_childNavigation,
            true);

        unsubscribeFromBuyingPower();
        m_backNavigation = false;
        m_childNavigation = false;
        if (statusSubscription() != null) {
          statusSubscription().unsubscribe();
        }
        unsubscribeAllocListener();

        // The snapshot subscription is kept during resubscribe(), matching reSubscribeMarketData,
        // which skips the new snapshot request then.
        if (isSnapshotRecordEligible() && !m_skipSnapshotResubscribe) {
          Control.instance().unsubscribeFromSnapshotMktData(record().conidExch());
        }
        Control.instance().requestPositionForAccount(null, m_provider.selectedAccount(), null);
        Control.instance().sendOrderScreenExitInfo(record().conidExch());
        S.log("OrderSubscription  unsubscribed", true);
      }
    });

  }

  /**
   * Nulling the field after unSubscribe lets performSubscribe and unsubscribe call this
   * repeatedly.
   */
  public final void unsubscribeAllocListener() {
    if (m_allocListenerOrdSubscriber != null) {
      m_allocListenerOrdSubscriber.unSubscribe();
      m_allocListenerOrdSubscriber = null;
    }
  }

  /**
   * The skip flag is set only around this unsubscribe/subscribe pair.
   */
  public void resubscribe() {
    m_skipSnapshotResubscribe = true;
    unsubscribe();
    subscribe();
    m_skipSnapshotResubscribe = false;
  }

  /**
   * Order data backed by an order status takes the rules directly; any other order data is rebuilt
   * by processOrderRules.
   */
  @Override public void onProcessOrderRulesResponse(OrderRulesResponse response) {
    AbstractOrderData orderData = orderData();
    if (orderData instanceof AbstractOrderData.StatusRecordOrderData) {
      ((AbstractOrderData.StatusRecordOrderData) orderData).rules(response);
    } else {
      processOrderRules();
    }
  }

  /**
   * Buttons are refreshed only while an activity is attached.
   */
  @Override public void onProcessOrderRulesFail() {
    m_baseOrderSubscription.tryToRunInUI(new Runnable() {
      @Override public void run() {
        if (m_baseOrderSubscription.activity() != null) {
          m_provider.checkButtons();
        }
      }
    });
  }

  /**
   * Builds order data from the status subscription with the current rules, which may still be
   * null.
   */
  @Override public void onInitStatusSubscription() {
    AbstractOrderData oData = statusSubscription().getOrderData(orderRules());
    orderData(oData);
  }

  public void setInCancelState() {
    m_inCancelState.startAction();
  }

  public void setupMtaTradeAlert() {
    m_updateMtaAlertState.startAction();
  }

  public void resetSliders() {
    m_provider.resetSliders();
  }

  public void clearFailedOrderState() {
    m_provider.clearFailedOrderState();
  }

  /**
   * The same instance is passed to the provider. m_fundsProcessor updates it in place, and its
   * fail path and notifyAccountChanged reset it.
   */
  public final OrderAccountRelatedData m_orderAccountData =
      new OrderAccountRelatedData(false);

  public AccountAnnotateData m_accountAnnotateData = null;
  /**
   * An empty string means no hold value; only a non-blank DepositOnCreditHold replaces it.
   */
  public String m_fundsOnHold = "";


  public LocalSnapshotRecordListener m_localSnapshotRecordListener = new LocalSnapshotRecordListener();

  /**
   * Passed to the snapshot market-data subscription. It forwards each record to
   * m_snapshotRecordListener, starts the refresh timer for records that carry a snapshot time, and
   * notifies the provider once after each request.
   */
  public class LocalSnapshotRecordListener implements IRecordListener {

    public boolean m_waitingForSnapshot;

    /**
     * Flags come from the screen's snapshot listener, or EMPTY_HOLDER while none is set.
     */
    @Override public FlagsHolder flags() {
      if (m_snapshotRecordListener == null) {
        return FlagsHolder.EMPTY_HOLDER;
      }
      return m_snapshotRecordListener.flags();
    }

    @Override public void onRecordChanged(Record rec) {
      if (BaseUtils.isNotNull(rec.snapshotTime())) {
        startSnapshotTimer();
      }
      if (m_waitingForSnapshot) {
        m_waitingForSnapshot = false;
        notifyProvider();
      }
      if (m_snapshotRecordListener != null) {
        m_snapshotRecordListener.onRecordChanged(rec);
      }
    }

    public void setWaitingForSnapshot() {
      m_waitingForSnapshot = true;
    }
  }

  /**
   * Non-blank cancel text becomes the message state, blank text clears the state, and a failure
   * shows the error text.
   */
  public final ICancelOrderProcessor m_orderCancelProcessor = new ICancelOrderProcessor() {

    @Override public void onOrderCancelled(CancelOrderMessage cancelMsg) {
      String text = cancelMsg.text();
      String logMsg = "requestCancelOrder OK: " + text + ", failureList=" + cancelMsg.failureList();
      if (S.debugEnabled()) {
        S.debug(logMsg);
      }
      if (BaseUtils.isNotNull(text)) {
        m_baseOrderSubscription.setMessageState(text);
      } else {
        m_baseOrderSubscription.clearStateSync(null);
      }
    }

    @Override public void fail(String errMsg) {
      S.err("Order cancel failed: " + errMsg);
      m_baseOrderSubscription.setMessageState(errMsg);
    }
  };

  public void resubscribePositionAndMarketValueData() {
    requestPositionAndMarketValueForAccount(m_provider.selectedAccount());
  }

  public String m_positionForAccount = null;
  public String m_marketValueForAccount = null;
  public boolean m_fundsSubscribed = false;
  /**
   * Data is accepted when it names no account or names m_account's allocation ID. Only non-null or
   * non-blank fields overwrite the stored values, so missing keys keep their previous values. The
   * provider is updated after each accepted message.
   */
  public IAccountRelatedDataProcessor m_fundsProcessor = new IAccountRelatedDataProcessor() {

    @Override public void onAccountRelatedData(AccountRelatedData data) {
      if (data.getRequestedAccount() == null || (m_account != null && BaseUtils
          .equals(m_account.allocationId(), data.getRequestedAccount()))) {
        String depositOnCreditHold = null, availableFunds = null;
        String buyingPower = null;
        Map accountRelatedDataMap = data.getAccountRelatedDataMap();
        if (accountRelatedDataMap != null) {
          buyingPower = (String) accountRelatedDataMap.get("BuyingPower");
          availableFunds = (String) accountRelatedDataMap.get("AvailableFunds");
          depositOnCreditHold = (String) accountRelatedDataMap.get("DepositOnCreditHold");
        }
        Boolean cashAcctData = data.isCashAccount();
        if (cashAcctData != null) {
          m_orderAccountData.setCashAcct(cashAcctData);
        }
        if (BaseUtils.isNotNull(buyingPower)) {
          m_orderAccountData.setBuyingPower(buyingPower);
        }

        if (BaseUtils.isNotNull(availableFunds)) {
          m_orderAccountData.setAvailableFunds(availableFunds);
        }
        AccountAnnotateData annotateData = data.getAnnotateData();
        if (annotateData != null) {
          m_accountAnnotateData = annotateData;
        }
        if (BaseUtils.isNotNull(depositOnCreditHold)) {
          m_fundsOnHold = depositOnCreditHold;
        }

        String availableCashBalance = data.getAvailableCashBalance();
        if (BaseUtils.isNotNull(availableCashBalance)) {
          m_orderAccountData.setAvailableCashBalance(availableCashBalance);
        }

        Boolean availableCashEstimated = data.isAvailableCashEstimated();
        if (availableCashEstimated != null) {
          m_orderAccountData.setAvailableCashEstimated(availableCashEstimated);
        }

        m_provider.setFundsOnHold(m_fundsOnHold, m_accountAnnotateData);
        m_provider.setBuyingPowerAvailableFunds(m_orderAccountData);
      }
    }

    // On failure every funds value is reset and the provider is updated with the reset values.
    @Override public void fail(String failDescription) {
      m_orderAccountData.setBuyingPower("");
      m_orderAccountData.setAvailableFunds("");
      m_orderAccountData.setCashAcct(false);
      m_orderAccountData.setAvailableCashEstimated(null);
      m_orderAccountData.setAvailableCashBalance(null);
      m_fundsOnHold = "";
      m_accountAnnotateData = null;

      m_provider.setBuyingPowerAvailableFunds(m_orderAccountData);
      m_provider.setFundsOnHold(m_fundsOnHold, m_accountAnnotateData);
    }
  };

  /**
   * Listens for the three keys m_fundsProcessor reads. It is declared after m_fundsProcessor, and
   * field initializers run in source order, so the processor is non-null when this listener is
   * built.
   */
  public final AccountRelatedDataListener m_accountRelatedDataListener =
      new AccountRelatedDataListener(
          new HashSet<>(Arrays.asList("BuyingPower",
              "AvailableFunds",
              "DepositOnCreditHold")), null, m_fundsProcessor);

  /**
   * Position and market value are cleared and requested again on every call, even for the same
   * account. Funds change only when the account differs: the old listener is removed under the old
   * account, the values may be reset, and then the new account is stored and subscribed.
   * m_fundsOnHold is not reset here, so the provider receives the previous hold value.
   */
  public void notifyAccountChanged(Account account) {
    m_provider.updatePositionForAccount("");
    m_provider.updateMarketValueForAccount("");
    m_positionForAccount = null;
    m_marketValueForAccount = null;

    requestPositionAndMarketValueForAccount(account);
    if (!BaseUtils.equals(account, m_account)) {
      unsubscribeFromBuyingPower(m_account);
      if (Config.INSTANCE.orderEditShowAccountData()) {
        m_orderAccountData.setBuyingPower("");
        m_orderAccountData.setAvailableFunds("");
        m_orderAccountData.setCashAcct(false);
        m_orderAccountData.setAvailableCashEstimated(null);
        m_orderAccountData.setAvailableCashBalance(null);
        m_provider.setBuyingPowerAvailableFunds(m_orderAccountData);
        m_provider.setFundsOnHold(m_fundsOnHold, m_accountAnnotateData);
      }
      m_account = account;
      subscribeForFunds(m_account);
    }
  }

  /**
   * Example: a non-null dominant price with initial type LIMIT gives INITIAL_LIMIT; a null price
   * or any other type gives INITIAL.
   */
  public final OrderRulesType getInitialRequestType() {
    if (!S.isNull(initialDominantPrice())) {
      if(OrderTypeToken.LIMIT.equals(m_initialOrderType)){
        return OrderRulesType.INITIAL_LIMIT;
      }
    }
    return OrderRulesType.INITIAL;
  }

  /**
   * If the user cancels the hourglass before the response arrives, the result is dropped without
   * being cached. Otherwise the state is cleared, and the preset is stored and the dialog shown on
   * the AWorker queue. A failure only clears the state.
   */
  public void requestPriceCapPreset() {
    if (m_priceCapPreset != null) {
      m_provider.showMidPriceHelpDialog();
    } else {
      try {
        m_midpricePresetHourglassState.startAction();

        PriceCapGetPresetRequest priceCapGetPresetRequest = new PriceCapGetPresetRequest(
            record().conidExchObj().conid(), side());
        Control.instance().sendMessage(priceCapGetPresetRequest,
            new PriceCapGetPresetCommand(new ICallback() {

              @Override public void done(Object resultObj) {
                  final PriceCapGetPresetResponse result = (PriceCapGetPresetResponse) resultObj;

                if (!m_midpricePresetHourglassState.cancelled()) {
                  m_baseOrderSubscription.clearStateSync(m_midpricePresetHourglassState);

                  AWorker.instance().addTask(new Runnable() {
                    @Override public void run() {
                      m_priceCapPreset = result;
                      m_provider.showMidPriceHelpDialog();
                    }
                  });

                }
              }

              @Override public void fail(String reason) {
                m_baseOrderSubscription.clearStateSync(m_midpricePresetHourglassState);
              }
            }));
      } catch (JSONException e) {
        S.err("Error creating PriceCapGetPresetRequest: " + e.getMessage(), e);
        Toast.makeText(SharedFactory.getTwsApp().instance(), R.string.UNKNOWN_ERROR, Toast.LENGTH_SHORT)
            .show();
      }
    }
  }

  public void savePriceCapPreset(PriceCapData priceCapPreset) {
    try {
      PriceCapSavePresetRequest priceCapSavePresetRequest = new PriceCapSavePresetRequest(
          priceCapPreset, record().conidExchObj().conid(), side());
      Control.instance().sendMessage(priceCapSavePresetRequest, new PriceCapSavePresetCommand());
    } catch (JSONException e) {
      S.err("Error creating PriceCapSavePresetRequest: " + e.getMessage(), e);

      Toast.makeText(SharedFactory.getTwsApp().instance(), R.string.UNKNOWN_ERROR, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Sends the price cap values under "FLDS" with a new order-rules request; saveAsDefault picks
   * the change-and-save rules type.
   */
  public void obtainOrderRulesWithPriceCap(PriceCapData data, boolean saveAsDefault) {
    try {
      JSONObject oconfig = new JSONObject();
      JSONObject priceCapJSONObject = PriceCapSavePresetRequest.priceCapValuesObj(data);
      oconfig.put("FLDS", priceCapJSONObject);
      subscribeOrderRules(record(), side(),
          saveAsDefault ? OrderRulesType.PRICE_CAP_CHANGE_AND_SAVE : OrderRulesType.PRICE_CAP_CHANGE,
          oconfig, null);
    } catch (JSONException e) {
      S.err("Error creating PriceCapSavePresetRequest: " + e.getMessage(), e);
      Toast.makeText(SharedFactory.getTwsApp().instance(), R.string.UNKNOWN_ERROR, Toast.LENGTH_SHORT).show();
    }
  }

  public void onAccountsListChanged() {
    m_provider.onAccountsListChanged();
  }

  /**
   * The provider's buttons are always checked on the UI thread.
   */
  public void checkButtons() {
    BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable() {
      @Override public void run() {
        m_provider.checkButtons();
      }
    });
  }

  /**
   * Telemetry uses the current side together with the given security type and price flags.
   */
  public void initTelemetryDataHolder(SecType secType, boolean latestPriceReceived, boolean midpointReceived) {
    OrderEntryTelemetryManager.INSTANCE
        .initOrderEntryHolder(secType, latestPriceReceived, midpointReceived, side());
  }

  public void onLimitChanged(OrderEntryTelemetryManager.TouchedBy touchedBy) {
    OrderEntryTelemetryManager.INSTANCE.onOrderAction(OrderEntryTelemetryManager.InputId.Limit, touchedBy);
  }

  public void onSizeChanged(OrderEntryTelemetryManager.TouchedBy touchedBy) {
    OrderEntryTelemetryManager.INSTANCE.onOrderAction(OrderEntryTelemetryManager.InputId.Size, touchedBy);
  }

  public void setMode(boolean simpleMode) {
    OrderEntryTelemetryManager.INSTANCE.setSimpleMode(simpleMode);
  }

  /**
   * The delay is measured from the last snapshot. Example: snapshot time 100000, refresh timeout
   * 60000, now 130000 gives 30000 + 2000 = 32000 ms. Without a time, or once a new request was
   * sent, the delay is the full timeout plus 2000. An unparsable time counts as 0, which makes the
   * delay negative, so no timer is scheduled.
   */
  public void startSnapshotTimer() {
    if (m_snapshotTimerStarted.get()) {
      return;
    }
    final Record snapshotRecord = getSnapshotRecord();
    String time = snapshotRecord.snapshotTime();
    long timeout;
    if (time != null && !snapshotRecord.snapshotRequestSent().get()) {
      long snapTimeLong = 0L;
      try {
        snapTimeLong = Long.parseLong(time);
      } catch (NumberFormatException e) {
        S.err("Cannot parse snapshot time: " + time);
      }
      timeout = snapTimeLong + Control.instance().snapshotRefreshTimeout() - System.currentTimeMillis();
    } else {
      timeout = Control.instance().snapshotRefreshTimeout();
    }
    // adding 2 sec "a bit to the right"
    timeout = timeout + 2000L;
    // compareAndSet lets only one of two racing callers schedule. When the timer fires it clears
    // the flag and notifies the provider so the snapshot button updates.
    if (timeout > 0 && m_snapshotTimerStarted.compareAndSet(false, true)) {
      if (m_snapshotTimer != null) {
        m_snapshotTimer.cancel();
      }
      // Any earlier timer is cancelled first, so only one timer thread is left running.
      m_snapshotTimer = new Timer();
      m_snapshotTimer.schedule(new TimerTask() {
        @Override public void run() {
          m_snapshotTimerStarted.set(false);
          notifyProvider();
        }
      }, timeout);
    }
  }

  /**
   * Requested only when the feature flag is on and the provider has an activity. The response is
   * stored and shown on the UI thread; a failure is only logged.
   */
  public void requestHSBCOrderDisclaimerTextIfNeeded() {
    if (AllowedFeatures.useHsbcUi()) {
      final Activity activity = m_provider.getActivity();
      if (activity != null) {
        CQEManager.getInstance()
            .requestService(activity, "hsbc_disclaimer", null, null, null,
                new ICallback() {
                  @Override public void done(Object responseObj) {
                    final CqeServiceResponse response = (CqeServiceResponse) responseObj;
                    BaseTwsPlatform.invokeInUIThread(() -> {
                      if (S.extLogEnabled()) {
                        S.log("Received HSBC Disclaimer: " + response.text());
                      }
                      m_hsbcOrderDisclaimer = response;
                      m_provider.showHSBCOrderDisclaimer(m_hsbcOrderDisclaimer);
                    });
                  }

                  @Override public void fail(String failDescription) {
                    S.err("HSBC Order Disclaimer request fail: " + failDescription);
                  }
                });
      }
    }
  }

  public void backNavigation(boolean backNavigation) {
    m_backNavigation = backNavigation;
  }

  public void childNavigation(boolean childNavigation) {
    m_childNavigation = childNavigation;
  }

  public CqeServiceResponse hsbcOrderDisclaimer() {
    return m_hsbcOrderDisclaimer;
  }

  public OrderAccountRelatedData orderAccountRelatedData() {
    return m_orderAccountData;
  }

  public ICancelOrderProcessor orderCancelProcessor() {
    return m_orderCancelProcessor;
  }

  public PriceCapGetPresetResponse priceCapPreset() {
    return m_priceCapPreset;
  }

  public RecordListener recordListener() {
    return m_recordListener;
  }

  /**
   * Must be set before preBind and postUnbind, which use it without a null check.
   */
  public void recordListener(RecordListener recordListener) {
    m_recordListener = recordListener;
  }

  public void sameRecord(boolean sameRecord) {
    m_sameRecord = sameRecord;
  }

  public RecordListener snapshotRecordListener() {
    return m_snapshotRecordListener;
  }

  /**
   * May stay null; LocalSnapshotRecordListener checks for null, but preBindInt uses it for
   * snapshot-eligible records.
   */
  public void snapshotRecordListener(RecordListener snapshotRecordListener) {
    m_snapshotRecordListener = snapshotRecordListener;
  }
}
