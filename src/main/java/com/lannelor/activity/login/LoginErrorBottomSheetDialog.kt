/*
 * Bottom sheet shown after a login error, offering up to two styled links: one to reset the
 * password and one to continue a sign-up application. Each link is hidden when its feature does
 * not apply. Clicking either link carries out its action and then cancels the dialog. The activity
 * passed in is kept so that the sign-up flow can be opened from it.
 */
package com.lannelor.activity.login

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.lannelor.activity.image.WelcomeController
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.login.LoginActLogic
import com.lannelor.shared.app.BaseClient
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.SharedPersistentStorage
import com.lannelor.shared.ui.TwsBottomSheetDialog
import com.lannelor.shared.ui.component.LinkTextView
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.LinksUtils

import control.AllowedFeatures

class LoginErrorBottomSheetDialog(private val m_activity: Activity) : TwsBottomSheetDialog(m_activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_error_bottom_sheet_dialog)

        val resetPasswordTextView = findViewById<LinkTextView>(R.id.resetPasswordTextView)!!

        // The reset-password link is shown only when useHsbcUi is false.
        if (!AllowedFeatures.useHsbcUi()) {
            val resetPasswordText = L.getString(R.string.LOGIN_ERROR_BS_MSG_RESET_PASSWORD)
            resetPasswordTextView.setText(BaseUIUtil.convertToStyledText(resetPasswordText), TextView.BufferType.SPANNABLE)
            // The reset URL is read when the link is clicked, not when the dialog is built. A null
            // or empty URL just closes the dialog without opening anything.
            resetPasswordTextView.linkClickCallback({
                val url = SharedPersistentStorage.instance().passwordResetUrl()
                if(url != null && url.isNotEmpty()) {
                    BaseClient.instance().openUrl(url, false)
                }
                cancel()
            }, true)
        } else {
            resetPasswordTextView.visibility = View.GONE
        }

        val continueApplicationTextView = findViewById<LinkTextView>(R.id.continueApplicationTextView)!!

        // Visibility is set in both branches, so the layout's default visibility has no effect.
        if(LoginActLogic.allowSignUp()) {
            continueApplicationTextView.visibility = View.VISIBLE
            val continueApplicationText = L.getString(R.string.LOGIN_ERROR_BS_MSG_CONTINUE_APPLICATION)
            continueApplicationTextView.setText(BaseUIUtil.convertToStyledText(continueApplicationText), TextView.BufferType.SPANNABLE)
            continueApplicationTextView.linkClickCallback({
                // Opens sign-up from the stored activity with the ContinueApplication type, then
                // cancels this dialog.
                WelcomeController.openSignUp(m_activity, LinksUtils.TwsSignupType.ContinueApplication)
                cancel()
            }, true)
        } else {
            continueApplicationTextView.visibility = View.GONE
        }
    }
}
