/*
 * Hosts a contract's options section as a web app combo fragment within contract details.
 * ContractDetails4SectionFragLogic is created in onAttach before the base attach runs and is
 * cleared in onDestroy. fragmentLogic() throws while it is absent, and both subscription creation
 * and key building go through it. The subscription registers itself with the contract details
 * subscription manager under the section's carousel index. Both the disclaimer and subscribing are
 * turned off when the config asks for legacy option chains. When the web app finishes, the
 * subscription flags the back press it triggers, and the fragment lets that press pass without the
 * base handler.
 */
package com.lannelor.activity.contractdetails4.section

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.combo.webapp.WebAppComboFragment
import com.lannelor.activity.combo.webapp.WebAppComboSubscription
import com.lannelor.activity.contractdetails.ICDSubscriptionsManager
import com.lannelor.activity.contractdetails4.IContractDetailsFragment4
import com.lannelor.handydsa.R
import com.lannelor.handydsa.TwsApp
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.persistent.Config

/**
 * Implements Options section
 */
class ContractDetails4OptionsSectionFragment : WebAppComboFragment<ContractDetails4OptionsSectionFragment.OptionSectionRestWebappSubscription>(),
    IContractDetailsFragment4 {

    var fragLogic: ContractDetails4SectionFragLogic? = null

    override fun showDisclaimer(): Boolean {
        // The disclaimer is shown only if legacy option chains are off and the base class also
        // wants it.
        return !Config.INSTANCE.showLegacyOptionChains() && super.showDisclaimer()
    }

    override fun onBackPressed(): Boolean {
        val sub = subscription
        // Set by onFinishWebApp just before it calls activity.onBackPressed. That one back press
        // clears the flag and returns false without reaching the base handler, and later presses
        // go through normally.
        if (sub != null && sub.backpressResponseProcessing) {
            val sub1 = subscription
            if (sub1 != null) {
                sub1.backpressResponseProcessing = false
            }
            return false
        }
        return super<WebAppComboFragment>.onBackPressed()
    }

    override fun subscriptionManager(): ICDSubscriptionsManager? {
        return fragmentLogic().subscriptionManager()
    }

    // shortcut for real exception
    fun fragmentLogic(): ContractDetails4SectionFragLogic {
        if (fragLogic == null)
            throw IllegalStateException("Fragment logic was not initialized")
        return fragLogic!!
    }

    override fun onAttach(context: Context) {
        // Must be set before super.onAttach, since later lifecycle steps create the subscription
        // through fragmentLogic(), which throws while this is null.
        fragLogic = ContractDetails4SectionFragLogic(arguments, this)
        super.onAttach(context)
    }

    // fragment instance created. we don't have a view yet
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        val sub = getOrCreateSubscription()
        // A fresh creation that finds an already subscribed subscription marks it unsubscribed;
        // after a restore from saved state the flag is kept.
        if (savedInstanceState == null && sub.subscribed()) {
            sub.setSubscribed(false)
        }
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        fragLogic?.onViewCreatedGuarded(view)
    }

    override fun onDestroyViewGuarded() {
        fragLogic?.onDestroyViewGuarded()
        super.onDestroyViewGuarded()
    }

    override fun onDestroy() {
        fragLogic?.onDestroy()
        // Dropped after its own onDestroy; fragmentLogic() throws from here on.
        fragLogic = null
        super.onDestroy()
    }

    override fun onTabRefresh() {
        val sub = subscription
        // A tab refresh only clears the subscribed flag of an existing subscription.
        if (sub != null && sub.subscribed()) {
            sub.setSubscribed(false)
        }
    }


    override fun getWebDrivenLayout(): Int {
        return R.layout.web_driven_layout_nestedscroll_webview_notify
    }

    class OptionSectionRestWebappSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, args: Bundle):
        WebAppComboSubscription(key, args) {
        /**
         * Set by onFinishWebApp and cleared by the fragment's onBackPressed.
         */
        var backpressResponseProcessing = false

        @Override
        override fun onFinishWebApp(activity: BaseActivity<*>) {
            backpressResponseProcessing = true
            activity.onBackPressed()
        }

        override fun loggerName(): String {
            return "OptionSectionRestWebappSubscription"
        }

        init {
            // Registration happens when the subscription is constructed, under the carousel index
            // of the fragment logic passed in; without a manager it is only logged.
            val subscriptionManager = fragLogic.subscriptionManager()
            if (subscriptionManager != null) {
                subscriptionManager.registerSubscription(this, fragLogic.carouselIndex)
            } else {
                logger().err(".constructor can't register subscription. CD subscription manager was not found")
            }
        }

        override fun isReadyToSubscribe(): Boolean {
            // Legacy option chains keep this subscription from ever subscribing, which matches the
            // check in showDisclaimer.
            return if (Config.INSTANCE.showLegacyOptionChains()) false else super.isReadyToSubscribe()
        }

        /**
         * Asks the host to maximize space for content; returns no JS statement
         */
        override fun scrollToTop(): String? {
            val bm = LocalBroadcastManager.getInstance(TwsApp.instance().applicationContext)
            // The broadcast goes through LocalBroadcastManager on the application context, so only
            // receivers in this app registered for this action get it.
            bm.sendBroadcast(Intent("MAXIMIZE_SPACE_FOR_CONTENT"))
            return null
        }
    }

    override fun createSubscriptionKeyImpl(className: String, underlyingMode: BaseSubscription.SubscriptionKey?, index: Int): BaseSubscription.SubscriptionKey {
        // Suffixes the class name with the contract's conidEx, giving a key of the form
        // className_conidEx, so each contract gets its own subscription.
        return super.createSubscriptionKeyImpl("${className}_${fragmentLogic().conidEx}", underlyingMode, index)
    }

    override fun createSubscriptionInstance(key: BaseSubscription.SubscriptionKey, args: Bundle): OptionSectionRestWebappSubscription {
        return OptionSectionRestWebappSubscription(key, fragmentLogic(), args)
    }

    override fun notifyRefresh(): Boolean {
        return true
    }

    override fun loggerName(): String {
        return "ContractDetails4OptionsSectionFragment"
    }
}
