/*
 * Keeps a process-wide registry of subscription objects keyed by SubscriptionKey, and runs bulk
 * lifecycle passes over it: unsubscribe, unbind, resubscribe, hide, dim, cleanup and destruction
 * of subscription trees. Removal never deletes a key. It overwrites the value with
 * BaseSubscription.NULL_SUBSCRIPTION, so readers filter that sentinel and getSubscriptionByKey
 * turns it into null. The map is compacted once it holds more than 50 entries. The unsubscribe,
 * unbind, resubscribe and tree-destroy passes go through subscriptionsSortedForUnSubscribe, so
 * they visit entries in unSubscribePriorityComparator order. Passes given a top subscription leave
 * it and its children alone. The instance side, through TimedManager, schedules a delayed
 * unsubscribeAll when the activity pauses.
 */
package com.lannelor.handydsa;

import android.app.Activity;

import com.lannelor.activity.alerts.AlertEditActivity;
import com.lannelor.activity.alerts.AlertsListFragment;
import com.lannelor.activity.alerts.AlertsSubscription;
import com.lannelor.activity.alerts.ConditionEditActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.alrafen.AlraFenModifyOrderActivity;
import com.lannelor.activity.carbonoffsets.ImpactCarbonTransactionHistoryFragment;
import com.lannelor.activity.melrelia.MelreLiaActivity;
import com.lannelor.activity.combo.OptionChainActivity;
import com.lannelor.activity.combo.OptionChainSubscription;
import com.lannelor.activity.debug.DebugActivity;
import com.lannelor.activity.fyi.BaseNotificationActivity;
import com.lannelor.activity.image.AboutActivity;
import com.lannelor.activity.image.StartupActivity;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.orders.ExitStrategyActivity;
import com.lannelor.activity.pdf.PdfChartActivity;
import com.lannelor.activity.pdf.PdfIntroActivity;
import com.lannelor.activity.portfolio.BasePortfolioFragmentSubscription;
import com.lannelor.activity.portfolio.PortfolioTotalsManager;
import com.lannelor.activity.quotes.QuotesSubscription;
import com.lannelor.activity.recurringinvesttment.BaseRecurringInvestmentFragment;
import com.lannelor.activity.scanners.ScannerActivity;
import com.lannelor.activity.scanners.ScannerQuoteSubscription;
import com.lannelor.activity.scanners.ScannersListActivity;
import com.lannelor.activity.scanners.ScannersListFragment;
import com.lannelor.activity.scanners.ScannersListSubscription;
import com.lannelor.activity.selectcontract.AbstractContractSelectActivity;
import com.lannelor.activity.selectcontract.QueryContractSubscription;
import com.lannelor.activity.trades.TradeDetailsActivity;
import com.lannelor.chart.FullScreenChartActivity;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.base.ChildSubscription;
import com.lannelor.shared.activity.base.ExpandedRowSubscription;
import com.lannelor.shared.activity.base.ParentSubscription;
import com.lannelor.shared.app.TimedManager;
import com.lannelor.shared.interfaces.SharedFactory;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import contract.SecType;

import control.Control;
import control.Record;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ui.table.CtExpanderChartParams;

import utils.NamedLogger;
import utils.S;

/**
 * Subscription manager. Keeps all subscription model objects,
 * have unsubscribe/unbind/resubscribe methods that organize
 * processing sequence.
 */
public class SubscriptionMgr extends TimedManager {

