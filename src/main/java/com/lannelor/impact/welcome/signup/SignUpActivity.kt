/*
 * Runs the sign-up web page in its own activity. createIntent takes the intent TwsSignUpActivity
 * builds for the universal sign-up type and changes only its target class, so the extras stay the
 * same.
 */
package com.lannelor.impact.welcome.signup

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.lannelor.activity.melneno.restapiwebapp.am.Gen2WebViewActivity
import com.lannelor.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import com.lannelor.activity.signup.TwsSignUpActivity
import com.lannelor.activity.signup.TwsSignUpFragment
import com.lannelor.shared.util.LinksUtils

/**
 * Web view activity that hosts the sign-up web page of the Impact build.
 */
class SignUpActivity : Gen2WebViewActivity() {
    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent =
            TwsSignUpActivity.createStartIntent(context, LinksUtils.TwsSignupType.Universal).setClass(context, SignUpActivity::class.java)

        @JvmStatic
        fun startSignUp(activity: Activity) {
            activity.startActivity(createIntent(activity))
        }

        @JvmStatic
        fun startSignUp(fragment: Fragment) {
            // requireContext throws if the fragment is not attached.
            fragment.startActivity(createIntent(fragment.requireContext()))
        }
    }

    override fun createFragment(): Gen2WebViewFragment {
        // The intent's extras become the fragment's arguments, so the sign-up fragment reads what
        // createStartIntent put in.
        return TwsSignUpFragment().also { it.arguments = intent.extras }
    }
}
