/*
 * Hosts the login options preference screen. It uses LoginOptionsFragment on daily or dev builds
 * and ProdLoginOptionsFragment otherwise. A static helper lets a header icon open this activity
 * after repeated clicks.
 */
package com.lannelor.activity.config

import android.content.Intent
import android.view.View
import com.lannelor.handydsa.R
import com.lannelor.shared.app.ADeviceInfo
import utils.S
import utils.TimedCounter

class LoginOptionsActivity : PreferenceFragmentActivity<ProdLoginOptionsFragment>() {
  
  companion object {
    @JvmStatic
    fun addBackdoorClickListener(headerRightIcon: View?) {
      // The counter is a field of the anonymous listener, so each icon passed in keeps its own
      // count. A null icon gets no listener.
      headerRightIcon?.setOnClickListener(object : View.OnClickListener {
        // Opens the login options after five clicks
        val fifthClickCounter = TimedCounter(5, { headerRightIcon.context.startActivity(Intent(headerRightIcon.context, LoginOptionsActivity::class.java)) }, 2000)
              
        override fun onClick(v: View) {
          fifthClickCounter.increment()
          S.debug("header right icon click. m_count=${fifthClickCounter.counter()}")
        }
      })
    }
  }
  
  override fun createFragment(): ProdLoginOptionsFragment =
      if (ADeviceInfo.isDailyOrDev()) {
          LoginOptionsFragment()
      } else {
          ProdLoginOptionsFragment()
      }
  
  override fun customTitleLayoutId() = R.layout.window_title_nofyi_back
  override fun enableImpactTradeLaunchpad() = false
  override fun allowShowNavMenu() = false
}