    /**
     * Fixed keys, each built from a screen class name; the typed getters below look subscriptions
     * up with these same instances.
     */
    public final static BaseSubscription.SubscriptionKey ABOUT = new BaseSubscription.SubscriptionKey(AboutActivity.class.getName());
    public final static BaseSubscription.SubscriptionKey ALERT_EDIT = new BaseSubscription.SubscriptionKey(AlertEditActivity.class.getName());
    public final static BaseSubscription.SubscriptionKey BOOK_MODIFY_ORDER = new BaseSubscription.SubscriptionKey(AlraFenModifyOrderActivity.class.getName());
    public final static BaseSubscription.SubscriptionKey CONDITION_EDITOR = new BaseSubscription.SubscriptionKey(ConditionEditActivity.class.getName());
    public final static BaseSubscription.SubscriptionKey CLOSE_ALL_POSITIONS = new BaseSubscription.SubscriptionKey(MelreLiaActivity.class.getName());
    public final static BaseSubscription.SubscriptionKey EXIT_STRATEGY = new BaseSubscription.SubscriptionKey(ExitStrategyActivity.class.getName());
    public final static BaseSubscription.SubscriptionKey FULL_CHART = new BaseSubscription.SubscriptionKey(FullScreenChartActivity.class.getName());
    public final static BaseSubscription.SubscriptionKey FYI = new BaseSubscription.SubscriptionKey(BaseNotificationActivity.class.getName());
    public final static BaseSubscription.SubscriptionKey OPTION_CHAIN = new BaseSubscription.SubscriptionKey(OptionChainActivity.class.getName());
    public final static BaseSubscription.SubscriptionKey SCANNER_QUOTE = new BaseSubscription.SubscriptionKey(ScannerActivity.class.getName());
    public final static BaseSubscription.SubscriptionKey SCANNER_LIST = new BaseSubscription.SubscriptionKey(ScannersListFragment.class.getName());
    public final static BaseSubscription.SubscriptionKey STARTUP = new BaseSubscription.SubscriptionKey(StartupActivity.class.getName());
    public final static BaseSubscription.SubscriptionKey TRADE_DETAILS = new BaseSubscription.SubscriptionKey(TradeDetailsActivity.class.getName());
    public final static BaseSubscription.SubscriptionKey DEBUG = new BaseSubscription.SubscriptionKey(DebugActivity.class.getName());
    public final static BaseSubscription.SubscriptionKey PDF_CHART = new BaseSubscription.SubscriptionKey(PdfChartActivity.class.getName());
    public final static BaseSubscription.SubscriptionKey PDF_INTRO = new BaseSubscription.SubscriptionKey(PdfIntroActivity.class.getName());
    public final static BaseSubscription.SubscriptionKey ROOT_CONTAINER = new BaseSubscription.SubscriptionKey(RootContainerActivity.class.getName());
    /**
     * Unlike its neighbours, this key is built from a literal name rather than a class name.
     */
    public final static BaseSubscription.SubscriptionKey PORTFOLIO = new BaseSubscription.SubscriptionKey("Portfolio");
    public final static BaseSubscription.SubscriptionKey CARBON_TRANSACTIONS = new BaseSubscription.SubscriptionKey(ImpactCarbonTransactionHistoryFragment.class.getName());
    public final static BaseSubscription.SubscriptionKey RECURRING = new BaseSubscription.SubscriptionKey(BaseRecurringInvestmentFragment.class.getName());

    public static final ILog s_logger = new NamedLogger("SubscriptionMgr");

    /** Container. */
    public static ConcurrentHashMap SUBSCRIPTIONS = new ConcurrentHashMap();

    /**
     * One-shot flag set by extendUnsubscribeTimeout. The next onPause reads it, uses the long
     * delay and clears it.
     */
    public static boolean s_unsubscribeTimeoutExtended = false;

    /**
     * Each typed getter casts the stored value; it returns null when the key was never stored or
     * has been replaced by the sentinel.
     */
    public static ScannerQuoteSubscription scannerQuoteSubscription() {
        return (ScannerQuoteSubscription)getSubscriptionByKey(SCANNER_QUOTE);
    }

    public static ScannersListSubscription scannersListSubscription() {
        return (ScannersListSubscription)getSubscriptionByKey(SCANNER_LIST);
    }

