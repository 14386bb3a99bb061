/*
 * Ties a subscription to the Activity or fragment that owns it and tracks whether it is bound,
 * saved, subscribed or destroyed. Each lifecycle call (doBind, setSubscribed, doSave, doUnbind,
 * onCollapse, destroyIfNeeded) updates that state, calls the subclass hook and then passes the
 * same call on to the delegate subscriptions added with addDelegate. The subscription manager from
 * SharedFactory holds top-level subscriptions: the constructor or doSave adds them and cleanup
 * removes them. A subscription that is saved or still bound to an activity survives
 * destroyIfNeeded. SubscriptionKey identifies a subscription by class key, activity counter and
 * priority, and ProcessPriority orders unsubscription.
 */
package com.lannelor.shared.activity.base;

import account.Account;

import android.app.Activity;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.interfaces.SharedFactory;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;
import com.ib.utils.IbCommonUtils;
import com.log.ILogable;

import control.Control;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import utils.NamedLogger;

public abstract class BaseSubscription implements ILogable {
    /**
     * Identity used by findDelegate and the manager; SubscriptionKey equality ignores the parent
     * key.
     */
    public final SubscriptionKey m_key;
    public final ILog m_logger;
    /**
     * Set by addDelegate; doSave registers only subscriptions where this is false, so delegates
     * stay out of the manager.
     */
    public boolean m_delegate = false;
    /**
     * Set by doSave unless destroyed, cleared by doBind and onCollapse; while true,
     * destroyIfNeeded returns without destroying.
     */
    public boolean m_saved;
    public boolean m_subscribed;
    /**
     * One-shot flag: the next setSubscribed(true) is dropped and the flag is cleared.
     */
    public boolean m_ignoreSubscribeRequest;
    public boolean m_destroyed = false;
    /**
     * Set by addDelegate; destroy(IBaseFragment) uses it to remove this object from the parent's
     * list and then clears it.
     */
    public BaseSubscription m_parent;
    /**
     * Copy-on-write, so a delegate can call removeDelegate on its parent while the parent loops
     * over this list; the loop keeps its snapshot.
     */
    public final List m_delegateSubscriptions = new CopyOnWriteArrayList();
    public Activity m_activity;
    public IBaseFragment m_fragment;
    /**
     * Keeps showManualOrderTimeWarningIfNeeded to at most one dialog per instance.
     */
    public boolean m_manualOrderTimeDialogShown;

    public static final BaseSubscription NULL_SUBSCRIPTION = new BaseSubscription(SubscriptionKey.NULL) {

        @Override public void onUnsubscribe() {

        }

        @Override public void unbind(Activity activity) {

        }

        @Override public void onSubscribe() {

        }

        @Override public void bind(Activity activity) {

        }

        @Override public String toString() {
            return "NULL subscription";
        }

        @Override public String loggerName() {
            return "NULL subscription";
        }
    };

    /**
     * loggerName() is called from here, before subclass fields are set, so overrides must not
     * depend on those fields.
     */
    public BaseSubscription(SubscriptionKey subscriptionKey, boolean manageByDefaultMgr) {
        m_key = subscriptionKey;
        if (manageByDefaultMgr) {
            SharedFactory.getSubscriptionMgr().setSubscription(this);
        }
        // hashCode() tells apart instances that share a logger name.
        m_logger = new NamedLogger(loggerName() + "@" + hashCode());
    }

    public BaseSubscription(Activity activity) {
        this(createSubscriptionKey(activity), false);
    }

    public BaseSubscription(SubscriptionKey subscriptionKey) {
        this(subscriptionKey, false);
    }

    public List delegateSubscriptions() {
        return m_delegateSubscriptions;
    }

    /**
     * The counter extra tells apart several instances of the same activity class. A missing extra
     * (-1) gives a key with activityKey Integer.MAX_VALUE; counter 3 gives a key equal only to
     * keys that also carry 3.
     */
    public static SubscriptionKey createSubscriptionKey(Activity activity) {
        int counter = activity.getIntent().getIntExtra("com.lannelor.intent.counter", -1);

        String key = activity.getClass().getName();
        return counter == -1
               ? new SubscriptionKey(key)
               : new SubscriptionKey(key, counter);
    }

