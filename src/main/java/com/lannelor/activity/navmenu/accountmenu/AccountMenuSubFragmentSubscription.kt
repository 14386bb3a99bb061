/*
 * Subscription that starts the link fetch for an account menu fragment once per subscribe cycle.
 * onSubscribe calls requestData, and bind initializes the helper if that is still pending.
 * dataRequested prevents a second init until onUnsubscribe clears it. Both paths pass linksType to
 * the helper in a bundle.
 */
package com.lannelor.activity.navmenu.accountmenu

import android.app.Activity

import androidx.core.os.bundleOf

import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.navmenu.MenuExpandableLinksHelper
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.links.ILinksListProvider

class AccountMenuSubFragmentSubscription(
  subscriptionKey: BaseSubscription.SubscriptionKey,
  val helper: MenuExpandableLinksHelper,
  val linksType: String
) : BaseSubscription(subscriptionKey, true) {
  /**
   * True once helper.init has run in the current subscription; only onUnsubscribe resets it.
   */
  var dataRequested: Boolean = false

  override fun bind(activity: Activity) {
  }

  override fun unbind(activity: Activity) {
  }

  override fun onSubscribe() {
    requestData()
  }

  override fun onUnsubscribe() {
    dataRequested = false
  }

  override fun bind(fragment: IBaseFragment) {
    super.bind(fragment)

    if (fragment is ILinksListProvider) {
      helper.onBind(fragment)
      // Covers a subscribe that happened before a links-provider fragment was bound, when
      // requestData found no provider and left the flag false.
      if (subscribed() && !dataRequested) {
        helper.init(
          fragment as ILinksListProvider, bundleOf(
            "com.lannelor.activity.links.linksType" to linksType
          )
        )
        dataRequested = true
      }
    }
  }

  override fun unbind(fragment: IBaseFragment) {
    // The helper is released before the base unbind runs.
    helper.unbind()
    super.unbind(fragment)
  }

  fun requestData() {
    if (dataRequested) {
      return
    }

    // If no fragment is bound, or it is not a links provider, the flag stays false so that a later
    // bind can run init.
    val frm = fragment()

    if (frm is ILinksListProvider) {
      helper.init(
        frm as ILinksListProvider?, bundleOf(
          "com.lannelor.activity.links.linksType" to linksType
        )
      )
      dataRequested = true
    }
  }
}
