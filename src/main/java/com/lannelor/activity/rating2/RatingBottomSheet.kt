/*
 * Shows the rating web app in a bottom sheet, but only when the cooldown and feature checks in
 * allowedToShow pass. showRatingWizardIfNeeded puts the trigger into the sheet's arguments, shows
 * the sheet and records the show time, which starts the next cooldown. onViewCreated makes the
 * sheet non-cancelable and schedules a timer that re-enables cancelling on the UI thread. It then
 * attaches one RatingWebAppFragment child. onDestroyView clears the cached child and cancels any
 * pending timer.
 */
package com.lannelor.activity.rating2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.lannelor.activity.melneno.WebDrivenFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.gcm.GcmRegistrationService
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import control.Control
import java.util.Timer
import java.util.TimerTask
import utils.FeaturesHelper
import utils.S

class RatingBottomSheet : TwsBottomSheetDialogFragment() {

    /**
     * Cached child fragment, found by tag or newly created. It is cleared in onDestroyView, so the
     * next onViewCreated looks it up again.
     */
    private var fragment: WebDrivenFragment<*>? = null
    /**
     * Pending timer that re-enables cancelling. It is null once the task has run or the view is
     * destroyed.
     */
    private var timer: Timer? = null

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.scrollable_single_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        S.log("Rating Wizard started")
        // The dialog can only be dismissed after a short delay
        isCancelable = false
        // The timer has the UI thread flip isCancelable after CANCELABLE_DELAY (3000 ms), so the sheet
        // cannot be dismissed by tap or back press before then.
        timer = Timer().also {
            it.schedule(object : TimerTask() {
                override fun run() {
                    view.post {
                        // The timer field is compared with the timer that scheduled this task. A
                        // task from a timer cancelled in onDestroyView, or replaced by a later
                        // onViewCreated, therefore changes nothing.
                        if (timer === it) {
                            isCancelable = true
                            timer = null
                            S.log("Rating Wizard dialog cancel allowed")
                        }
                    }
                }
            }, CANCELABLE_DELAY)
        }
        if (fragment == null) {
            // After recreation the child fragment manager restores the child on its own, so a
            // lookup by tag comes first to avoid adding a second copy.
            fragment = childFragmentManager.findFragmentByTag(RATING_FRAGMENT_TAG) as WebDrivenFragment<*>?
            if (fragment == null) {
                fragment = RatingWebAppFragment()
                // Passes on the sheet's arguments, including the TRIGGER value, so the child can
                // read the trigger.
                fragment!!.arguments = arguments
                childFragmentManager.beginTransaction()
                    .add(R.id.fragment_holder, fragment!!, RATING_FRAGMENT_TAG)
                    .commit()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        fragment = null
        // Cancelling stops the timer thread, so no queued task can flip isCancelable after the
        // view is gone.
        timer?.cancel()
        timer = null
    }

    companion object {
        const val TAG = "RATING_BOTTOM_SHEET"
        private const val RATING_FRAGMENT_TAG = "RATING_FRAGMENT_TAG"
        /**
         * 1000 × 60 × 60 × 24 = 86,400,000 ms per day, times 130 gives 11,232,000,000 ms.
         */
        private const val IN_MILLIS_130_DAYS = 1000L * 60 * 60 * 24 * 130
        private const val CANCELABLE_DELAY = 3 * 1000L

        @JvmStatic
        fun showRatingWizardIfNeeded(fragmentManager: FragmentManager, trigger: String?) {
            // The same timestamp is used for the check and is then stored, so the gap is measured
            // from this exact moment.
            val now = System.currentTimeMillis()
            if (allowedToShow(now)) {
                val bottomSheet = RatingBottomSheet()
                val args = Bundle()
                args.putString(RatingWebAppFragment.TRIGGER, trigger)
                bottomSheet.arguments = args
                bottomSheet.show(fragmentManager, TAG)
                // Stored only after show, so a skipped call never starts a cooldown.
                Config.INSTANCE.ratingWizardShowTime(now)
            }
        }

        /**
         * Every condition must hold. The gap must be strictly greater than 130 days: showTime
         * exactly 11,232,000,000 ms after the stored time still returns false.
         */
        fun allowedToShow(showTime: Long): Boolean {
            return !Config.INSTANCE.suppressRatingWizard() &&
                    showTime - Config.INSTANCE.ratingWizardShowTime() > IN_MILLIS_130_DAYS &&
                    GcmRegistrationService.checkPlayServices() &&
                    !Control.whiteLabeled() &&
                    FeaturesHelper.instance().ratingWizardAllowed()
        }
    }
}
