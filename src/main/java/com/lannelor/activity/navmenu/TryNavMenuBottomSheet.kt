/*
 * Dialog that offers the bottom navigation menu, drawn along the bottom of the screen above the
 * navigation bar. "Try it" just dismisses it; "Disable" opens ConfigurationActivity with
 * ALLOW_BOTTOM_MENU set to false, then dismisses. Any dismissal runs onDismiss, which sets the
 * try-nav-menu preference to false.
 */
package com.lannelor.activity.navmenu

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.lannelor.activity.config.ConfigurationActivity
import com.lannelor.handydsa.R
import logging.AppLogger
import prefs.AppPrefs

class TryNavMenuBottomSheet : DialogFragment() {

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {

    val rootView = inflater.inflate(R.layout.try_nav_menu_bottom_sheet, container, false)

    rootView.findViewById<TextView>(R.id.try_it).setOnClickListener {
      dismiss()
    }
    rootView.findViewById<TextView>(R.id.disable).setOnClickListener {
      // Reads activity once, so the null check and the start call see the same value.
      val activity = activity

      if (activity != null) {
        ConfigurationActivity.start(activity, "ALLOW_BOTTOM_MENU", false)
      }
      else {
        AppLogger.log("Disable button was clicked in TryNavMenuBottomSheet, but activity is null, so could't open Configuration screen.")
      }
      dismiss()
    }

    // The dialog or its window can be null, and then the safe calls skip the placement.
    val window = dialog?.window
    val params = window?.attributes

    params?.gravity = Gravity.BOTTOM.or(Gravity.FILL_HORIZONTAL)
    params?.x = 0
    // With bottom gravity, y raises the dialog above the bottom edge by the navigation bar height.
    params?.y = resources.getDimensionPixelSize(R.dimen.design_bottom_navigation_height)

    window?.attributes = params
    return rootView
  }

  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)

    // Runs for both buttons and any other dismissal.
    AppPrefs.Prefs.setShowTryNavMenu(false)
  }
}
