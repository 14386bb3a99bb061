/*
 * Hosts one TwsFeedbackFragment and wires the custom toolbar so its send button submits feedback
 * and its navigation button goes back. createIntent builds the launch intent with the chosen
 * EmojIcon and the transparent flag. createFragment then passes those extras on as the fragment's
 * arguments.
 */
package com.lannelor.activity.feedback

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.lannelor.activity.base.BaseSingleFragmentActivity
import com.lannelor.handydsa.R

import u4.EmojIcon

class TwsFeedbackActivity : BaseSingleFragmentActivity<TwsFeedbackFragment>() {

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)

        val customTitleLayout = getTwsToolbar()
        // Without the custom title layout, neither button gets a listener.
        if (customTitleLayout != null) {
            val sendView = customTitleLayout.findViewById<View>(R.id.send)
            // If no fragment is attached yet, fragment() yields null and the tap does nothing.
            sendView.setOnClickListener { fragment()?.sendUserFeedbackAndCloseScreen() }

            val navView = customTitleLayout.navigationView
            navView.setOnClickListener { onBackPressed() }
        }
    }

    override fun supportsTheming(): Boolean = true

    override fun showNavMenu(): Boolean = false

    override fun createFragment(): TwsFeedbackFragment {
        val instance = TwsFeedbackFragment()
        // The fragment gets the intent's extras as they are, including the emoji from
        // createIntent, and gets null if there are none.
        instance.setArguments(intent.getExtras())
        return instance
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_feedback
    }

    override fun enableImpactTradeLaunchpad(): Boolean {
        return false
    }

    companion object {
        /**
         * Uses the same emoji key that TwsFeedbackBottomSheetDialogFragment reads with
         * getSerializable.
         */
        fun createIntent(context: Context, emoji: EmojIcon): Intent {
            return Intent(context, TwsFeedbackActivity::class.java)
                .putExtra("com.lannelor.activity.transparent", true)
                .putExtra("impact.feedback.emojicon", emoji)
        }
    }

    override fun supportsWideScreen(): Boolean {
        return true
    }
}
