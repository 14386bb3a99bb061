/*
 * Base for fullscreen, themed single-fragment post-trade screens, with SMS-to-IBKey ads and
 * navigation CES disabled.
 */
package com.lannelor.activity.orders

import android.content.Intent
import android.os.Bundle

import com.lannelor.activity.base.BaseSingleFragmentActivity

abstract class BasePostTradeExperienceActivity<U : BasePostTradeExperienceFragment<*>> : BaseSingleFragmentActivity<U>() {

    override fun supportsTheming() = true

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Requested before the superclass call so the flag is in place before the superclass
        // creates its content.
        setFeatureFullscreen()
        super.onCreateGuarded(savedInstanceState)
    }

    override fun onNewIntentGuarded(intent: Intent) {
        super.onNewIntentGuarded(intent)
        // New intent extras replace the fragment's arguments before it refreshes and
        // re-subscribes; nothing happens when there is no fragment.
        fragment()?.let {
            it.arguments = intent.extras
            it.onNewIntent()
            it.recreateSubscription()
        }
    }
    override fun allowSmsToIbKeyAds() = false

    override fun canShowNavigationCes() = false
}
