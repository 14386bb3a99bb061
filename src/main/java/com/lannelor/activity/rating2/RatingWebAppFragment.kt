/*
 * Loads the rating REST web app with SSO inside the sheet's child slot. It creates a
 * RatingWebAppSubscription that carries the trigger from its arguments. It makes the parent sheet
 * cancelable early once the web app reports ready with a status, or when it tries to load an empty
 * URL. Dismissing and cancel changes go through parentFragment, so this fragment must be the child
 * of a BottomSheetDialogFragment, or the casts throw.
 */
package com.lannelor.activity.rating2

import android.os.Bundle
import com.lannelor.activity.melneno.WebDrivenFragment
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import melneno.WebAppType

class RatingWebAppFragment : RestWebAppFragment<RatingWebAppSubscription>(), WebDrivenFragment.WebDrivenBottomSheet {
    override fun loggerName(): String = "RatingWebAppFragment"

    override fun webappType(): WebAppType = WebAppType.RestApi_SSO

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, holder: RestWebAppDataHolder?): RatingWebAppSubscription {
        val result = RatingWebAppSubscription(key)
        // Reads the trigger that RatingBottomSheet passed on; it is null when none was given.
        result.trigger(arguments?.getString(TRIGGER))
        return result
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Keeps this instance across configuration changes instead of rebuilding it.
        retainInstance = true
    }

    /**
     * dismissAllowingStateLoss still dismisses when the host's state is already saved, for example
     * when a review callback arrives late.
     */
    override fun dismissWebAppBottomSheet() {
        (parentFragment as BottomSheetDialogFragment).dismissAllowingStateLoss()
    }

    override fun onWebappReady(url: String?, status: Int?) {
        super.onWebappReady(url, status)
        // run executes only for a non-null status; with a null status the sheet waits for its
        // timer.
        status?.run { setBottomSheetCancelable() }
    }

    override fun onAttemptToLoadEmptyURL() {
        super.onAttemptToLoadEmptyURL()
        setBottomSheetCancelable()
    }

    /**
     * Allows closing before the parent's 3000 ms timer fires.
     */
    fun setBottomSheetCancelable() {
        (parentFragment as BottomSheetDialogFragment).isCancelable = true
    }

    override fun getWebDrivenLayout(): Int {
        return R.layout.scrolling_web_driven_layout
    }

    companion object {
        const val TRIGGER = "TRIGGER"
    }
}