    public static BasePortfolioFragmentSubscription portfolioSubscription() {
        return (BasePortfolioFragmentSubscription)getSubscriptionByKey(PORTFOLIO);
    }

    /**
     * A fresh key is built on every call, so the lookup finds the stored entry only if
     * SubscriptionKey equality treats the new key as equal to the one used in setSubscription.
     */
    public static QuotesSubscription quotesSubscription() {
        return (QuotesSubscription)getSubscriptionByKey(createQuoteSubscriptionKey());
    }

    public static BaseSubscription.SubscriptionKey createQuoteSubscriptionKey() {
        // The name comes from whatever quotes fragment class the shared class provider returns,
        // not from a fixed class.
        return new BaseSubscription.SubscriptionKey(SharedFactory.getClassProvider().getQuotesFragment().getName());
    }

    public static BaseSubscription.SubscriptionKey createAlertsSubscriptionKey() {
        return new BaseSubscription.SubscriptionKey(AlertsListFragment.class.getName());
    }

    /**
     * The key depends on the request id, so several contract queries can be stored side by side,
     * one per id.
     */
    public static QueryContractSubscription queryContractSubscription(int requestId) {
        return (QueryContractSubscription)getSubscriptionByKey(AbstractContractSelectActivity.createSubsKey(requestId));
    }

    public static OptionChainSubscription optionChainSubscription() {
        return (OptionChainSubscription)getSubscriptionByKey(OPTION_CHAIN);
    }

    public static AlertsSubscription alertsSubscrition() {
        return (AlertsSubscription)getSubscriptionByKey(createAlertsSubscriptionKey());
    }

    /** Resubscribes subscribed child chart subscriptions of CASH contracts. */
    public static void resubscribeAllFxCharts(){
        // Only parent subscriptions are examined, and only their child subscriptions that are
        // currently subscribed. Iterating a ConcurrentHashMap view does not throw if entries
        // change meanwhile.
        for (BaseSubscription item : (Collection<BaseSubscription>) SUBSCRIPTIONS.values()){
            if (item instanceof ParentSubscription){
                ChildSubscription childSubscription = ((ParentSubscription)item).childSubscription();
                if (childSubscription != null && childSubscription.subscribed()){
                    boolean isCashSecType = false;
                    // Chart params must be cast to Record to read the security type, while
                    // expanded-row params expose secType directly.
                    if (childSubscription instanceof ChartSubscription){
                        isCashSecType = SecType.CASH.keyEquals(((Record) ((ChartSubscription)childSubscription).params()).secType());
                    } else if (childSubscription instanceof ExpandedRowSubscription){
                        isCashSecType = SecType.CASH.keyEquals(((ExpandedRowSubscription)childSubscription).params().secType());
                    } else
                    /** skip other child subscriptions. */
                    continue;

                    // The child is cycled by simulating its parent going away and coming back,
                    // unsubscribe first, so it ends up subscribed again with the same params.
                    if (isCashSecType){
                        childSubscription.onParentUnsubscribe();
                        childSubscription.onParentSubscribe();
                    }
                }
            }
        }
    }

    /** Destroys top level subscription trees located lower in the stack than the given key,
     *  up to and including the first one with the same class key. */
    public static void destroySubscriptionsOnBackStackCollapse(BaseSubscription.SubscriptionKey newActiveActivityKey) {
        // Collects the keys of top-level entries (no parent key) whose activityKey is below the
        // new one, sorted highest first. Example: A=1, B=2, C=3 and a new activity of class A with
        // activityKey 4 gives [C, B, A].
        List<BaseSubscription.SubscriptionKey> subsKeys = ((Collection<BaseSubscription>) SUBSCRIPTIONS.values()).stream().filter(Objects::nonNull)
                .filter(val -> val != BaseSubscription.NULL_SUBSCRIPTION)
                .map(BaseSubscription::subscriptionKey)
                .filter(key-> key.parentKey() == null) //top level only
                .filter(key-> key.activityKey() < newActiveActivityKey.activityKey())
                .sorted(Comparator.comparingInt(BaseSubscription.SubscriptionKey::activityKey).reversed())//higher first
                .collect(Collectors.toList());

        //if none of those keys have same type as the subscription, no reason to destroy stored items
        if (! subsKeys.stream().anyMatch(key -> BaseUtils.equals(key.classKey(), newActiveActivityKey.classKey())))
            return;

        // Trees are destroyed from the most recent down, and the loop stops after the first key
        // whose class matches. In the example, C, B and A are destroyed, and anything below A
        // would survive.
        for(BaseSubscription.SubscriptionKey key : subsKeys) {
            removeSubscriptionsTree(key);
            if (BaseUtils.equals(key.classKey(), newActiveActivityKey.classKey()))
                break;
        }
    }

