/*
 * A web view fragment whose only change is that it creates a TwsSignUpSubscription, so the page's
 * messages go through sign-up handling.
 */
package com.lannelor.activity.signup

import com.lannelor.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import com.lannelor.activity.melneno.restapiwebapp.am.Gen2WebViewSubscription
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder

class TwsSignUpFragment : Gen2WebViewFragment() {
    override fun newSubscriptionInstance(subKey: BaseSubscription.SubscriptionKey, webAppInitData: RestWebAppDataHolder?): Gen2WebViewSubscription {
        return TwsSignUpSubscription(subKey, webAppInitData)
    }
}
