/*
 * A settings fragment base that owns one subscription of type T, found in the shared subscription
 * manager by key or created by the subclass when none exists. onCreate builds the lifecycle helper
 * only when the host activity reports a valid init state, and then resolves the subscription, so
 * the subscription is available from onCreate on. The key is built once from the class name, the
 * host activity's own key and a counter read from the fragment arguments or the activity intent.
 * The key is then cached along with the subscription.
 */
package com.lannelor.activity.config

import android.os.Bundle

import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.BaseFragmentLogic
import com.lannelor.activity.base.ISharedBaseActivity
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.interfaces.SharedFactory

abstract class CommonSettingFragmentWithSubscription<T : BaseSubscription> : BaseCommonSettingFragment() {

    private var subscription: T? = null
    private var subscriptionKey: BaseSubscription.SubscriptionKey? = null

    /**
     * Stays null when the activity state was invalid at onCreate, and every lifecycle forward
     * below is then skipped.
     */
    private var logic: BaseFragmentLogic? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(this.isActivityStateValidForInit()) {
            logic = BaseFragmentLogic(this)
        }
        getOrCreateSubscription()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Teardown callbacks reach the helper before super, while onResume forwards after super.
        logic?.onSaveInstanceState()
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        logic?.onDestroy()
        super.onDestroy()
    }

    override fun onStop() {
        logic?.onStop()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        logic?.onResume()
    }

    override fun onPause() {
        logic?.onPause()
        super.onPause()
    }

    override fun onDetach() {
        logic?.onDetach()
        super.onDetach()
    }

    private fun isActivityStateValidForInit() : Boolean{
        val activity = this.activity

        val states = if (activity is BaseActivity<*>) {
            activity.states()
        } else null
        return states != null && states.isValidStateForInit

    }

    override fun locateSubscription(): BaseSubscription? {
        return SharedFactory.getSubscriptionMgr().getSubscriptionByKey(subscriptionKey())
    }

    /**
     * Looks first at the cached field, then asks the subscription manager under this fragment's
     * key, and finally calls createSubscription. Whichever is found first is cached, so later
     * calls return the same object.
     */
    fun getOrCreateSubscription(): T {
        var subscription: T? = this.subscription
        if (subscription != null) {
            return subscription
        }

        subscription = locateSubscription() as T?
        if (subscription == null) {
            subscription = createSubscription(subscriptionKey())
        }
        this.subscription = subscription
        return subscription
    }

    private fun subscriptionKey(): BaseSubscription.SubscriptionKey {
        var subscriptionKey: BaseSubscription.SubscriptionKey? = this.subscriptionKey

        if (subscriptionKey == null) {
            val args = this.arguments
            // The counter comes from the fragment arguments first, then from the activity intent;
            // -1 means neither had it.
            var counter = args?.getInt(
                "com.lannelor.intent.counter",
                -1
            ) ?: -1

            val activity = activity
            if (activity == null) {
                // A missing activity is only logged. Key creation goes on with a null activity
                // key.
                logger().err(IllegalStateException("MOBILEPLAT-8158: No activity for fragment key creation. Fragment: $this"))
            }

            if (counter == -1 && activity != null) {
                val intent = activity.intent
                counter = intent.getIntExtra("com.lannelor.intent.counter", -1)
            }

            subscriptionKey = createSubscriptionKeyImpl(javaClass.name,
                createActivitySubscriptionKey(), counter)
            this.subscriptionKey = subscriptionKey
        }

        return subscriptionKey
    }

    private fun createActivitySubscriptionKey(): BaseSubscription.SubscriptionKey? {
        val activity = getActivity()
        return if (activity is ISharedBaseActivity) {
            activity.createSubscriptionKey()
        } else null
    }

    open fun createSubscriptionKeyImpl(
        className: String,
        activitySubscriptionKey: BaseSubscription.SubscriptionKey?,
        counter: Int
    ): BaseSubscription.SubscriptionKey {
        return BaseSubscription.SubscriptionKey(
            className,
            activitySubscriptionKey,
            if (counter == -1) Int.MAX_VALUE else counter,
            BaseSubscription.ProcessPriority.NORMAL
        )
    }

    // ==== To implement by Subclasses

    /**
     * Creates a subscription.
     *
     * @return A subscription object.
     */
    abstract fun createSubscription(subscriptionKey: BaseSubscription.SubscriptionKey): T

    /**
     * Null until getOrCreateSubscription has run.
     */
    override fun getSubscription(): BaseSubscription? {
        return subscription
    }
}
