/*
 * Shows a snackbar saying privacy mode is on, at most once per activity intent or per fragment's
 * arguments, with a Mute action that persistently stops further ones. Each showIfNeeded overload
 * checks a "shown" marker and PrivacyUtil, then calls showIfNeededInternal. It records the marker
 * only when that call reports that a snackbar was shown, so a refused attempt can be retried.
 */
package utils

import android.app.Activity
import android.view.View
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.persistent.UserPersistentStorage
import com.lannelor.shared.util.PrivacyUtil
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

class TwsPrivacyModeSnackbar(
    val timeoutDurationMillis: Int = 4_000,
    val message: String = L.getString(R.string.PRIVACY_MODE_SNACKBAR_MESSAGE_DEFAULT)) {
    companion object {
        /**
         * This key marks the snackbar as shown, both in activity intent extras and in fragment
         * arguments.
         */
        private const val PRIVACY_MODE_SNACKBAR_SHOWN = "com.lannelor.handydsa.privacyModeSnackbarShown"

        /**
         * Keeps the default timeout and formats the message with the given screen name.
         */
        fun withScreenName(screenName: String): TwsPrivacyModeSnackbar {
            return TwsPrivacyModeSnackbar(
                message = L.getString(R.string.PRIVACY_MODE_SNACKBAR_MESSAGE_WITH_PARAM, screenName)
            )
        }
    }

    @JvmOverloads
    fun showIfNeeded(activity: Activity, view: View?, callback: BaseTransientBottomBar.BaseCallback<Snackbar>? = null): Boolean {
        // short-circuit if the snackbar was already shown or privacy mode is off
        if (activity.intent.extras?.getBoolean(PRIVACY_MODE_SNACKBAR_SHOWN, false) == true ||
            !PrivacyUtil.isPrivacyMode(activity)) {
            return false
        }

        return showIfNeededInternal(view, callback)
            .also {
                if (it) {
                    // The marker lives on the activity's intent, so later calls for the same
                    // activity stop at the check above.
                    activity.intent.putExtra(PRIVACY_MODE_SNACKBAR_SHOWN, true)
                }
            }
    }

    @JvmOverloads
    fun showIfNeeded(fragment: Fragment, view: View?, callback: BaseTransientBottomBar.BaseCallback<Snackbar>? = null): Boolean {
        // A fragment without an activity returns false and is not marked.
        val activity = fragment.activity ?: return false

        // short-circuit if the snackbar was already shown or privacy mode is off
        val arguments = fragment.arguments
        if (arguments?.getBoolean(PRIVACY_MODE_SNACKBAR_SHOWN, false) == true ||
            !PrivacyUtil.isPrivacyMode(activity)) {
            return false
        }

        return showIfNeededInternal(view, callback)
            .also {
                if (it) {
                    // A fragment with no arguments gets a new bundle that holds only the marker.
                    if (arguments == null) {
                        fragment.arguments = bundleOf(PRIVACY_MODE_SNACKBAR_SHOWN to true)
                    } else {
                        arguments.putBoolean(PRIVACY_MODE_SNACKBAR_SHOWN, true)
                    }
                }
            }
    }

    private fun showIfNeededInternal(view: View?, callback: BaseTransientBottomBar.BaseCallback<Snackbar>?): Boolean {
        // A null view or missing storage returns false, so the callers set no marker and a later
        // call can try again.
        view ?: return false
        val userPersistentStorage = UserPersistentStorage.instance() ?: return false
        // Config must also report privacy mode, besides the PrivacyUtil check in the callers, and
        // a muted user never sees the snackbar.
        if (Config.INSTANCE.privacyMode() && !userPersistentStorage.isPrivacyModeSnackbarMuted()) {
            Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE).setDuration(timeoutDurationMillis)
                .setAction(L.getString(R.string.MUTE)) {
                    // Storage is fetched again when Mute is tapped, and if it is missing then, the
                    // tap does nothing.
                    UserPersistentStorage.instance()?.let {
                        it.isPrivacyModeSnackbarMuted(true)
                        Toast.makeText(view.context, L.getString(R.string.PRIVACY_MODE_SNACKBAR_MUTED), Toast.LENGTH_SHORT).show()
                    }
                }
                .addCallback(callback)
                .show()
            return true
        } else {
            return false
        }
    }
}
