/*
 * Starts a transparent web view screen for post-login messages and runs follow-up work once it
 * closes. The static starter packs the URL and SSO type into a RestWebAppDataHolder and puts it in
 * the intent. createFragment then hands the same intent extras to CompleteLoginCQEMessagesFragment
 * as its arguments.
 */
package com.lannelor.activity.completelogin

import android.content.Context
import android.content.Intent
import com.lannelor.activity.melneno.restapiwebapp.am.Gen2WebViewActivity
import com.lannelor.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import com.lannelor.handydsa.TwsApp
import com.lannelor.shared.web.RestWebAppDataHolder
import cqe.CQEManager
import ssoserver.RestWebAppSsoParamsMgr

class CompleteLoginCQEMessagesActivity: Gen2WebViewActivity() {
    companion object {
        @JvmStatic
        fun startActivity(activity: Context, loginMsgUrl: String) {
            // The holder is created with both the message URL and the CQE SSO type, so the web app
            // loads with that sign-on mode.
            val dataHolder = RestWebAppDataHolder().baseUrl(loginMsgUrl).ssoType(
                RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE
            )
            val intent = Intent(activity, CompleteLoginCQEMessagesActivity::class.java)
            intent.putExtra("com.lannelor.activity.webapp.url.data", dataHolder)
            intent.putExtra("com.lannelor.activity.transparent", true)
            activity.startActivity(intent)
        }
    }

    override fun createFragment(): Gen2WebViewFragment = CompleteLoginCQEMessagesFragment().apply {
        // The fragment gets the whole intent bundle, including the data holder and transparent
        // flag stored by startActivity.
        arguments = intent.extras
    }

    override fun onFinish() {
        // The application context is used, so the request does not keep a reference to this
        // finishing activity.
        CQEManager.requestCQEpendingTasks(TwsApp.instance().applicationContext)
    }

    override fun allowShowNavMenu(): Boolean = false
}
