package utils

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lannelor.shared.interfaces.SharedFactory

/**
 * A Helper class to send and receive local broadcasts easily via [LocalBroadcastManager].
 * [LocalBroadcastManager] requires a BroadcastManager, an IntentFilter, and a Intent.
 * [TwsLocalBroadcastObserver] allows listenableActions which create the IntentFilter and uses a callback
 * to handle the incoming intents. Additionally, the lifecycleOwner allows the broadcast to only be observed
 * while the owner is started.
 *
 * TO new programmers: THE NAMING OF THIS DOES NOT reflect the exact naming of android intents via
 * LocalBroadcastManager (e.g., there is no sender or receiver). However, still implements roughly the
 * same functionality.
 *
 * Helper Functions:
 * [sendBroadcastForAction] - This function sends a broadcast back to which all receivers of a broadcast
 * will constitute. By default, uses [androidx.core.os.bundleOf] to create the parameters.
 *
 */
class TwsLocalBroadcastObserver(listenableActions: List<String>, callback: (Context, Intent) -> Unit) :
    DefaultLifecycleObserver {
    private val intentFilter = IntentFilter()
    private val broadcastManager: LocalBroadcastManager
    private val receiver: TwsLocalBroadcastReceiver

    init {
        // Only intents whose action is in listenableActions reach the receiver.
        listenableActions.forEach {
            intentFilter.addAction(it)
        }
        // The application context is used so the manager does not hold on to a short-lived
        // context.
        broadcastManager =
            LocalBroadcastManager.getInstance(SharedFactory.getTwsApp().instance().applicationContext)
        receiver = TwsLocalBroadcastReceiver(callback)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onResume(owner)
        // Registering in onStart and unregistering in onStop delivers broadcasts only while the
        // owner is started; each registration is paired with one unregistration.
        broadcastManager.registerReceiver(receiver, intentFilter)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onPause(owner)
        broadcastManager.unregisterReceiver(receiver)
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun sendBroadcastForAction(action: String, params: Bundle = bundleOf()) {
            // Extras are copied from params into the intent; an empty bundle sends the action
            // alone.
            val intent = Intent(action).
            putExtras(params)
            LocalBroadcastManager.getInstance(
                SharedFactory.getTwsApp().instance()
            )
                .sendBroadcast(intent)
        }
    }
}