    /**
     * Activity.onPause event. Schedule automatic call to unsubscribeAll to free resources.
     */
    public void onPause() {
        // A second pause while the timer runs keeps the original timer, so repeated pauses do not
        // push the deadline back.
        if (started()) {
            s_logger.log(".onPause AutoUnsubscriber already set, ignoring", true);
            return;
        }

        // The delay is in milliseconds: 300000 ms is 5 minutes after extendUnsubscribeTimeout,
        // otherwise 45000 ms is 45 seconds.
        final long delay;
        if (s_unsubscribeTimeoutExtended) {
            delay = 300000L;
            // Clearing here makes the extension apply to one pause only.
            s_unsubscribeTimeoutExtended = false;
        }
        else {
            delay = 45000L;
        }

        s_logger.log(".onPause AutoUnsubscriber timer set for " + (delay / 1000) + " sec", true);

        // On expiry the no-argument unsubscribeAll runs, which also cleans portfolio totals and
        // unsubscribes UNSUBSCRIBE_ON_DISCONNECT entries.
        start(delay, SubscriptionMgr::unsubscribeAll);
    }

    /**
     * Set subscription. Whenever you create subscription, add it to storage!!!
     */
    public static void setSubscription(BaseSubscription baseSubscription) {
        // Subscriptions carrying the NULL key are silently not stored.
        if (baseSubscription.subscriptionKey() != BaseSubscription.SubscriptionKey.NULL) {
            BaseSubscription.SubscriptionKey key = baseSubscription.subscriptionKey();
            // An earlier subscription under an equal key is replaced without being unsubscribed or
            // destroyed here.
            SUBSCRIPTIONS.put(key, baseSubscription);//always update value - current one is always new one
            s_logger.log(".setSubscription added to collection:" + baseSubscription, true);

            //catch re-register after destroying
            if (baseSubscription.destroyed()){
                s_logger.err(".setSubscription Destroyed subscription registered again! Subscription = " + baseSubscription);
            }
        }
    }

    /**
     * Clear subscription from collection.
     */
    public static void removeSubscription(BaseSubscription baseSubscription) {
        removeSubscription(baseSubscription.subscriptionKey());
    }

    /**
     * Clear subscription from collection. Storage is logged only when a non NULL subscription was replaced.
     */
    public static void removeSubscription(BaseSubscription.SubscriptionKey key) {
        // The entry is overwritten with the sentinel instead of removed. put returns the previous
        // value, so storage is logged when a real subscription was replaced or the key was absent
        // (null is not the sentinel).
        boolean logStorage = (SUBSCRIPTIONS.put(key, BaseSubscription.NULL_SUBSCRIPTION) != BaseSubscription.NULL_SUBSCRIPTION) ;
        if (logStorage) logStorage(false);
        // Compaction: past 50 entries, a new map keeps only the non-sentinel entries. Example: 51
        // entries with 30 sentinels leaves 21.
        if (SUBSCRIPTIONS.size() > 50) {
            ConcurrentHashMap<BaseSubscription.SubscriptionKey, BaseSubscription> m = new ConcurrentHashMap<>();
            for (Object en : SUBSCRIPTIONS.entrySet()) {
                Map.Entry<BaseSubscription.SubscriptionKey, BaseSubscription> entry = (Map.Entry<BaseSubscription.SubscriptionKey, BaseSubscription>) en;
                if (entry.getValue() != BaseSubscription.NULL_SUBSCRIPTION) {
                    m.put(entry.getKey(), entry.getValue());
                }
            }
            // Logged before the swap, so the first size is the old map's.
            s_logger.log(".removeSubscription Subscription map reduced from " + SUBSCRIPTIONS.size() + " to " + m.size(), true);
            // The static field now points to the new map; iterations already running keep walking
            // the old one.
            SUBSCRIPTIONS = m;
        }
    }


