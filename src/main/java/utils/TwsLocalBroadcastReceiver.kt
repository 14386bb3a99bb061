package utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receiver of [TwsLocalBroadcastObserver]: hands each received (context, intent) to the callback.
 */
class TwsLocalBroadcastReceiver(private val callback: (Context, Intent) -> Unit) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        callback(context, intent)
    }
}
