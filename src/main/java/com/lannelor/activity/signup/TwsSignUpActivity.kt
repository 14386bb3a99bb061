/*
 * Hosts the sign-up web page in a web view activity. Its start intent carries a
 * RestWebAppDataHolder holding the sign-up URL for the given type, with SSO authentication
 * skipped. The activity passes its intent extras to a TwsSignUpFragment as that fragment's
 * arguments.
 */
package com.lannelor.activity.signup

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.lannelor.activity.melneno.restapiwebapp.am.Gen2WebViewActivity
import com.lannelor.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import com.lannelor.shared.util.LinksUtils
import com.lannelor.shared.web.RestWebAppDataHolder

class TwsSignUpActivity : Gen2WebViewActivity() {
    companion object {
        fun createStartIntent(context: Context?, type: LinksUtils.TwsSignupType?): Intent {
            return Intent(context, TwsSignUpActivity::class.java).also {
                // The holder is stored under this key, and createFragment later hands all the
                // extras to the fragment unchanged.
                it.putExtra("com.lannelor.activity.webapp.url.data", RestWebAppDataHolder().also {
                    it.baseUrl(LinksUtils.ibSignUpWebPage(type))
                    it.skipSsoAuthentication(true)
                })
            }
        }

        @JvmStatic
        fun startSignUp(activity: Activity, type: LinksUtils.TwsSignupType?) {
            activity.startActivity(createStartIntent(activity, type))
        }

        @JvmStatic
        fun startSignUpForResult(fragment: Fragment, type: LinksUtils.TwsSignupType?, requestCode: Int) {
            // The result comes back to the calling fragment with requestCode. requireContext
            // throws if the fragment is not attached.
            fragment.startActivityForResult(createStartIntent(fragment.requireContext(), type), requestCode)
        }
    }

    override fun createFragment(): Gen2WebViewFragment {
        return TwsSignUpFragment().also {
            // The fragment's arguments are the intent extras, so it receives the data holder that
            // createStartIntent put there.
            it.arguments = intent.extras
        }
    }
}
