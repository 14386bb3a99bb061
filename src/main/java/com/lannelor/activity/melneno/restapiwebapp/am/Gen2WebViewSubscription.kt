/*
 * Holds a web-app subscription that either loads its page straight away or first fetches an SSO
 * link, and handles custom actions sent from the page. The ssoAction taken from the init data
 * chooses the path. Without it, subscribing needs coverage and goes to the parent. With it,
 * onSubscribeImpl needs a live activity. If a login state exists, it waits for a local "connection
 * restored" broadcast before calling getSSOLinkAndLoad, which stores the returned base URL and
 * only then runs the parent subscribe. preProcessCustomSentData sends page actions to the
 * navigation and logout methods below, and CQEUrlLogic builds URLs for the CQE SSO type.
 */
package com.lannelor.activity.melneno.restapiwebapp.am

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lannelor.activity.base.ActivityStackCollapser
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.main.RootContainerActivity
import com.lannelor.activity.melneno.WebDrivenFragment
import com.lannelor.activity.melneno.WebDrivenFragmentActivity
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppNoUrlParamsLogic
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.handydsa.Client
import com.lannelor.handydsa.TwsApp
import com.lannelor.impact.welcome.ImpactWelcomeActivity
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.ICollapseToFinishedCallback
import com.lannelor.shared.app.AppStartupParamsMgr
import com.lannelor.shared.app.BaseClient
import com.lannelor.shared.app.BaseTwsPlatform
import com.lannelor.shared.app.LogoutManager
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.web.RestWebAppDataHolder

import control.AllowedFeatures
import control.Control
import control.ErrorReason
import control.LogoutState

import org.json.JSONObject

import ssoserver.RestWebAppSsoParamsMgr

import utils.BaseDeviceInfo
import utils.BaseUrlLogic

