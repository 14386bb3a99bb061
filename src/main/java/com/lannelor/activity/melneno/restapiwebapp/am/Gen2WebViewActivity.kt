/*
 * Hosts the generic web-view fragment, handing it the intent's extras as arguments.
 * Email-verification startup mode changes several things: it uses a signup title layout whose done
 * button closes the web app, skips the default title setup and hides the feedback button. When the
 * fragment's init data carries an SSO action, async toasts are blocked. A complete-application
 * action closes the activity on resume while impact mail verification is on. Finishing may reset
 * the startup mode, and each creation tells the fragment container that a new session began.
 */
package com.lannelor.activity.melneno.restapiwebapp.am

import android.app.Dialog
import android.os.Bundle
import android.view.View
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppActivity
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.configmenu.PageConfigContext
import com.lannelor.shared.app.AppStartupParamsMgr
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.ui.TwsToolbar
import control.AllowedFeatures
import java.util.ArrayList
import ssoserver.SsoAction

open class Gen2WebViewActivity : RestWebAppActivity<Gen2WebViewFragment>() {

    override fun createFragment() = Gen2WebViewFragment().apply { arguments = intent.extras }

    override fun finish() {
        super.finish()
        onFinish()
    }

    open override fun allowAsyncToast() = ssoAction() == null

    /**
     * Returns null when there is no fragment or it has no init data, so callers treat either case
     * as no SSO action.
     */
    private fun ssoAction(): SsoAction? {
        fragment()?.let {
            return it.webAppInitData()?.ssoAction()
        }
        return null
    }

    open override fun allowShowNavMenu() = super.allowShowNavMenu() && !AllowedFeatures.useHsbcUi()

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        if (AppStartupParamsMgr.isModeTurnOn(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION)) {
            // If the toolbar or its done view is missing, no listener is set.
            twsToolbar?.findViewById<View>(R.id.done)?.apply {
                setOnClickListener {
                    finishWebAppActivity()
                }
            }
        }

        Gen2WebViewFragmentContainer.onNewSessionCreated()
    }

    override fun customTitleLayoutId(): Int {
        return if (AppStartupParamsMgr.isModeTurnOn(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION))
            R.layout.window_title_impact_signup
        else
            R.layout.window_title_nofyi_back_3dot
    }

    override fun setupTitle() {
        if (!AppStartupParamsMgr.isModeTurnOn(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION)) {
            super.setupTitle()
        }
    }

    override fun titleImageForLeaf() = TwsToolbar.NavDefaultDrawable.CLOSE

    override fun showFeedbackButton() = !AppStartupParamsMgr.isModeTurnOn(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION)
            && super.showFeedbackButton()

    open fun onFinish() {
        val mode = AppStartupParamsMgr.currentMode()
        // The reset happens only when the current mode asks for it on container close and the
        // fragment also agrees. A null mode skips it.
        if (mode?.resetOnCommonWebappContainerClose() == true) {
            if (fragment()?.resetEmailVerificationMode() == true) {
                AppStartupParamsMgr.resetMode()
            }
        }
    }

    override fun onResumeGuarded() {
        val ssoAction = ssoAction()
        if (SsoAction.isCompleteApplicationAction(ssoAction) &&
                AppStartupParamsMgr.instance().isImpactMailVerificationOn) {
            logger().warning("onResumeGuarded: finishing activity in Impact Email Verification mode with $ssoAction")
            // The base resume is skipped on this path because the activity is closing.
            finishWebAppActivity()
        } else {
            super.onResumeGuarded()
        }
    }

    override fun configItemsList(): List<PageConfigContext> {
        fragment()?.let { return it.configItemsList() }
        // Without a fragment there are no config items, so an empty list is returned.
        return ArrayList()
    }

    override fun dismissPageConfigurationDialog() {
        super.dismissPageConfigurationDialog()
    }

    override fun onCreateDialog(id: Int, bundle: Bundle?): Dialog? {
        // 48: account management open failure dialog
        return if (id == 48)
            AssoAuthenticator.createAccountManagementOpenFailDialog(this) { finishWebAppActivity() }
        else super.onCreateDialog(id, bundle)
    }

    open override fun allowAsyncDialogRecreate() = false
    open override fun enableImpactTradeLaunchpad() = false
}
