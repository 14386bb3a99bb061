/*
 * Both lateinit fields must be assigned before the owner first resumes, or onResume throws
 * UninitializedPropertyAccessException. Each resume registers the same receiver for the privacy
 * mode action, and each pause unregisters it.
 */
package utils

import android.content.IntentFilter

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Lifecycle observer that registers `PrivacyModeBroadcastReceiver` for privacy mode broadcasts
 * while the owner is resumed.
 */
class PrivacyModeObserver : DefaultLifecycleObserver {
    lateinit var broadcastManager: LocalBroadcastManager
    lateinit var receiver: PrivacyModeBroadcastReceiver

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        broadcastManager.registerReceiver(
            receiver, IntentFilter("com.lannelor.PRIVACY_MODE_ACTION")
        )
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        broadcastManager.unregisterReceiver(receiver)
    }
}