    /**
     * Removes this subscription from the subscription manager.
     */
    public void cleanup(Activity activity) {
        SharedFactory.getSubscriptionMgr().removeSubscription(this);
    }

    /**
     * Removes this subscription from the subscription manager.
     */
    public void cleanup(IBaseFragment fragment) {
        SharedFactory.getSubscriptionMgr().removeSubscription(this);
    }

    public abstract void onUnsubscribe();

    public abstract void bind(Activity activity);

    public void bind(IBaseFragment fragment) {

    }

    public abstract void unbind(Activity activity);

    public void unbind(IBaseFragment fragment) {

    }

    public abstract void onSubscribe();

    /**
     * When false and the app is logged out, setSubscribed(true) marks this subscribed without
     * calling onSubscribe.
     */
    public boolean subscribeWhenNotLoggedin() {
        return true;
    }

    public SubscriptionKey subscriptionKey() {
        return m_key;
    }

    /**
     * Only passes the call to delegates; overrides must call super to keep that.
     */
    public void handleDim(boolean isDimmed) {
        for (BaseSubscription subscription : (List<BaseSubscription>) m_delegateSubscriptions) {
            subscription.handleDim(isDimmed);
        }
    }

    public void processOnHide() {
        for (BaseSubscription subscription : (List<BaseSubscription>) m_delegateSubscriptions) {
            subscription.processOnHide();
        }
    }

    public void ignoreSubscribeRequest() {
        ignoreSubscribeRequest(true);
    }

    public void ignoreSubscribeRequest(boolean ignore) {
        m_ignoreSubscribeRequest = ignore;
    }

    /**
     * Tell if this component is ready, bound and everything.
     */
    public boolean isReadyToSubscribe() {
        return true;
    }

    public boolean subscribed() {
        return m_subscribed;
    }

    /**
     * Interface to support surviving of subscriptions in case of collapsing of the activity.
     */
    public SurvivalLevel survivalLevel() {
        return SurvivalLevel.NORMAL;
    }

    /**
     * Forces onUnsubscribe then onSubscribe. If the ignore flag is set, the second call is dropped
     * and the subscription stays unsubscribed.
     */
    public void resubscribe() {
        setSubscribed(false);
        setSubscribed(true);
    }

    public final void setSubscribed(boolean subscribe) {
        if (logger().logAll()) logger().debug(".setSubscribed(subscribe=" + subscribe + ") on " + this);

        // Example: after ignoreSubscribeRequest(), the first setSubscribed(true) only clears the
        // flag and the second one subscribes.
        if (subscribe && m_ignoreSubscribeRequest) {
            logger().log("ignored SubscribeRequest for " + this, true);
            m_ignoreSubscribeRequest = false;
            return;
        }

        // m_subscribed becomes true without onSubscribe, and postSubscribed is skipped. A later
        // setSubscribed(true) then sees m_subscribed true and does nothing, so only a
        // false-then-true sequence, as in resubscribe(), reaches onSubscribe.
        if (subscribe && !Control.instance().isLoggedIn() && !subscribeWhenNotLoggedin()) {
            m_subscribed = subscribe;
            setSubscribedDelegates(subscribe);
            logger().log(String.format(".setSubscribed: \"%s\" ignored subscribe since app isn't logged in", this));
            return;
        }

        // The prior state decides the delegate order and the postSubscribed argument.
        boolean prevSubscribed = m_subscribed;

        // fire from outer to inner if !subscribe
        if (!subscribe && prevSubscribed) {
            // On unsubscribe, delegates are unsubscribed before this object's own onUnsubscribe
            // runs.
            setSubscribedDelegates(subscribe);
        }

        // m_subscribed is set before onSubscribe, so subscribed() is already true inside it; on
        // unsubscribe it is cleared only after onUnsubscribe returns.
        if (subscribe && !m_subscribed && isReadyToSubscribe()) {
            m_subscribed = true;
            if (logger().logAll()) logger().debug(".onSubscribe for " + this);
            onSubscribe();
        } else if (!subscribe && m_subscribed) {
            if (logger().logAll()) logger().debug(".onUnsubscribe for " + this);
            onUnsubscribe();
            m_subscribed = false;
        }

        // fire from inner to outer
        if (!prevSubscribed & subscribe) {
            setSubscribedDelegates(subscribe);
        }

        // Fires only on a change: false→true gives postSubscribed(true), true→false gives
        // postSubscribed(false), and repeating the current value gives nothing.
        if (subscribe != prevSubscribed) {
            postSubscribed(subscribe & !prevSubscribed);
        }
    }

