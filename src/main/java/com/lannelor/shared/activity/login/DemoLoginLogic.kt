/*
 * Starts demo logins, either with the shared demo credentials or, when demo email is enabled, with
 * email credentials gathered through a popup dialog with id 104. startDemoLogin picks the path.
 * The email path validates the entered data and fills a missing GDPR answer from the stored demo
 * user. It then either logs in or shows a toast naming the first failing rule. When the email data
 * can't be used, the popup is requested through the caller's UIProvider. onCreateDialog and
 * onPrepareDialog build and reset that popup for the same id. Both login paths end in
 * loginSubscription().doDemoLogin with the shared demo name and password.
 */
package com.lannelor.shared.activity.login

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import com.lannelor.shared.R
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.persistent.MiscUrlStorage
import com.lannelor.shared.persistent.SharedPersistentStorage
import com.connection.util.BaseUtils
import login.UserCredentials
import login.UserCredentialsForDemoEmail
import utils.S

object DemoLoginLogic {

    @JvmStatic
    fun startDemoLogin(email: UserCredentialsForDemoEmail?, uiProvider: UIProvider) {
        // With demo email enabled, the empty popup appears only when the email is null or doesn't
        // look like an email; a failed validation is handled inside
        // startDemoLoginEmailIfReasonable.
        if (MiscUrlStorage.isDemoUserEmailEnabled()) {
            if (!startDemoLoginEmailIfReasonable(email, uiProvider)) {
                uiProvider.showDialog(104, LoginActLogic.createBundleForDemoEmailPopup())
            }
        } else {
            executeDemoLoginShared()
        }
    }

    fun executeDemoLoginShared() {
        val creds = UserCredentials.SIMULATED_TRADE_SHARED_DEMO
        SharedFactory.getClient().loginSubscription().doDemoLogin(UserCredentials(creds.loginName(), creds.password(), null, false))
    }

    fun executeDemoLoginEmail(user: UserCredentialsForDemoEmail) {
        val creds = UserCredentials.SIMULATED_TRADE_SHARED_DEMO
        // Same shared name and password as the plain demo, with the user's email credentials and
        // GDPR choice attached.
        SharedFactory.getClient().loginSubscription().doDemoLogin(UserCredentials(creds.loginName(), creds.password(), null, false).also {
            it.userCredentialsForDemoEmail(user)
            it.gdprAllowed(user.gdprAllowed())
        })
    }

    @JvmStatic
    fun onCreateDialog(context: Context, id: Int, args: Bundle?): DemoLoginPopupDialog? {
        return when (id) {
            104 -> {
                // Submitting the popup loops back into the same validation and login path used by
                // startDemoLogin.
                DemoLoginPopupDialog(object: IDemoLoginPopupDialogCallback {
                    override fun startDemoLoginEmail(user: UserCredentialsForDemoEmail, uiProvider: UIProvider): Boolean =
                        DemoLoginLogic.startDemoLoginEmail(user, uiProvider)

                    override fun context(): Context = context
                }, args)
            }
            else -> null
        }
    }

    @JvmStatic
    fun onPrepareDialog(id: Int, dialog: Dialog, args: Bundle?): Boolean {
        return when (id) {
            104 -> {
                (dialog as DemoLoginPopupDialog).reset(args)
                true
            }
            else -> false
        }
    }

    @JvmStatic
    fun startDemoLoginEmailIfReasonable(userCredentialsForDemoEmail: UserCredentialsForDemoEmail?, uiProvider: UIProvider): Boolean {
        // Returns true whenever it takes over the email flow, even when validation fails, because
        // it then reopens the popup itself.
        if(MiscUrlStorage.isDemoUserEmailEnabled() && userCredentialsForDemoEmail != null && LoginActLogic.notUsernameMaybeEmail(userCredentialsForDemoEmail.email())) {
            val handled = startDemoLoginEmail(userCredentialsForDemoEmail, uiProvider)
            if(!handled) {
                val bundle = LoginActLogic.createBundleForDemoEmailPopup()
                // Prefills the popup with the email the user already typed.
                bundle.putString("com.lannelor.demo.user.email", userCredentialsForDemoEmail.email())
                uiProvider.showDialog(104, bundle)
            }
            return true
        } else {
            return false
        }
    }

