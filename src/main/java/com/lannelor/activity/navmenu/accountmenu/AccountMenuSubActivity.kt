/*
 * Hosts one account menu sub-screen, chosen by the "SUB_SCREEN" intent extra, which sets both the
 * title and the fragment. The recognised values are "STATEMENTS_AND_TAX" and "HELP_AND_FEEDBACK".
 * Any other value, or a missing extra, gives an empty title and a placeholder fragment that logs
 * an error and adds no entries.
 */
package com.lannelor.activity.navmenu.accountmenu

import android.os.Bundle

import com.lannelor.activity.base.BaseSingleFragmentActivity
import com.lannelor.activity.navmenu.MenuExpandableLinksHelper
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.config.SettingsBuilder
import com.lannelor.shared.i18n.L

import utils.S

import java.util.ArrayList

class AccountMenuSubActivity : BaseSingleFragmentActivity<AccountMenuSubFragment?>() {

  override fun onCreateGuarded(savedInstanceState: Bundle?) {
    super.onCreateGuarded(savedInstanceState)
    val subScreen = intent.getStringExtra("SUB_SCREEN")
    val title = when (subScreen) {
      "STATEMENTS_AND_TAX" -> L.getString(R.string.STATEMENTS_AND_TAX)
      "HELP_AND_FEEDBACK" -> L.getString(if (allowFeedback()) R.string.HELP_AND_FEEDBACK else R.string.HELP)
      else -> ""
    }
    setTitle(title)

    // The toolbar navigation button acts as back, since allowShowNavMenu turns off the nav menu
    // here.
    twsToolbar?.navigationView?.setOnClickListener {
      onBackPressed()
    }
  }

  override fun allowShowNavMenu(): Boolean {
    return false
  }

  override fun createFragment(): AccountMenuSubFragment? {

    when (intent.getStringExtra("SUB_SCREEN")) {
      "HELP_AND_FEEDBACK" -> return AccountMenuHelpFeedbackFragment()
      "STATEMENTS_AND_TAX" -> return AccountMenuStatementsTaxFragment()
    }

    // Fallback for an unknown sub screen
    return object : AccountMenuSubFragment() {
      override fun addPreferencesImpl(prefList: ArrayList<SettingsBuilder.PrefHolder>) {
        // The placeholder still supplies a helper, an empty links type and a layout, because the
        // base class builds the subscription and screen from them.
        S.err("Undefined sub screen for account menu")
      }

      override fun helper(): MenuExpandableLinksHelper {
        return MenuExpandableLinksHelper()
      }

      override fun linksType(): String {
        return ""
      }

      override fun setClickListeners() {

      }

      override fun layoutResId(): Int {
        return R.layout.simple_setting_fragment
      }
    }
  }

  override fun supportsTheming(): Boolean {
    return true
  }

  override fun customTitleLayoutId(): Int {
    return R.layout.window_title_tws_settings
  }
}