    /**
     * Called after the subscribed state changed. Try not to subscribe inside this call, and if you do, check the subscribed state.
     */
    public void postSubscribed(boolean firstTime) {

    }

    /**
     * Each delegate applies its own ignore, login and readiness rules.
     */
    public final void setSubscribedDelegates(boolean subscribe) {
        for (BaseSubscription subscription : (List<BaseSubscription>) m_delegateSubscriptions) {
            subscription.setSubscribed(subscribe);
        }
    }

    /**
     * Returns activity owner.
     */
    public Activity activity() {
        // A directly bound activity wins; otherwise the fragment's getActivityIfSafe() is used,
        // which may also give null.
        Activity resultActivity = m_activity;
        if (m_activity == null && m_fragment != null) {
            resultActivity = m_fragment.getActivityIfSafe();
        }
        return resultActivity;
    }

    public IBaseFragment fragment() {
        return m_fragment;
    }

    /**
     * Unbinds only one owner: the activity if set, else the fragment.
     */
    public final void doUnbind() {
        if (m_activity != null) {
            doUnbind(m_activity);

        } else if (m_fragment != null) {
            doUnbind(m_fragment);
        }
    }

    public final void doUnbind(Activity activity) {
        if (logger().logAll()) logger().debug(".doUnbind(activity = " + activity + ") on " + this);

        // A null argument means the current activity. A different activity, such as a stale one
        // after rebinding, is ignored.
        if (activity == null) {
            activity = m_activity;
        }
        if (m_activity != activity || activity == null) {
            return;
        }

        // Cleared before unbind, so activity() inside unbind no longer returns it; delegates are
        // unbound after this object.
        m_activity = null;
        unbind(activity);

        for (BaseSubscription subscription : (List<BaseSubscription>) m_delegateSubscriptions) {
            subscription.doUnbind(activity);
        }
    }

    /**
     * Unlike the activity variant, this does not pass the unbind on to delegates.
     */
    public final void doUnbind(IBaseFragment fragment) {
        if (logger().logAll()) logger().debug(".doUnbind(fragment = " + fragment + ") on " + this);

        if (fragment == null) {
            fragment = m_fragment;
        }
        if (m_fragment != fragment || fragment == null) {
            return;
        }

        m_fragment = null;
        unbind(fragment);
    }

    /**
     * Clears m_saved so the destroy checks can proceed, optionally destroys now, then collapses
     * every delegate the same way.
     */
    public final void onCollapse(boolean cleanupImmediately) {
        if (logger().logAll()) logger().debug(".onCollapse(cleanupImmediately = " + cleanupImmediately + ") on " + this);

        m_saved = false;

        if (cleanupImmediately) {
            if (m_fragment == null) {
                // The activity path destroys only if already unbound (m_activity null); the
                // fragment path unbinds the fragment first.
                destroyIfNeeded((Activity) null);
            } else {
                destroyIfNeeded((IBaseFragment) null);
            }
        }

        collapseDelegates(cleanupImmediately);
    }

    public final void collapseDelegates(boolean cleanupImmediately) {
        for (BaseSubscription subscription : (List<BaseSubscription>) m_delegateSubscriptions) {
            subscription.onCollapse(cleanupImmediately);
        }
    }

    /**
     * The owner is recorded before bind so subclass bind code can use activity(); delegates are
     * bound after this object.
     */
    public final void doBind(Activity activity) {
        if (logger().logAll()) logger().debug(".doBind(activity = " + activity + ") on " + this);

        m_saved = false;
        m_activity = activity;
        bind(activity);

        for (BaseSubscription subscription : (List<BaseSubscription>) m_delegateSubscriptions) {
            subscription.doBind(activity);
        }
    }