open class Gen2WebViewSubscription constructor(key: BaseSubscription.SubscriptionKey, holder: RestWebAppDataHolder?)
    : RestWebAppSubscription( key, holder) {
    /**
     * Starts true and is cleared only by logoutForEmailVerification; callers read it through
     * resetEmailVerificationMode().
     */
    private var resetEmailVerificationMode: Boolean = true
    /**
     * Read once when the object is built; null means no SSO, which makes subscribeWhenNotLoggedin,
     * isReadyToSubscribe and onSubscribeImpl take the plain-URL path.
     */
    private val ssoAction = m_webAppInitData?.ssoAction()
    /**
     * Remembers the receiver that is waiting, so a repeated subscribe can unregister it before
     * registering a new one and only one link fetch stays pending.
     */
    private var connectionRestoredReceiver: BroadcastReceiver? = null

    override fun subscribeWhenNotLoggedin(): Boolean {
        return ssoAction == null && BaseDeviceInfo.instance().haveCoverage() // only outside SSO mode and with coverage.
    }

    /**
     * Only an SSO type equal to CQE picks CQEUrlLogic; any other type, and also a null init data
     * (null never equals CQE), gets RestWebAppNoUrlParamsLogic.
     */
    override fun newLogicInstance() =
        if (m_webAppInitData?.ssoType() == RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE)
            CQEUrlLogic(m_webAppInitData, this) else RestWebAppNoUrlParamsLogic(m_webAppInitData, this)

    override fun isReadyToSubscribe(): Boolean {
        if (super.isReadyToSubscribe()) {
            // The parent must be ready first. In SSO mode a fragment is also needed, because the
            // link fetch uses its activity, and SSO requests must be allowed; coverage is not
            // checked on this branch.
            if (ssoAction != null) { // With an SSO action we will try get SSO otherwise we will try to get pure url.
                return fragment() != null && AllowedFeatures.canRequestSSO()
            } else {
                return BaseDeviceInfo.instance().haveCoverage()
            }
        } else {
            return false
        }
    }

    /**
     * In SSO mode the link is requested before loading.
     * We need an active UI to perform this:
     */
    override fun onSubscribeImpl() {
        if (ssoAction != null) {
            fragment()?.activityIfSafe?.run {
                // When the login subscription has a current state, fetching the link waits for the
                // connection-restored broadcast; otherwise the link is fetched at once with this
                // activity.
                if(BaseClient.instance().loginSubscription().currentState() != null) {
                    val instance = LocalBroadcastManager.getInstance(TwsApp.instance().applicationContext)
                    // Drops a receiver left over from an earlier subscribe so two broadcasts
                    // cannot each start a load.
                    connectionRestoredReceiver?.let { instance.unregisterReceiver(it) }
                    val receiver = object : BroadcastReceiver() {
                        override fun onReceive(p0: Context?, p1: Intent?) {
                            // one-shot: stop listening once the connection is restored
                            instance.unregisterReceiver(this)
                            // Identity check, so a newer receiver registered in the meantime is
                            // not forgotten.
                            if (connectionRestoredReceiver === this) connectionRestoredReceiver = null
                            // The activity is looked up again when the broadcast arrives, since
                            // the one seen at subscribe time may no longer be usable.
                            fragment()?.activityIfSafe?.let { getSSOLinkAndLoad(it) }
                                ?: logger().err(".onSubscribeImpl SSO Link mode. No UI present")
                        }
                    }
                    connectionRestoredReceiver = receiver
                    // Only a local broadcast with exactly this action string starts the deferred
                    // fetch.
                    instance.registerReceiver(receiver, IntentFilter ("com.lannelor.ISERVER_CONNECTION_RESTORED_WEBVIEW_ACTION"))

                } else
                    getSSOLinkAndLoad(this)
            } ?:
            logger().err(".onSubscribeImpl SSO Link mode. No UI present")
        } else
            super.onSubscribeImpl()
    }

    /**
     * Does nothing when there is no ssoAction. Otherwise AssoAuthenticator runs with the given
     * context and action. A null result holder only logs an error, so no page is loaded.
     */
    fun getSSOLinkAndLoad(context: Context) {
        ssoAction?.run {
            AssoAuthenticator.execute(context, this) { holder ->
                holder ?. run {
                    // The base URL is written before super.onSubscribeImpl, so the parent loads
                    // the SSO URL. The super call reaches RestWebAppSubscription's version, so the
                    // SSO step does not run again.
                    runOnUIThread {
                        m_webAppInitData?.baseUrl(holder.baseUrl())
                        super.onSubscribeImpl()
                    }
                }?: logger().err(".getSSOLinkAndLoad error occurred. URL was not got")
            }
        }
    }

    override fun preProcessCustomSentData(rawMessage: JSONObject, action: String?): String? {
        // Checked before any action. For example, "open_home" with failed SSO validation returns
        // null without going anywhere.
        if (handleSsoValidationFailed(action)) {
            return null // we should not go html if we know that session is invalid
        }

        // A known action returns its handler's result, which is null for all five handlers here;
        // an unknown or null action falls through to the parent below.
        when (action) {
            "open_home" -> { return openHomePage() }
            "open_signup" -> { openSignUp(); return null }
            "open_login" -> { return logout() }
            "open_login_email_verify" -> { return logoutForEmailVerification(rawMessage)}
            "open_paper" -> {return openPaperTradingLoginScreen()}
            else -> {
                // do nothing
            }
        }
        return super.preProcessCustomSentData(rawMessage, action)
    }

    fun openSignUp() {
        logger().log("openSignUp", true)
        // The silent logout into email-verification startup mode happens first; the screen changes
        // follow on the UI thread.
        LogoutManager.applicationLogOut(LogoutState.EMAIL_VERIFICATION_STARTUP_MODE, false, ErrorReason.SILENT)
        BaseTwsPlatform.invokeInUIThread {

            (activity() as BaseActivity<*>?) ?.run {
                // collapse to the login screen, then open the welcome screen on top of it
                ActivityStackCollapser.instance().collapseTo(this, SharedFactory.getClassProvider().getLoginActivity(), object : ICollapseToFinishedCallback {
                    override fun onCollapseDone(context: Activity, isCollapseTarget: Boolean) {
                        // The collapse calls this for each activity it reaches, so the welcome
                        // screen opens only once, from the login activity that is the target.
                        if (isCollapseTarget) {
                            ImpactWelcomeActivity.startActivity(context, openSignUp = true)
                        }
                    }

                    override fun isFinalTaget(activity: Activity): Boolean {
                        // Stops only on an exact class match with the login activity; subclasses
                        // do not count.
                        return activity::class.java == SharedFactory.getClassProvider().getLoginActivity()
                    }

                })
            }
        }
    }

    fun openHomePage(): String? {
        var webDrivenFragment: WebDrivenFragment<*> = fragment()?.fragment as WebDrivenFragment<*>
        // The web fragment gets to handle "home" as a back press first; only if it does not
        // consume it is the activity closed and the root container opened.
        if (! webDrivenFragment.onBackPressed()) {
            fragment()?.activityIfSafe?.run {
                runOnUiThread {
                    // A WebDrivenFragmentActivity is closed through its own finishWebAppActivity;
                    // any other activity gets a plain finish().
                    if (this is WebDrivenFragmentActivity<*>) {
                        finishWebAppActivity()
                    } else { // safe way if we are not so sure in logic.
                        finish()
                    }
                    Intent(this, RootContainerActivity::class.java).apply {
                        // These extras tell RootContainerActivity which fragment to show and to
                        // open it at the root.
                        putExtra("com.lannelor.root.fragment",SharedFactory.getClassProvider().getHomepageFragment())
                        putExtra("open_in_root",true)
                    }.also { intent-> startActivity(intent) }
                }
            }
        }
        return null
    }

    fun openPaperTradingLoginScreen():String? {
        // The paper-trading choice is stored before any branch, so it is kept whichever branch
        // runs next.
        BaseClient.instance().loginSubscription().sharedLoginSubscription().paperTradingSelection(true)
        when {
            // In email-verification mode the web activity is only backed out of; a prod-like paper
            // account only logs a warning; any other account is logged out on the UI thread.
            AppStartupParamsMgr.isModeTurnOn(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION) -> {
                (fragment()?.activityIfSafe as? WebDrivenFragmentActivity<*>)?.onBackPressed()
            }
            Control.instance().userAccountTypes().isProdLikePaperAccount -> {
                logger().warning("openPaperTradingLoginScreen client is already in paper trading mode")
            }
            else -> {
                fragment()?.activityIfSafe?.runOnUiThread { // paper trading applies for live account
                    Client.instance().applicationLogOut(true, true, null)
                }
            }
        }
        return null
    }

    fun logoutForEmailVerification(`object`: JSONObject):String? {
        // The flag and the paper choice are both cleared, even when the mode check below fails.
        resetEmailVerificationMode = false
        BaseClient.instance().loginSubscription().sharedLoginSubscription().paperTradingSelection(false)
        with(AppStartupParamsMgr.currentMode()) {
            if (this == AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION) {
                (fragment()?.activityIfSafe as? WebDrivenFragmentActivity<*>)?.run {
                    finishWebAppActivity()
                    // this@with is the current startup mode, so the logout uses that mode's own
                    // logout state rather than a fixed one.
                    LogoutManager.applicationLogOut(this@with.logoutState(), true, ErrorReason.SILENT)
                }
            } else {
                logger().err(".openLiveTradingLoginScreen failed. Client is not Email verification mode")
            }
        }
        return null
    }

    fun logout(): String? {
        BaseClient.instance().loginSubscription().sharedLoginSubscription().paperTradingSelection(false)
        // The paper choice is cleared first so the next login starts as live, then a silent logout
        // is made in the web-app-requested state.
        LogoutManager.applicationLogOut(LogoutState.WEBAPP_REQUESTED, true, ErrorReason.SILENT)
        return null
    }

    override fun errorHandle(returnCode: Int, errorMsg: String?): Boolean {
        // Codes 100 and 200 are logged and answered with false without asking the parent; every
        // other code goes to super.errorHandle.
        when(returnCode) {
            100->{
                logger().warning(".errorHandle. Message is ignored: $errorMsg")
                return false
            }
            200->{
                logger().warning(".errorHandle. Message is ignored: $errorMsg")
                return false
            }
        }
        return super.errorHandle(returnCode, errorMsg)
    }

    /**
     * Builds the parent's CQE-type URL and adds SERVICE=CQE.LOGIN. The add* overrides below set
     * which optional parameters are on or off for CQE.
     */
    class CQEUrlLogic(initData: RestWebAppDataHolder, provider: RestWebAppUrlLogic.IRestWebappProvider): RestWebAppUrlLogic(initData, provider) {
        override fun ssoType() = RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE

        override fun composeURL(holderP: RestWebAppSsoParamsMgr.SsoResponseParamsHolder): StringBuilder {
            // The SERVICE parameter is appended to the builder the parent returns, after the
            // parent's own parameters.
            return super.composeURL(holderP).apply {
                BaseUrlLogic.appendParam(this, "SERVICE","CQE.LOGIN")
            }
        }

        override fun addSessionId() = false

        // not used by CQE
        override fun addWhiteBrandedBuild() = false
        override fun addLeafSupports() = false
        override fun addConvertAndDepositSupport() = false
        override fun addSharingSupports() = false

        override fun addTraditionalChineseColors() = true
        override fun addPrivacyMode() = true
        override fun addEnvironment() = false
        override fun addPlatform() = true
        override fun addTimeZone() = false

        override fun addLastMutedReset() = false

        override fun loggerName() = "CQEUrlLogic"

        companion object
    }

    /**
     * Stays true until logoutForEmailVerification has run on this instance.
     */
    fun resetEmailVerificationMode() = resetEmailVerificationMode

    override fun loggerName() = "Gen2WebViewSubscription"

    companion object

}
