package utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.jvm.functions.Function2

/**
 * Receiver of [TwsLocalBroadcastObserver]: hands each received (context, intent) to the callback.
 */
class TwsLocalBroadcastReceiver(callback: Function2<*, *, Unit>) : BroadcastReceiver() {
    @Suppress("UNCHECKED_CAST")
    private val callback = callback as (Context, Intent) -> Unit

    override fun onReceive(context: Context, intent: Intent) {
        callback(context, intent)
    }
}