    public final void doBind(IBaseFragment fragment) {
        if (logger().logAll()) logger().debug(".doBind(fragment = " + fragment + ") on " + this);

        m_saved = false;
        m_fragment = fragment;
        bind(fragment);

        for (BaseSubscription subscription : (List<BaseSubscription>) m_delegateSubscriptions) {
            subscription.doBind(fragment);
        }
    }

    public final void doSave(Activity activity) {
        if (logger().logAll()) logger().debug(".doSave(activity = " + activity + ") on " + this);

        // Only the activity this is bound to can save it.
        if (m_activity != activity) {
            return;
        }

        if (!m_delegate && !m_destroyed) {
            SharedFactory.getSubscriptionMgr().setSubscription(this);
        }
        // Equivalent to !m_destroyed, so a destroyed subscription never counts as saved.
        m_saved = true & !m_destroyed;

        for (BaseSubscription subscription : (List<BaseSubscription>) m_delegateSubscriptions) {
            subscription.doSave(activity);
        }
    }

    public final void doSave(IBaseFragment fragment) {
        if (logger().logAll()) logger().debug(".doSave(fragment = " + fragment + ") on " + this);

        // Unlike the activity variant, this also saves when no fragment is bound.
        if (m_fragment != fragment && m_fragment != null) {
            return;
        }

        if (!m_delegate && !m_destroyed) {
            SharedFactory.getSubscriptionMgr().setSubscription(this);
        }
        m_saved = true & !m_destroyed;

        for (BaseSubscription subscription : (List<BaseSubscription>) m_delegateSubscriptions) {
            subscription.doSave(fragment);
        }
    }

    /**
     * Destroys the subscription unless it was saved or is still bound to an activity.
     *
     * @param activity
     */
    public final void destroyIfNeeded(Activity activity) {
        if (logger().logAll()) logger().debug(".destroyIfNeeded(activity = " + activity + ") m_saved=" + m_saved + "; m_fragment=" + m_fragment + " on " + this);

        if (m_saved) {
            return;
        }
        if (m_activity != null) {
            return;
        }

        destroy(activity);
    }

    /**
     * Unsubscribes first, so onUnsubscribe runs while still registered, then removes it from the
     * manager. Delegates get destroyIfNeeded, so saved or still-bound delegates survive.
     */
    public void destroy(Activity activity) {
        if (logger().logAll()) logger().debug(".destroy(activity = " + activity + ") on " + this);

        setSubscribed(false);

        cleanup(activity);
        m_destroyed = true;
        logger().log(" Subscription: destroyed " + this);

        // destroy delegate subscriptions if needed
        for (BaseSubscription subscription : (List<BaseSubscription>) m_delegateSubscriptions) {
            subscription.destroyIfNeeded(activity);
        }
    }

    /**
     * Unbinds the fragment and destroys the subscription unless it was saved.
     *
     * @param fragment
     */
    public final void destroyIfNeeded(IBaseFragment fragment) {
        // The fragment is unbound even when saved; only the destroy step depends on m_saved.
        if (logger().logAll()) logger().debug(".destroyIfNeeded(fragment = " + fragment + ") m_saved=" + m_saved + "; m_activity=" + m_activity + " on " + this);

        if (m_fragment != null) {
            doUnbind(m_fragment);
        }

        if (m_saved) {
            return;
        }

        destroy(fragment);
    }

    public final void destroy(IBaseFragment fragment) {
        setSubscribed(false);

        cleanup(fragment);
        m_destroyed = true;
        logger().log(" Subscription: destroyed " + this);

        // destroy delegate subscriptions if needed
        for (BaseSubscription subscription : (List<BaseSubscription>) m_delegateSubscriptions) {
            subscription.destroyIfNeeded(fragment);
        }

        // Removing itself from the parent here works during the parent's own destroy loop because
        // that loop iterates a copy-on-write snapshot.
        if (m_parent != null) {
            m_parent.removeDelegate(this);
            m_parent = null;
        }
    }