    @JvmStatic
    fun startDemoLoginEmail(userCredentialsForDemoEmail: UserCredentialsForDemoEmail, uiProvider: UIProvider): Boolean {
        S.log("Demo login started. demo=email", true)
        var failure = validateDemoUserCredentials(userCredentialsForDemoEmail)
        // MISSING_GDPR is the last check, so reaching it means email and passwords passed.
        // getGdprFromDatabase never returns null, so the retry supplies an answer, false when
        // nothing is stored.
        if (failure == FailureReason.MISSING_GDPR){
            val storedGdprValue = getGdprFromDatabase(userCredentialsForDemoEmail.email())
            userCredentialsForDemoEmail.gdprAllowed(storedGdprValue)
            failure = validateDemoUserCredentials(userCredentialsForDemoEmail)
        }
        if (failure == null) {
            executeDemoLoginEmail(userCredentialsForDemoEmail)
        } else {
            showValidationFailure(failure, uiProvider)
            return false
        }
        return true
    }

    fun showValidationFailure(failureReason: FailureReason, uiProvider: UIProvider) {
        when (failureReason) {
            FailureReason.INVALID_EMAIL -> uiProvider.showToast(R.string.PLEASE_ENTER_VALID_MAIL, Toast.LENGTH_SHORT)
            FailureReason.MISSING_PASSWORD -> uiProvider.showToast(R.string.ENTER_PASSWORD, Toast.LENGTH_SHORT)
            FailureReason.DIFFERENT_PASSWORDS -> uiProvider.showToast(R.string.PASSWORD_DOES_NOT_MATCH_CONFIRM_PASSWORD, Toast.LENGTH_SHORT)
            FailureReason.MISSING_GDPR -> uiProvider.showToast(R.string.PLEASE_SELECT_YES_OR_NO, Toast.LENGTH_SHORT)
            else -> S.err("Unexpected validation failure was tried to be shown on UI: $failureReason")
        }
    }

    fun validateDemoUserCredentials(userCredentialsForDemoEmail: UserCredentialsForDemoEmail): FailureReason? {
        // Checks run in a fixed order and the first failure wins. For example, a bad email is
        // reported even if the passwords also differ.
        if(!UserCredentials.containsEmailSpecialCharacterOnceBetweenOtherCharacters(userCredentialsForDemoEmail.email())) {
            return FailureReason.INVALID_EMAIL
        }
        // A password is required only when the server side supports passwords for demo email
        // users.
        if(BaseUtils.isNull(userCredentialsForDemoEmail.password()) && MiscUrlStorage.isDemoUserEmailPassSupported()) {
            return FailureReason.MISSING_PASSWORD
        }
        // The confirm check applies only when a confirmation was entered; a null confirmation
        // skips it.
        if(userCredentialsForDemoEmail.passwordToConfirm() != null && !BaseUtils.equals(userCredentialsForDemoEmail.passwordToConfirm(), userCredentialsForDemoEmail.password())) {
            return FailureReason.DIFFERENT_PASSWORDS
        }
        if(userCredentialsForDemoEmail.gdprAllowed() == null) {
            return FailureReason.MISSING_GDPR
        }
        // All validated
        return null
    }

    /**
     * Returns false when there is no stored demo user, the stored email differs under exact ==
     * comparison, or the stored flag is null.
     */
    fun getGdprFromDatabase(email: String): Boolean {
        var result: Boolean = false
        val userIntoLocalDatabase = SharedPersistentStorage.instance().demoUser()
        if (userIntoLocalDatabase != null){
            if (email == userIntoLocalDatabase.email()) {
                result = userIntoLocalDatabase.gdprAllowed() ?: false
            }
        }
        return result
    }

    enum class FailureReason {
        INVALID_EMAIL, DIFFERENT_PASSWORDS, MISSING_GDPR, MISSING_PASSWORD
    }

    /**
     * Lets the login logic show the popup and toasts without holding an Activity or Context
     * itself.
     */
    interface UIProvider {
        fun showDialog(id: Int, args: Bundle?): Boolean
        fun showToast(messageRes: Int, duration: Int)
    }
}
