/*
 * Publishes the order count from the trade launchpad counters as LiveData for a UI. The view model
 * registers itself with the manager as a listener when it is created and removes itself in
 * onCleared, so its own lifetime bounds the subscription. Each callback posts its update through
 * invokeInUIThread, because LiveData.value may only be set on the main thread. A failure is logged
 * and clears the count to null.
 */
package com.lannelor.activity.liveorders

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.lannelor.shared.app.BaseTwsPlatform

import portfolio.IRecentQuoteCountersProcessor
import portfolio.RecentQuoteCountersCommand
import portfolio.TradeLaunchpadDataManager

import utils.S

class OrdersTradesFragmentViewModel : ViewModel(), IRecentQuoteCountersProcessor {

    private val orderCount = MutableLiveData<String?>()

    init {
        // subscribe to count changes
        TradeLaunchpadDataManager.instance().addListener(this)
    }

    fun addOrderCntObserver (lifecycleOwner: LifecycleOwner, observer: Observer<in String?>){
        orderCount.observe(lifecycleOwner, observer)
    }

    /**
     * Reads the current value directly: null before the first counter callback and after any
     * failure.
     */
    val actualOrderCnt: String?
        get() = orderCount.value

    override fun onCounterValues(cvh: RecentQuoteCountersCommand.CounterValuesHolder?) {
        BaseTwsPlatform.invokeInUIThread {
            orderCount.value = cvh?.orders()
        }
    }

    override fun fail(errorMsg: String?) {
        BaseTwsPlatform.invokeInUIThread {
            S.err("Failed to get counter values. Reason: $errorMsg")
            orderCount.value = null
        }
    }

    override fun onCleared() {
        super.onCleared()
        TradeLaunchpadDataManager.instance().removeListener(this)
    }
}