    /**
     * Children first: every stored subscription whose parent key equals key is destroyed, in
     * unsubscribe priority order, then the subscription under key itself. The null casts choose
     * between the two destroy overloads.
     */
    public static void removeSubscriptionsTree(BaseSubscription.SubscriptionKey key){
        //destroy all child subscriptions of the given key
        subscriptionsSortedForUnSubscribe().filter(((BaseSubscription subscription) -> BaseUtils.equals(subscription.subscriptionKey().parentKey(),
                key))).forEach((BaseSubscription subscription) -> {
            subscription.destroy((IBaseFragment) null);
        });

        getSubscriptionByKeyOpt(key).ifPresent((BaseSubscription subscription)->{
            subscription.destroy((Activity) null);
        });
    }

    /**
     * Iterate collection of subscription and call doUnbind method for them.
     */
    public static void unbindAll(BaseSubscription topSubscription) {
        s_logger.log(".unbindAll", true);
        // Entries are visited in unsubscribe priority order; tryToUnbind skips the top
        // subscription and any whose survival level forbids binding.
        subscriptionsSortedForUnSubscribe().forEach(o->tryToUnbind(topSubscription, o));
    }

    /**
     * Iterate collection of subscription and call resubscribe method for them.
     */
    public static void resubscribeAll() {
        // Portfolio totals are cleaned before resubscribing and initialised again after each
        // resubscribe has run, so totals restart on the refreshed subscriptions.
        PortfolioTotalsManager manager = PortfolioTotalsManager.INSTANCE;
        manager.cleanup(false);

        // tryResubscribe only acts on entries that are currently subscribed, so unsubscribed ones
        // stay down.
        subscriptionsSortedForUnSubscribe().forEach(SubscriptionMgr::tryResubscribe);
        manager.init();
    }

    /**
     *  Iterate collection of subscription and call handleDim method for them.
     */
    public static void handleDim(boolean dim) {
        // Visits the raw map values in map order, not priority order, and the sentinel receives
        // the call as well.
        for (Object o : SUBSCRIPTIONS.values()) {
            BaseSubscription baseSubscription = (BaseSubscription) o;
            if (baseSubscription != null) {
                baseSubscription.handleDim(dim);
            }
        }
    }

    public static void cleanupSubscriptions(BaseSubscription currentlyShown) {
        // The short form also clears subscriptions marked as saved.
        cleanupSubscriptions(currentlyShown, true);
    }

