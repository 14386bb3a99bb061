/*
 * Builds the login screen logic for simulated-trading builds on top of BaseLoginActLogic. The
 * constructor marks the watermark, applies startup-mode customisation of hints and labels, finds
 * the two input layouts and wires live username checking, in that order. Credential validation
 * adds a username check before handing off to the base class, while login taps go straight to the
 * provider's paid-login path. The activity forwards server login errors and startup-mode error
 * messages here, and both end up as TextInputLayout errors or persisted Config state.
 */
package com.lannelor.impact.login

import android.text.Editable
import android.text.Html
import android.view.View
import android.widget.TextView
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.login.BaseLoginActLogic
import com.lannelor.shared.activity.login.ILoginActProvider
import com.lannelor.shared.app.AppStartupParamsMgr
import com.lannelor.shared.auth.token.UserCredentialsValidationCallback
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.ui.TextWatcherAdapter
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseError
import com.connection.util.BaseUtils
import com.google.android.material.textfield.TextInputLayout
import control.LoginTelemetryManager
import control.ServerErrorReason
import control.TradingModes

open class ImpactLoginActLogic constructor(provider: ILoginActProvider) : BaseLoginActLogic(
    provider,
    R.string.IMPACT_SIMULATED_LOGIN,
    R.color.btn_negative_impactbase
) {
    /**
     * Set in init after the setup calls, so any code that runs before that sees null; all uses go
     * through safe calls.
     */
    @JvmField
    var m_usernameInputLayout: TextInputLayout? = null
    @JvmField
    var m_userpasswdInputLayout: TextInputLayout? = null

    /**
     * The trading-mode and startup-mode setup run before the input layouts are looked up and
     * before the text watcher is attached.
     */
    init {
        setupTradingMode()
        setupStartupMode()
        onTradingModeChanged()

        m_usernameInputLayout = provider.findViewById(R.id.edit_username_input_layout)
        m_userpasswdInputLayout = provider.findViewById(R.id.edit_password_input_layout)

        // Re-checks the username after every edit, so the error appears or clears as the user
        // types rather than only on submit.
        m_userNameField.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                if (isUsernameValid(s))
                    m_usernameInputLayout?.setError(null)
                else
                    m_usernameInputLayout?.setError(L.getString(R.string.INVALID_ENTRY))
            }
        })

        // When mail verification is on in the startup parameters, the reset password button is
        // hidden.
        if (AppStartupParamsMgr.instance().isImpactMailVerificationOn())
            m_resetPasswordBtn.visibility = View.GONE // hide reset password when mail verification is on
    }

    /**
     * Final so subclasses cannot drop the watermark that the base trading-mode setup leaves out;
     * it is also called from init.
     */
    final override fun setupTradingMode() {
        super.setupTradingMode()

        m_watermarkSubPanel.findViewById<TextView>(R.id.watermark_text).run {
            setText(R.string.SIMULATED_TRADING_WATERMARK)
            visibility = View.VISIBLE
        }
    }

    /**
     * Records the tap for telemetry, then always takes the paid-login path with a null argument,
     * whatever the chosen mode.
     */
    override fun onLoginClick(loginButton: View) {
        LoginTelemetryManager.getInstance().onLoginTap()
        m_provider.onPaidLoginClick(null)
    }

    override fun validatePaidUserCredentials(
        callback: UserCredentialsValidationCallback, isPaidUserLogin: Boolean
    ) {
        // the username is checked only when there are no tokens to validate
        val usernameRequired = (callback.tokensToValidate()?.size ?: 0) <= 0
        val userName = if (usernameRequired) m_userNameField.text.trim() else null

        // The !! holds because userName is only null when usernameRequired is false, which
        // short-circuits this branch.
        if (usernameRequired && !isUsernameValid(userName!!)) {
            callback.fail()
        } else
            super.validatePaidUserCredentials(callback, isPaidUserLogin)
    }

    fun onLoginError(reason: BaseError) {
        // Only the production-paper invalid-login reason changes state: the choosable-mode flag is
        // recomputed and the real logon is recorded as seen in Config.
        if (ServerErrorReason.isProdPaperInvalidLogin(reason)) {
            m_isLoginModeChooseable = isLoginModeChoosable()

            Config.INSTANCE.paperTradingLogonState(TradingModes.REAL_LOGON_SEEN)
        }
    }

    fun showLoginErrorInAppStartupMode(
        afterErrorDismiss: Runnable?,
        error: BaseError?,
        startupMode: AppStartupParamsMgr.StartupMode
    ) {
        // The startup mode decides which field owns the error: username errors go under the
        // username input, everything else under the password input.
        val userNameRelatedError = startupMode.userNameRelatedError(error)
        (if (userNameRelatedError) m_usernameInputLayout
        else m_userpasswdInputLayout)?.error = Html.fromHtml(startupMode.loginErrorMsg(error))

        // Runs right after the error text is set, synchronously, not on a later dismissal.
        afterErrorDismiss?.run()
    }

    fun setupStartupMode() {
        // Does nothing when there is no current startup mode or it does not customise the login
        // screen.
        AppStartupParamsMgr.currentMode()?.also { startupMode ->
            if (startupMode.customizeLoginScreen()) {
                m_provider.findViewById<TextView>(R.id.login_hint)?.also { loginHint ->
                    val loginText = startupMode.loginHint()
                    // The text is assigned even when the view is hidden, so a null hint leaves the
                    // view gone with empty text.
                    BaseUIUtil.visibleOrGone(loginHint, BaseUtils.isNotNull(loginText))
                    loginHint.text = loginText
                }

                m_provider.findViewById<TextView>(R.id.login_hint2)?.also { loginHint2 ->
                    val loginText = startupMode.loginHint2()
                    BaseUIUtil.visibleOrGone(loginHint2, BaseUtils.isNotNull(loginText))
                    loginHint2.text = loginText
                }

                BaseUIUtil.visibleOrGone(m_provider.findViewById<View>(R.id.login_label), startupMode.showLoginLabel())
                BaseUIUtil.visibleOrGone(
                    m_provider.findViewById<View>(R.id.login_description),
                    startupMode.showLoginDescription()
                )
            }
        }
    }
}
