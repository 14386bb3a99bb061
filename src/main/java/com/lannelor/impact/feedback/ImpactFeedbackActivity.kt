/*
 * Hosts the feedback screen as a single-fragment activity: createIntent packs the chosen EmojIcon
 * into the intent extras, createFragment hands those same extras to ImpactFeedbackFragment as its
 * arguments, and the toolbar's send view calls back into that fragment to submit.
 */
package com.lannelor.impact.feedback

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.lannelor.activity.base.BaseSingleFragmentActivity
import com.lannelor.handydsa.R
import emoji.EmojIcon

class ImpactFeedbackActivity : BaseSingleFragmentActivity<ImpactFeedbackFragment>() {
  override fun onCreateGuarded(savedInstanceState: Bundle?) {
    super.onCreateGuarded(savedInstanceState)

    // When there is no toolbar, neither the send view nor the navigation view gets a listener.
    twsToolbar?.let { twsToolbar ->
      twsToolbar.findViewById<View>(R.id.send).setOnClickListener {
        // If the fragment does not exist yet, the tap sends nothing.
        fragment()?.sendUserFeedback()
      }

      twsToolbar.navigationView.setOnClickListener {
        onBackPressed()
      }
    }
  }

  override fun createFragment(): ImpactFeedbackFragment {
    return ImpactFeedbackFragment().apply {
      // Passing the extras unchanged lets the fragment read the emoji under the same key that
      // createIntent wrote.
      arguments = intent.extras
    }
  }

  override fun supportsWideScreen(): Boolean {
    return true
  }

  override fun enableImpactTradeLaunchpad(): Boolean {
    return false
  }

  override fun showNavMenu(): Boolean {
    return false
  }

  override fun supportsTheming(): Boolean {
    return true
  }

  override fun customTitleLayoutId(): Int {
    return R.layout.impact_window_title_feedback
  }

  companion object {
    fun createIntent(
      context: Context,
      emojIcon: EmojIcon,
    ): Intent {
      return Intent(context, ImpactFeedbackActivity::class.java)
          .putExtra("com.lannelor.activity.transparent", true)
          .putExtra("impact.feedback.emojicon", emojIcon)
    }
  }
}