    public boolean destroyed() {
        return m_destroyed;
    }

    public boolean saved() {
        return m_saved;
    }

    /**
     * Adding does not bind or subscribe the delegate; it only takes part in calls made afterwards.
     * The parent link is set even for a duplicate.
     */
    public final void addDelegate(BaseSubscription delegate) {
        if (logger().logAll()) logger().debug(".addDelegate for " + this + " delegate=" + delegate);

        delegate.m_delegate = true;
        delegate.m_parent = this;
        if (!m_delegateSubscriptions.contains(delegate)) {
            m_delegateSubscriptions.add(delegate);
        } else {
            if (logger().logAll()) logger().warning(".addDelegate for " + this + " delegate=" + delegate + " already added!");
        }
    }

    /**
     * Returns the first delegate whose key is equal, or null if none matches.
     */
    public final BaseSubscription findDelegate(SubscriptionKey subscriptionKey) {
        for (BaseSubscription subscription : (List<BaseSubscription>) m_delegateSubscriptions) {
            if (subscription.m_key.equals(subscriptionKey)) {
                return subscription;
            }
        }
        return null;
    }

    public final void removeDelegate(BaseSubscription delegate) {
        if (logger().logAll()) logger().debug(".removeDelegate for " + this + " delegate=" + delegate);

        m_delegateSubscriptions.remove(delegate);
    }

    public final ILog logger() {
        return this.m_logger;
    }

    public void showManualOrderTimeWarningIfNeeded(Account account) {
        Activity activity = activity();
        // With no activity available the flag stays false, so a later call can still show the
        // dialog.
        if (activity != null && !m_manualOrderTimeDialogShown && Account.isManualOrderTimeRequired(account)) {
            activity.showDialog(163);
            m_manualOrderTimeDialogShown = true;
        }
    }

    @Override public String toString() {
        // Object.toString gives class name and hash; the key is prefixed for log lines.
        String className = super.toString();
        return m_key + " " + className;
    }

    /**
     * Runs inline on the UI thread. Otherwise it posts through the fragment's activity, then the
     * bound activity, then the platform helper.
     */
    public final void runOnUIThread(Runnable runnable) {
        if (IbCommonUtils.isUiThread()) {
            runnable.run();
        } else {
            Activity activity = null;
            if (m_fragment != null) {
                activity = m_fragment.getActivityIfSafe();
            }
            if (activity == null) {
                activity = m_activity;
            }
            if (activity != null) {
                activity.runOnUiThread(runnable);

            } else {
                BaseTwsPlatform.invokeInUIThread(runnable);
            }
        }
    }

    public final void runOnUIThread(Runnable runnable, long delay) {
        // Zero delay takes the immediate path above; any other delay always goes through the
        // platform helper.
        if (delay == 0) {
            runOnUIThread(runnable);
        } else {
            BaseTwsPlatform.invokeInUIThread(runnable, delay);
        }
    }

    public static boolean isNull(BaseSubscription subscription) {
        return subscription == null || subscription == NULL_SUBSCRIPTION;
    }

    /**
     * Equality and hash use activityKey, classKey and priority only; the parent key is mutable and
     * excluded.
     */
    static public class SubscriptionKey {
        public static SubscriptionKey NULL = new SubscriptionKey(SubscriptionKey.class.getName());
        public final String m_classKey;
        public final int m_activityKey;
        public SubscriptionKey m_parentKey;

        public final ProcessPriority m_processPrio;

        public SubscriptionKey(String s) {
            // Integer.MAX_VALUE marks "no activity counter" and prints as empty in toString.
            this(s, Integer.MAX_VALUE);
        }

        public SubscriptionKey(String s, SubscriptionKey parentKey) {
            this(s, parentKey, Integer.MAX_VALUE);
        }

        public SubscriptionKey(String s, SubscriptionKey parentKey, int activityKey) {
            this(s, parentKey, activityKey, ProcessPriority.NORMAL);
        }

        public SubscriptionKey(String s, int activityKey) {
            this(s, null, activityKey);
        }

