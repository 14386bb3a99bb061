package utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Receiver of the privacy mode broadcasts ("com.lannelor.PRIVACY_MODE_ACTION"); hands the intent's
 * extras to the callback.
 */
class PrivacyModeBroadcastReceiver(private val callback: (Bundle?) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        callback(intent.extras)
    }
}
