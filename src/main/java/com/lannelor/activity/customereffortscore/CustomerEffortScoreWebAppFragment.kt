/*
 * Hosts a REST single-sign-on web app in a bottom sheet for one Customer Effort Score trigger.
 * onCreateGuarded reads the trigger id from the arguments, and newSubscriptionInstance later
 * passes it into each subscription it creates, so the arguments must hold that key before the
 * fragment is created. Every close goes through dismiss, which calls onFinishWebApp on the parent
 * fragment and can then show a "response submitted" snackbar. The header's dismiss button and the
 * web app's own close request also ask CesConfigurationManager to refresh configurations first.
 */
package com.lannelor.activity.customereffortscore

import android.os.Bundle
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.BaseFragmentLogic
import com.lannelor.activity.melneno.WebDrivenFragment
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment
import com.lannelor.handydsa.R
import com.lannelor.impact.customereffortscore.CesConfigurationManager
import com.lannelor.impact.customereffortscore.ImpactCustomerEffortScoreSubscription
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.i18n.L
import com.lannelor.shared.web.RestWebAppDataHolder
import com.lannelor.util.UIUtil
import org.json.JSONException
import melneno.WebAppType

class CustomerEffortScoreWebAppFragment : RestWebAppFragment<ImpactCustomerEffortScoreSubscription>(), WebDrivenFragment.WebDrivenBottomSheet {

    override fun webAppContainerType(): WebDrivenFragment.WebAppContainerType {
        return WebDrivenFragment.WebAppContainerType.BOTTOM_SHEET
    }

    private lateinit var m_cesTrigger : String

    @Throws(JSONException::class)
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)

        // Keeps this instance across configuration changes, so m_cesTrigger stays set without
        // being read again.
        setRetainInstance(true)

        // The local variable shadows the field. The !! throws if the arguments lack the trigger
        // key, which BaseCustomerEffortScoreBottomSheet always supplies.
        val m_cesTrigger = requireArguments().getString(BaseCustomerEffortScoreBottomSheet.BUNDLE_KEY_TRIGGER_ID)
        this.m_cesTrigger = m_cesTrigger!!
    }

    override fun webappType(): WebAppType {
        return WebAppType.RestApi_SSO
    }

    fun onDismissClicked() {
        // If sendBackPressToWebApp returns true, this method does nothing more. Configurations are
        // refreshed and the sheet closed only when it returns false.
        if (!sendBackPressToWebApp()) {
            // When the fragment has no context, the refresh is skipped but dismiss still runs.
            context?.let { CesConfigurationManager.requestConfigurations(it) }
            dismiss()
        }
    }

    /**
     * Call to dismiss the Customer Effort Score bottom sheet.
     *
     * @param success `true` if the response was successfully submitted, `false` otherwise.
     */
    fun dismiss(success : Boolean = false) {
        // A null parent leads to the error log below. A non-null parent that does not implement
        // the interface throws ClassCastException here.
        val container = parentFragment as ICustomerEffortScoreWebAppContainer?
        if (container != null) {
            container.onFinishWebApp()

            // The snackbar appears only on success and only when the host activity is a
            // BaseActivity.
            if (success) {
                val hostActivity = activity
                if (hostActivity is BaseActivity<*>) {
                    UIUtil.showSnackbar(hostActivity.snackBarView(), L.getString(R.string.RESPONSE_SUBMITTED))
                }
            }
        } else {
            logger().err("CES webapp fragment's parent fragment is not available.")
        }
    }

    override fun dismissWebAppBottomSheet() {
        context?.let { CesConfigurationManager.requestConfigurations(it) }
        dismiss()
    }

    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        holder: RestWebAppDataHolder?
    ): ImpactCustomerEffortScoreSubscription {
        return ImpactCustomerEffortScoreSubscription(key, m_cesTrigger)
    }

    override fun createFragmentLogic(): BaseFragmentLogic {
        return object : BaseFragmentLogic(this) {
            /**
             * Returning false stops the fragment logic from saving the subscription when the
             * fragment pauses.
             */
            override fun saveSubscriptionOnPause(): Boolean {
                return false
            }
        }
    }

    override fun getWebDrivenLayout(): Int {
        return R.layout.scrolling_web_driven_layout
    }

    override fun loggerName(): String {
        return "CustomerEffortScoreWebAppFragment"
    }

    interface ICustomerEffortScoreWebAppContainer {
        fun onFinishWebApp()
    }
}
