/*
 * Fetches the exchange time zone for one contract and hands it once to a listener, falling back to
 * the device time zone if no answer comes within 3000 ms. The Timer and the asynchronous lookup
 * race, and the isReadyToDisplay flag lets only the first to finish call onReadyToDisplay.
 * Contracts that timed out stay in a process-wide set until reset is called.
 */
package com.lannelor.activity.orders.orderconditions

import com.lannelor.shared.app.BaseTwsPlatform
import java.util.Timer
import java.util.TimerTask
import java.util.TimeZone
import utils.SharedUtils

class OrderConditionsAsyncInitialParamsManager(
    private val contractConIdEx: String,
    private val listener: OrderConditionsInitialParamsManagerListener,
) {

    companion object {
        /**
         * Shared by all instances, so a later manager for the same contract sees the earlier
         * timeout.
         */
        private val timedOutCondIdExSet: MutableSet<String> = linkedSetOf()

        @JvmStatic
        fun reset() {
            timedOutCondIdExSet.clear()
        }
    }

    private val orderConditionsFallbackInitialParams = OrderConditionsAsyncInitialParams(
        exchangeTimeZoneString = TimeZone.getDefault().id
    )

    // Falls back to the device time zone when the exchange time zone doesn't arrive in time
    private val timeOutTask = object : TimerTask() {
        override fun run() {
            // The task runs once on the Timer's own thread, so the listener call is posted to the
            // UI thread.
            timer?.cancel()
            BaseTwsPlatform.invokeInUIThread {
                if (!isReadyToDisplay) {
                    isReadyToDisplay = true
                    timedOutCondIdExSet.add(contractConIdEx)
                    listener.onReadyToDisplay(orderConditionsFallbackInitialParams)
                }
            }
        }
    }

    private var isReadyToDisplay = false
    private var timer: Timer? = null
    fun loadInitialParams() {
        // A contract that timed out before gets the fallback at once; the flag then keeps the
        // timer and the lookup from calling the listener again.
        if (timedOutCondIdExSet.contains(contractConIdEx)) {
            isReadyToDisplay = true
            listener.onReadyToDisplay(orderConditionsFallbackInitialParams)
        }

        timer = Timer().also { it.schedule(timeOutTask, 3000) }

        SharedUtils.getExchangeTimeZoneForConIdEx(contractConIdEx) { timeZoneId ->
            if (!isReadyToDisplay) {
                isReadyToDisplay = true
                timeOutTask.cancel()
                timer?.cancel()
                val orderConditionsInitialParams = OrderConditionsAsyncInitialParams(
                    exchangeTimeZoneString = timeZoneId
                )
                listener.onReadyToDisplay(orderConditionsInitialParams)
            }
        }
    }

    interface OrderConditionsInitialParamsManagerListener {

        fun onReadyToDisplay(params: OrderConditionsAsyncInitialParams)
    }
}
