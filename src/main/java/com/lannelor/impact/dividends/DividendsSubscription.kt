/*
 * Holds a contract's dividends across fragment rebinds: onSubscribe requests them and, on the UI
 * thread, stores them and pushes them to the fragment. preBind replays the stored list or shows
 * loading, and onUnsubscribe empties it.
 */
package com.lannelor.impact.dividends

import com.lannelor.activity.base.IBaseFragment
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.StatefullSubscription
import com.lannelor.shared.app.BaseTwsPlatform
import control.Control
import dividends.ContractAdjustment

class DividendsSubscription(val conIdEx: String, key: BaseSubscription.SubscriptionKey) : StatefullSubscription(key) {

    val m_dividends = mutableListOf<ContractAdjustment>()

    override fun preBind(fragment: IBaseFragment) {
        super.preBind(fragment)

        // An empty store, whether not yet loaded or loaded with nothing, shows the progress bar.
        if (m_dividends.isNotEmpty()) {
            (fragment as DividendsFragment).displayDividends(m_dividends)
        } else {
            (fragment as DividendsFragment).displayLoading()
        }
    }

    override fun onSubscribe() {
        Control.instance().requestContractAdjustments(conIdEx) {
            BaseTwsPlatform.invokeInUIThread {
                // Appends rather than replaces; the unchecked cast assumes the callback delivers a
                // list of ContractAdjustment.
                m_dividends.addAll(it as List<ContractAdjustment>)
                val fragment = fragment()
                if (fragment is DividendsFragment) {
                    fragment.displayDividends(it)
                }
            }
        }
    }

    override fun onUnsubscribe() {
        m_dividends.clear()
    }
}
