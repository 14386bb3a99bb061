/*
 * Runs the Give charity search as a REST web app and keeps the search hint that the activity
 * displays. Search text from the activity reaches the subscription through searchTextChanged. Hint
 * changes go through searchHintChanged, which stores the hint and pushes it to a
 * GiveSearchWebAppActivity host. Because the instance is retained, the stored hint survives
 * activity recreation, and onAttachGuarded pushes it again.
 */
package com.lannelor.impact.give

import base.BackPressAction
import android.content.Context
import android.os.Bundle
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment
import com.lannelor.handydsa.R
import resources.ResourceStrings
import subscription.Subscription
import webapp.SubscriptionCallback
import types.WebAppType
import restapi.RestWebAppSubscription

class GiveSearchWebAppFragment
  : RestWebAppFragment<RestWebAppSubscription>() {
  private var m_searchHint: String? = null

  fun defaultSearchHint(): String {
    return ResourceStrings.getString(R.string.IMPACT_GIVE_SEARCH_CHARITIES)
  }

  override fun onCreateGuarded(savedInstanceState: Bundle?) {
    super.onCreateGuarded(savedInstanceState)
    // Retaining the instance keeps m_searchHint across configuration changes.
    retainInstance = true
  }

  override fun onAttachGuarded(context: Context?) {
    // The hint stays null until it is first set; in that case the activity reads searchHint() on
    // resume instead.
    m_searchHint?.let {
      searchHintChanged(it)
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun webappType(): WebAppType {
    return WebAppType.RestApi_SSO
  }

  override fun closeOnNavMenuClick(): Boolean {
    return true
  }

  // Back presses are suppressed once the web app has loaded.
  override fun backPressActionForLoadedWebApp(): BackPressAction.Option {
    return BackPressAction.Option.SUPPRESS_BACK
  }

  override fun loggerName(): String {
    return "GiveSearchWebAppFragment"
  }

  // The given key is ignored in favour of createSubscriptionKey(). The relative URL is null when
  // the argument is absent.
  override fun newSubscriptionInstance(
    key: Subscription.SubscriptionKey,
    data: SubscriptionCallback?,
  ): RestWebAppSubscription {
    return RestWebAppSubscription(
      createSubscriptionKey(),
      data,
      arguments?.getString("com.lannelor.impact.web.relativeurl", null))
  }

  fun searchTextChanged(searchText: String) {
    // Text is dropped while there is no subscription.
    subscription?.applySearchText(searchText)
  }

  fun searchHintChanged(searchHint: String) {
    val activity = getActivity()
    m_searchHint = searchHint
    // The hint is stored even without a matching host, and onAttachGuarded applies it later.
    if (activity is GiveSearchWebAppActivity) {
      activity.searchHintChanged(searchHint)
    }
  }

  fun searchHint(): String {
    return m_searchHint ?: defaultSearchHint()
  }
}
