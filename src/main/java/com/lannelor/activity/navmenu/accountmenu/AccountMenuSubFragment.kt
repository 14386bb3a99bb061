/*
 * Base for account menu settings screens that list server-supplied links. Each subclass supplies a
 * links helper and a links type, which createSubscription packs into the subscription that fetches
 * the links. That helper then drives addItemsFromLinks and setClicksFromLinks. The screen is built
 * by addPreferences and then given click handlers, both on first creation and in notifyChange.
 * While the fragment is resumed, a feature listener rebuilds the screen when the allowed features
 * change.
 */
package com.lannelor.activity.navmenu.accountmenu

import android.os.Bundle

import androidx.lifecycle.Lifecycle
import androidx.preference.Preference

import com.lannelor.activity.config.CommonSettingFragmentWithSubscription
import com.lannelor.activity.navmenu.MenuExpandableLinksHelper
import com.lannelor.activity.navmenu.TwsMenuItemProvider
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.config.SettingsBuilder
import com.lannelor.shared.activity.links.BaseLinksLogic
import com.lannelor.shared.activity.links.ILinksListProvider
import com.lannelor.shared.util.BaseUIUtil

import control.Control
import control.IFeaturesListener

import java.util.ArrayList

abstract class AccountMenuSubFragment : CommonSettingFragmentWithSubscription<AccountMenuSubFragmentSubscription>(),
  ILinksListProvider {

  /**
   * Always reports OK, whatever the helper's state.
   */
  fun state(): BaseLinksLogic.STATE {
    return BaseLinksLogic.STATE.OK
  }

  override fun createSubscription(key: BaseSubscription.SubscriptionKey): AccountMenuSubFragmentSubscription {
    return AccountMenuSubFragmentSubscription(key, helper(), linksType())
  }

  override fun hasBulletins(): Boolean {
    return false
  }

  override fun onResume() {
    super.onResume()
    // The listener is registered only between onResume and onPause, so feature changes while
    // paused cause no rebuild.
    Control.instance().allowedFeatures().addListener(listener)
  }

  override fun onPause() {
    Control.instance().allowedFeatures().removeListener(listener)
    super.onPause()
  }

  override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
    addPreferences()
    setClickListeners()
  }

  fun addItemsFromLinks(prefList: ArrayList<SettingsBuilder.PrefHolder>) {
    // Requires a subscription: the !! throws if getOrCreateSubscription returns null.
    val subscription = getOrCreateSubscription()!!
    val helper = subscription.helper
    // When dynamic links are off, nothing is added and the caller's list is left unchanged.
    if (helper.showDynamicLinks()) {
      for (i in 0 until helper.adapterCount()) {
        val item = helper.getItem(i)
        // Null items and items with a null id are skipped; for example, three items where the
        // second has no id produce two entries.
        item?.id() ?: continue

        val id: String = item.id()
        val text: String = item.header()
        // The link id picks the icon and also becomes the preference key that setClicksFromLinks
        // later looks up.
        val matchLinkItemToIcon = TwsMenuItemProvider.matchLinkItemToIcon(item.id())

        prefList.add(SettingsBuilder.PrefHolder(id, text, matchLinkItemToIcon, SettingsBuilder.SettingType.TINTED))
      }
    }
  }

  fun setClicksFromLinks() {
    val subscription = getOrCreateSubscription()!!
    val helper = subscription.helper
    if (helper.showDynamicLinks()) {
      for (i in 0 until helper.adapterCount()) {
        val item = helper.getItem(i)
        item?.id() ?: continue
        // Each handler opens the link's URL through the helper and returns true to mark the click
        // as consumed.
        findPreference<Preference>(item.id())?.onPreferenceClickListener =
          Preference.OnPreferenceClickListener { preference ->
            helper.openUrl(preference.context, item)
            true
          }
      }
    }
  }

  override fun notifyChange() {
    // Clearing the screen first drops the old preferences and their handlers before rebuilding
    // from the current permissions.
    preferenceScreen = null
    addPreferences()
    setClickListeners()
  }

  /**
   * Builds a fresh screen from the holders that subclasses add, then installs it. Click handlers
   * must be set after this, because findPreference searches the installed screen.
   */
  private fun addPreferences() {
    val screen = preferenceManager.createPreferenceScreen(preferenceManager.context)
    val list = ArrayList<SettingsBuilder.PrefHolder>()
    addPreferencesImpl(list)
    SettingsBuilder.addSettings(preferenceManager.context, screen, list)
    preferenceScreen = screen
  }

  abstract fun addPreferencesImpl(prefList: ArrayList<SettingsBuilder.PrefHolder>)

  abstract fun helper(): MenuExpandableLinksHelper

  abstract fun linksType(): String

  abstract fun setClickListeners()

  private val listener = IFeaturesListener { _, changed ->
    if (changed && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
      BaseUIUtil.invokeInUiThreadIfNeeded {
        notifyChange()
      }
    }
  }
}
