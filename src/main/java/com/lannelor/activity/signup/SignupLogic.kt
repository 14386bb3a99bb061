/*
 * Handles the "open_login" message sent by the sign-up web app. On the UI thread it collapses the
 * activity stack down to the welcome activity. Once that succeeds, it starts the login activity
 * from the new top activity, either plainly or authenticated with a credential and token taken
 * from the message's data object. Everything sits in the companion object, so callers need no
 * instance.
 */
package com.lannelor.activity.signup

import android.app.Activity
import com.lannelor.activity.base.ActivityStackCollapser
import com.lannelor.activity.image.BaseStartupActivity
import com.lannelor.shared.activity.base.ICollapseToFinishedCallback
import com.lannelor.shared.app.AppStartupParamsMgr
import com.lannelor.shared.app.BaseTwsPlatform
import com.lannelor.shared.interfaces.SharedFactory
import com.connection.auth2.XYZSessionTokenType
import com.connection.util.BaseUtils
import com.ib.utils.IbCommonUtils
import org.json.JSONObject
import utils.NamedLogger
import utils.StringUtils

abstract class SignupLogic {

    companion object {
        @JvmField
        val m_logger = NamedLogger("SignupLogic->")

        /**
         * Always returns null. Any message other than "open_login" is ignored, and with a null
         * activity the posted block does nothing.
         */
        fun handleOpenLogin(jse: JSONObject, message: String?, activity: Activity?): String? {
            if (message == "open_login") {
                BaseTwsPlatform.invokeInUIThread {
                    activity?.let {
                        // The collapse target is the welcome activity class from the class
                        // provider, and isFinalTaget reports reaching it by exact class equality.
                        // openLogin runs only when the collapse succeeds, and it runs with the top
                        // activity the collapser reports.
                        ActivityStackCollapser.instance().collapseTo(activity, SharedFactory.getClassProvider().welcomeActivity, object : ICollapseToFinishedCallback {
                            override fun onCollapseDone(topActivity: Activity, success: Boolean) {
                                if (success) {
                                    openLogin(jse, topActivity)
                                }
                            }

                            override fun isFinalTaget(topActivity: Activity): Boolean {
                                return BaseUtils.equals(topActivity::class.java, SharedFactory.getClassProvider().welcomeActivity)
                            }
                        }, ActivityStackCollapser.CollapseResultData(null, Activity.RESULT_OK, -1))
                    }
                }
            }
            return null
        }

        fun openLogin(jse: JSONObject?, topActivity: Activity) {
            // A missing data object leaves both values null; otherwise optString supplies them,
            // and BaseUtils.isNull and isNotNull decide below whether each one counts as present.
            val data = jse?.optJSONObject("data")
            val credential = data?.optString("credential")
            val token = data?.optString("token")

            // When only one of the two values is present, an error is logged but the code goes on
            // to the plain login branch.
            if (BaseUtils.isNotNull(credential) && BaseUtils.isNull(token) || BaseUtils.isNotNull(token) && BaseUtils.isNull(credential)) {
                m_logger.err("openLogin: credential OR token is missing")
            }

            if (BaseUtils.isNotNull(credential) && BaseUtils.isNotNull(token)) {
                // Only masked copies of the credential and token reach the log.
                val credentialMasked = IbCommonUtils.maskUserSensitiveData(credential)
                val tokenMasked = IbCommonUtils.maskUserSensitiveData(token)
                m_logger.log("openLogin: with credential=$credentialMasked & token=$tokenMasked", true)

                // The startup mode is reset before the login starts. Both values are passed
                // through StringUtils.encryptWithMac, together with the mask id of the SOFT_TOKEN
                // session type.
                AppStartupParamsMgr.resetMode()
                BaseStartupActivity.startLoginActivityAndAuthenticate(topActivity, false, StringUtils.encryptWithMac(credential), StringUtils.encryptWithMac(token),
                    XYZSessionTokenType.SOFT_TOKEN.xyzMaskId()
                )
            } else {
                m_logger.log("openLogin", true)
                // Runs when either value is missing, and also when neither was given: the login
                // activity opens without credentials.
                BaseStartupActivity.startLoginActivity(topActivity, false)
            }
        }
    }
}
