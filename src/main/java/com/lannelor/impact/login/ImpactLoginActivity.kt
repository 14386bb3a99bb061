/*
 * Hosts the simulated-trading login screen, creating an ImpactLoginActLogic as its m_logic and
 * passing login errors and startup-mode errors on to it. On resume it first gives startup-mode
 * handling the chance to take over, then resets stored user data and tries auto-login if no login
 * is in progress, and finally tidies up messages, password and crash report. Several base hooks
 * are overridden as no-ops or with fixed values to fit this layout and theme.
 */
package com.lannelor.impact.login

import android.os.Bundle
import com.lannelor.activity.login.BaseMainLoginActivity
import com.lannelor.handydsa.Client
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.login.BaseLoginActLogic
import com.lannelor.shared.app.AppStartupParamsMgr
import com.lannelor.shared.app.TwsUncaughtExceptionHandler
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.persistent.UserPersistentStorage
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.TwsThemeUtils
import com.connection.util.BaseError
import control.AllowedFeatures
import utils.BaseDeviceInfo

open class ImpactLoginActivity : BaseMainLoginActivity<ImpactLoginActLogic?>() {
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)

        initToolbar(R.id.impact_login_toolbar)

        // On non-development builds SSL is switched on in Config; on development builds the stored
        // setting is left untouched.
        val devServer: Boolean = !BaseDeviceInfo.instance().isDevelopmentVersion
        if (devServer)
            Config.INSTANCE.useSsl(devServer) // make sure SSL connection is used
    }

    override fun initStatusBar() {
        // The second argument is true for light themes and false for dark ones.
        tintStatusBar(BaseUIUtil.getColorFromTheme(this, R.attr.impact_content), !TwsThemeUtils.isDarkTheme(this))
    }

    override fun onLoginError(reason: BaseError) {
        super.onLoginError(reason)

        // The base handling runs first; the logic then updates login-mode state for the
        // production-paper invalid-login case.
        m_logic?.onLoginError(reason)
    }

    fun showLoginErrorInAppStartupMode(
        afterErrorDismiss: Runnable?,
        error: BaseError?,
        startupMode: AppStartupParamsMgr.StartupMode
    ) {
        // Callers may be on any thread, and the logic sets TextInputLayout errors, so the work is
        // posted to the UI thread.
        runOnUiThread(
            Runnable {
                m_logic?.showLoginErrorInAppStartupMode(afterErrorDismiss, error, startupMode)
            }
        )
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()

        // A true result means startup mode took over, and none of the auto-login or cleanup below
        // runs.
        if (handleStartupMode()) {
            return
        }

        if (!Client.instance().isLoginStarted) {
            // Stored user data is cleared before auto-login is tried, so the attempt starts from a
            // reset state.
            UserPersistentStorage.reset()

            val autoLoginAttempted = BaseLoginActLogic.attemptAutoLogin(
                null, Client.instance().loginSubscription().allowLogin(), null
            )
            // The flag is set only when an attempt was made; otherwise the logout-with-kept-tokens
            // check runs instead.
            if (autoLoginAttempted) {
                m_autoLoginInProgress = true
            } else {
                checkLogoutWithKeepTokens()
            }
        }

        // m_logic is nullable in the base class type, so cleanup only runs once the logic exists.
        if (m_logic != null) {
            val client = Client.instance()
            val loginSubs = client.loginSubscription()
            loginSubs.showDelayedMessageIfExists()

            clearPasswordIfNeeded()

            // clear crash report
            TwsUncaughtExceptionHandler.deleteCrashReport()
        }
    }

    override fun getThemeId(): Int {
        return TwsThemeUtils.getApplicationThemeId(this)
    }

    override fun provideLoginLogic(): ImpactLoginActLogic {
        return ImpactLoginActLogic(this)
    }

    /**
     * Zero gives no window background resource; the layout provides its own look.
     */
    override fun windowBackground(): Int {
        return 0
    }

    override fun setVersion(text: CharSequence?) {}

    override fun createMaintenanceBottomSheet(): TwsBottomSheetDialogFragment {
        return ImpactMaintenanceBottomSheetFragment.newInstance()
    }

    override fun contentLayoutId(): Int {
        return R.layout.impact_login_activity
    }

    override fun initUsername() {
        // When AllowedFeatures.useHsbcUi() is true, the base username initialisation is skipped.
        if (!AllowedFeatures.useHsbcUi())
            super.initUsername()
    }

    override fun applyBackgroundColorFilter(enable: Boolean) {}
}