    public static void cleanupSubscriptions(BaseSubscription currentlyShown, boolean cleanupSaved) {
        s_logger.debug(".cleanupSubscriptions (topSubscription = " + currentlyShown + ", cleanupSaved = " + cleanupSaved + ")");

        // Everything except the shown subscription is unsubscribed first; eligible entries are
        // then dropped from storage.
        unsubscribeAll(currentlyShown);
        boolean logStorage = false;
        BaseSubscription.SubscriptionKey topKey = currentlyShown != null ? currentlyShown.subscriptionKey(): null;
        for (Object en : SUBSCRIPTIONS.entrySet()) {
            Map.Entry<BaseSubscription.SubscriptionKey, BaseSubscription> entry = (Map.Entry<BaseSubscription.SubscriptionKey, BaseSubscription>) en;
            BaseSubscription value = entry.getValue();

            // An entry is cleared only if it is a real subscription other than the shown one, is
            // not saved (unless cleanupSaved), and its survival level allows cleanup.
            boolean cleanup = value != null && value != currentlyShown && value != BaseSubscription.NULL_SUBSCRIPTION;
            cleanup = cleanup && (cleanupSaved || !value.saved());
            cleanup = cleanup && value.survivalLevel().allowToCleanup();

            //exclude subscriptions that are related to our current top level subscription
            if (cleanup && ! BaseUtils.equals(value.subscriptionKey().parentKey(), topKey)) {
                // ConcurrentHashMap allows this overwrite during iteration; the key stays, holding
                // the sentinel.
                SUBSCRIPTIONS.put(entry.getKey(), BaseSubscription.NULL_SUBSCRIPTION);
                logStorage = true;
            } else {
                if (value != BaseSubscription.NULL_SUBSCRIPTION) {
                    s_logger.debug(".cleanupSubscriptions Not cleaned: " + value);
                }
            }
        }
        if (logStorage) logStorage(false);
    }

    /** @return the subscription by Key that was passed, or null if not found. */
    public static BaseSubscription getSubscriptionByKey(BaseSubscription.SubscriptionKey key) {
        // Both a missing key and the sentinel come back as null, so callers cannot tell a removed
        // entry from one never stored.
        BaseSubscription subscription = (BaseSubscription) SUBSCRIPTIONS.get(key);
        return subscription != BaseSubscription.NULL_SUBSCRIPTION ? subscription : null;
    }

    /** @return the Optional subscription by Key that was passed, or Optional.empty() if not found. */
    public static Optional<BaseSubscription> getSubscriptionByKeyOpt(BaseSubscription.SubscriptionKey key) {
        return Optional.ofNullable(getSubscriptionByKey(key));
    }

    public static void unsubscribeAll() {
        // Passing null as the top means no entry is spared and UNSUBSCRIBE_ON_DISCONNECT entries
        // qualify too.
        PortfolioTotalsManager.INSTANCE.cleanup(false);
        unsubscribeAll(null);
    }

    public static void unsubscribeAll(BaseSubscription topSubscription) {
        s_logger.log(".unsubscribeAll", true);
        subscriptionsSortedForUnSubscribe().forEach(o->tryToUnsubscribe(topSubscription, o));
    }

    /**
     * Call all subscription processOnHide method.
     */
    public static void processOnHideAll(BaseSubscription topSubscription) {
        s_logger.log(".processOnHideAll", true);
        // Like handleDim, this walks raw values in map order, sentinel included.
        for (Object o : SUBSCRIPTIONS.values()) {
            tryToProcessOnHide(topSubscription, (BaseSubscription) o);
        }
    }

    /**
     * Call given subscription processOnHide method .
     */
    public static void tryToProcessOnHide(BaseSubscription topSubscription, BaseSubscription toUnsubscribe) {
        // Skips null, the top subscription itself, and entries whose survival level forbids
        // hiding.
        if (toUnsubscribe != null && toUnsubscribe != topSubscription) {
            if (toUnsubscribe.survivalLevel().allowToHide()) {
                toUnsubscribe.processOnHide();
            }
        }
    }