        public SubscriptionKey(String classKey, SubscriptionKey parentKey, int activityKey, ProcessPriority prio) {
            m_classKey = classKey;
            m_parentKey = parentKey;
            m_activityKey = activityKey;
            m_processPrio = prio;
        }

        /**
         * Copies fields; the parent key reference is shared, not duplicated.
         */
        public SubscriptionKey(SubscriptionKey another) {
            m_classKey = another.m_classKey;
            m_parentKey = another.m_parentKey;
            m_activityKey = another.m_activityKey;
            m_processPrio = another.m_processPrio;
        }

        /**
         * Uses the same fields as equals; a null m_classKey makes this throw even though equals
         * accepts it.
         */
        @Override public int hashCode() {
            int result = 31 + m_activityKey;
            result = 31 * result + m_classKey.hashCode();
            result = 31 * result + m_processPrio.hashCode();
            return result;
        }

        @Override public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            SubscriptionKey key = (SubscriptionKey) o;

            return m_activityKey == key.m_activityKey && BaseUtils.equals(m_classKey, key.m_classKey) && m_processPrio == key.m_processPrio;
        }

        @Override public String toString() {
            return
                    "Hash:"
                            + hashCode()
                            + " Key:"
                            + m_classKey
                            + " : "
                            + (m_activityKey == Integer.MAX_VALUE
                               ? ""
                               : m_activityKey)
                            + " Parent key: "
                            + m_parentKey;
        }

        public String classKey() {
            return m_classKey;
        }

        public int activityKey() {
            return m_activityKey;
        }

        /**
         * Returns this for chaining; because the parent key is outside hashCode, changing it
         * leaves the hash unchanged.
         */
        public SubscriptionKey parentKey(SubscriptionKey parentKey) {
            m_parentKey = parentKey;
            return this;
        }

        public SubscriptionKey parentKey() {
            return m_parentKey;
        }

        public ProcessPriority processPriority() {
            return m_processPrio;
        }
    }

    /**
     * prioInt values: -10 for subscribe-first, 0 for normal, 10 for subscribe-last.
     */
    public static enum ProcessPriority {
        NORMAL {
            @Override public int prioInt() {
                return 0;
            }

        },

        SUBCRIBE_FIRST_UNSUBSCRIBE_LAST {
            @Override public int prioInt() {
                return -10;
            }
        },

        SUBSCRIBE_LAST_UNSUBSCRIBE_FIRST {
            @Override public int prioInt() {
                return 10;
            }
        };

        public abstract int prioInt();

        /**
         * Sorts by descending prioInt for unsubscription: SUBSCRIBE_LAST_UNSUBSCRIBE_FIRST (10)
         * before NORMAL (0) before SUBCRIBE_FIRST_UNSUBSCRIBE_LAST (-10).
         */
        public static final Comparator<BaseSubscription> unSubscribePriorityComparator = (xs, ys) -> {
            int prio = Integer.compare(xs.subscriptionKey().processPriority().prioInt(), ys.subscriptionKey().processPriority().prioInt());
            // Integer.compare returns -1, 0 or 1 here, so negating it cannot overflow.
            return prio * -1;
        };
    }

    /**
     * KEEP_FOREVER is the only level for which all four allow* checks return false.
     */
    public enum SurvivalLevel {

        // no need to resubscribe
        KEEP_FOREVER,

        UNSUBSCRIBE_ON_DISCONNECT,

        NORMAL,

        ;

        public boolean allowToResubscribe() {
            return isNormalOrDisconnect();
        }

        public boolean allowToBind() {
            return isNormalOrDisconnect();
        }

        public boolean allowToHide() {
            return isNormalOrDisconnect();
        }

        private boolean isNormalOrDisconnect() {
            return SurvivalLevel.this == NORMAL || SurvivalLevel.this == UNSUBSCRIBE_ON_DISCONNECT;
        }

        /**
         * Same condition as isNormalOrDisconnect.
         */
        public boolean allowToCleanup() {
            return SurvivalLevel.this == NORMAL || SurvivalLevel.this == UNSUBSCRIBE_ON_DISCONNECT;
        }
    }

}
