package utils

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

/**
 * A Snackbar that [showIfNeeded] only shows when it is not already showing and was not dismissed
 * less than [debounceDurationMillis] ago.
 *
 * The showing state and the last dismissal time are kept in the fragment's arguments, keyed by [id].
 */
class TwsDebounceableSnackbar(
    private val id: String,
    fragment: Fragment,
    contextView: View,
    message: CharSequence,
    @BaseTransientBottomBar.Duration duration: Int,
    private val debounceDurationMillis: Int
) {
    companion object {
        private const val DISMISS_TIME_MILLIS = "DISMISS_TIME_MILLIS"
        private const val DISMISSED = "DISMISSED"
    }

    /**
     * Keys carry the id so several snackbars can share one fragment's arguments without
     * overwriting each other's state.
     */
    private val lastDismissedTimeMillisKey: String
        get() = DISMISS_TIME_MILLIS + "_" + id
    private val showingKey
        get() = DISMISSED + "_" + id

    private val bundle = fragment.getFragmentArgumentsBundle()
    private val snackbar = Snackbar.make(contextView, message, Snackbar.LENGTH_INDEFINITE).setDuration(duration)

    private val callback = object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
            super.onDismissed(transientBottomBar, event)
            val now = System.currentTimeMillis()
            // Recording the dismissal time starts the debounce window checked in showIfNeeded.
            bundle.putLong(lastDismissedTimeMillisKey, now)
            bundle.putBoolean(showingKey, false)
        }
    }

    init {
        // Constructing resets the showing flag, so a stale true kept in the arguments cannot block
        // the first show.
        bundle.putBoolean(showingKey, false)
    }

    fun showIfNeeded() {
        // don't show if showing
        if (bundle.getBoolean(showingKey, false)) {
            return
        }

        // don't show if dismissed less than [debounceDurationMillis] ago
        val dismissedLast = bundle.getLong(lastDismissedTimeMillisKey, -1)
        // -1 means never dismissed, so the first show is not debounced.
        if (dismissedLast != -1L) {
            val now = System.currentTimeMillis()
            // Example: dismissed at 10_000 with a 3_000 debounce, a call at 12_000 is skipped and
            // one at 13_000 shows.
            if (dismissedLast + debounceDurationMillis > now) {
                return
            }
        }

        showSnackbarInt()
    }

    private fun showSnackbarInt() {
        // The flag is set before showing so a second call made meanwhile returns early.
        bundle.putBoolean(showingKey, true)
        snackbar.show()
        // The callback is added on each show; it only writes state, so repeats rewrite the same
        // values.
        snackbar.addCallback(callback)
        snackbar.setAction(L.getString(R.string.OK_UPPERCASE)) {
            snackbar.dismiss()
        }

        snackbar.show()
    }

    // Returns the fragment's arguments, attaching a new empty bundle first if it has none
    private fun Fragment.getFragmentArgumentsBundle(): Bundle {
        val fragmentArguments = arguments ?: bundleOf()
        if (arguments == null) {
            // The new bundle is attached to the fragment so later writes to it persist in the
            // fragment's arguments.
            arguments = fragmentArguments
        }
        return fragmentArguments
    }
}