    /**
     * Call given subscription setSubscribed(false) method.
     */
    public static void tryToUnsubscribe(BaseSubscription topSubscription, BaseSubscription toUnsubscribe) {
        //if we listen on DISCONNECTION - execute unsubscribeAll only if topSubscription = null;
        boolean survivalLevelAllowUnsubscribe = false;
        // NORMAL entries always qualify. UNSUBSCRIBE_ON_DISCONNECT entries qualify only on a full
        // pass with no top subscription. Every other level is never unsubscribed here.
        if ((toUnsubscribe.survivalLevel() == BaseSubscription.SurvivalLevel.NORMAL) || ((toUnsubscribe.survivalLevel() == BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT ) && topSubscription == null)) {
            survivalLevelAllowUnsubscribe = true;
        }

        if (toUnsubscribe != topSubscription) {
            // Children of the top subscription are related and stay subscribed. With no top
            // subscription, the parent key is compared against null.
            boolean relatedSubscriptions = BaseUtils.equals(toUnsubscribe.subscriptionKey().parentKey(), topSubscription != null ? topSubscription.subscriptionKey() : null);
            if (s_logger.logAll()){
                s_logger.debug("tryToUnsubscribe topSubscription = " + topSubscription);
                s_logger.debug("tryToUnsubscribe toUnsubscribe = " + toUnsubscribe);
                s_logger.debug("tryToUnsubscribe survivalLevelAllowUnsubscribe = " + survivalLevelAllowUnsubscribe);
                s_logger.debug("tryToUnsubscribe relatedSubscriptions = " + relatedSubscriptions);
            }
            if (survivalLevelAllowUnsubscribe && !relatedSubscriptions) {
                // Unsubscribing goes through setSubscribed(false); the entry stays in storage.
                toUnsubscribe.setSubscribed(false);
            }
        }
    }
    /**
     * Call given subscription doUnbind() method.
     */
    public static void tryToUnbind(BaseSubscription topSubscription, BaseSubscription toUnbind) {
        // Skips null, the top subscription itself, and entries whose survival level forbids
        // binding.
        if (toUnbind != null && toUnbind != topSubscription ) {
            if (toUnbind.survivalLevel().allowToBind()) {
                toUnbind.doUnbind();
            }
        }
    }
    /**
     * Call given subscription subscription.resubscribe() method.
     */
    public static void tryResubscribe(BaseSubscription subscription) {
        // All three conditions must hold: a non-null entry that is currently subscribed and whose
        // survival level allows resubscribing.
        if (subscription != null && subscription.subscribed() && subscription.survivalLevel().allowToResubscribe()) {
            subscription.resubscribe();
        }
    }
    /** Dump storage to logger. */
    public static void logStorage(boolean forceDebug) {
        // forceDebug dumps regardless of settings; otherwise both debug logging and Control.logAll
        // must be on. Sentinel entries are left out of the dump.
        if (forceDebug || (S.debugEnabled() && Control.logAll())) {
            s_logger.debug("*************************** Storage *****************************************************************");
            for (Object en : SUBSCRIPTIONS.entrySet()) {
                Map.Entry<BaseSubscription.SubscriptionKey, BaseSubscription> entry = (Map.Entry<BaseSubscription.SubscriptionKey, BaseSubscription>) en;
                BaseSubscription value = entry.getValue();
                if (value != BaseSubscription.NULL_SUBSCRIPTION) {
                    s_logger.debug(value.toString());
                }
            }
            s_logger.debug("*************************** Storage END *************************************************************");
        }
    }

    public static Stream<BaseSubscription> subscriptionsSortedForUnSubscribe() {
        // Shared ordering for the unsubscribe, unbind, resubscribe and tree-destroy passes, so
        // those passes handle subscriptions in one consistent priority order.
        return nonNullSubscriptionsStream().sorted(BaseSubscription.ProcessPriority.unSubscribePriorityComparator);
    }

    public static Stream<BaseSubscription> nonNullSubscriptionsStream() {
        // Drops both null values and the sentinel, so callers of this stream see only live
        // subscriptions.
        return ((Collection<BaseSubscription>) SUBSCRIPTIONS.values()).stream().filter(Objects::nonNull).filter(val-> val != BaseSubscription.NULL_SUBSCRIPTION);
    }

    /**
     * Makes only the next onPause use the 5-minute delay.
     */
    public static void extendUnsubscribeTimeout() { s_unsubscribeTimeoutExtended = true; }
}
