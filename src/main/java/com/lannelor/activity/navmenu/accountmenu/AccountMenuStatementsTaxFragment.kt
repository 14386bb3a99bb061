/*
 * Shows the statements and tax links as a flat list with no category header. It reuses the base
 * class link helpers to build the entries and attach their clicks. configItemsPresent reports the
 * feedback permission from allowFeedback.
 */
package com.lannelor.activity.navmenu.accountmenu

import com.lannelor.activity.navmenu.MenuExpandableLinksHelper
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.config.SettingsBuilder
import com.lannelor.shared.activity.configmenu.IPageConfigurable

import java.util.ArrayList

import links.LinkType

class AccountMenuStatementsTaxFragment : AccountMenuSubFragment(), IPageConfigurable {

  override fun linksType(): String {
    return LinkType.STATEMENTS_AND_TAX.linkType()
  }

  override fun helper(): MenuExpandableLinksHelper {
    return MenuExpandableLinksHelper()
  }

  override fun configItemsPresent(): Boolean {
    return allowFeedback()
  }

  override fun addPreferencesImpl(prefList: java.util.ArrayList<SettingsBuilder.PrefHolder>) {
    val linkPrefs = ArrayList<SettingsBuilder.PrefHolder>()
    addItemsFromLinks(linkPrefs)
    // Every link holder is appended directly to the screen list, so an empty link set gives an
    // empty screen.
    linkPrefs.forEach {
      prefList.add(it)
    }
  }

  override fun setClickListeners() {
    setClicksFromLinks()
  }

  override fun layoutResId(): Int {
    return R.layout.simple_setting_fragment
  }
}
