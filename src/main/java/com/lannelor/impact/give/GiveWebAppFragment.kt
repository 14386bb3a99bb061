/*
 * Runs a Give web page in a scrolling layout and adds native toolbar controls. Each resume creates
 * one AccountSpinner per toolbar from the web app's init accounts; pause or destroy releases them.
 * The favorite button reflects m_addToFavorities, and a tap sends update_favorite to the web app
 * and redraws the button. Returning from a donation request refreshes the donation summary.
 */
package com.lannelor.impact.give

import base.BackPressAction
import base.ToolbarAccessor
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment
import com.lannelor.handydsa.R
import accounts.AccountSpinner
import accounts.AccountSpinnerHolder
import resources.ResourceStrings
import subscription.Subscription
import utils.RequestCodes
import utils.ViewUtils
import webapp.SubscriptionCallback
import types.WebAppType
import restapi.RestWebAppSubscription
import org.json.JSONObject

class GiveWebAppFragment : RestWebAppFragment<RestWebAppSubscription>() {
  /**
   * Releasing the spinners on pause keeps the next resume from adding a duplicate set.
   */
  private val m_accountSpinnerHolder = ArrayList<AccountSpinnerHolder>()

  /**
   * This stays null until updateFavoriteButton receives a state; no button is shown before then.
   */
  private var m_addToFavorities: Boolean? = null
  /**
   * A non-null value means an earlier button exists and must be removed before a new one is added.
   */
  private var m_addToFavoritiesViewList: List<View>? = null

  override fun getWebDrivenLayout(): Int {
    return R.layout.scrolling_web_driven_layout
  }

  override fun accountChooserRespectPrivacyMode(): Boolean {
    return false
  }

  override fun onCreateGuarded(savedInstanceState: Bundle?) {
    super.onCreateGuarded(savedInstanceState)
    retainInstance = true
    getOrCreateSubscription()
  }

  override fun webappType(): WebAppType {
    return WebAppType.RestApi_SSO
  }

  override fun backPressActionForLoadedWebApp(): BackPressAction.Option {
    return BackPressAction.Option.NATIVE_BACK
  }

  override fun closeOnNavMenuClick(): Boolean {
    return true
  }

  override fun screenNameForFeedback(): String {
    return super.screenNameForFeedback()
  }

  override fun loggerName(): String {
    return "GiveWebAppFragment"
  }

  override fun newSubscriptionInstance(
    key: Subscription.SubscriptionKey,
    callback: SubscriptionCallback?,
  ): RestWebAppSubscription {
    return RestWebAppSubscription(
      createSubscriptionKey(),
      callback,
      arguments?.getString("com.lannelor.impact.web.relativeurl", null),
    )
  }

  override fun onPauseGuarded() {
    super.onPauseGuarded()
    destroyAccSpinnerHolder()
  }

  override fun onDestroyGuarded() {
    super.onDestroyGuarded()
    // After a pause the list is already empty, so this call releases nothing.
    destroyAccSpinnerHolder()
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onResumeGuarded() {
    super.onResumeGuarded()

    val accountsData = webappInitData()?.accounts()

    val activity = getActivity() as BaseActivity<*>
    for (twsToolbar in activity.twsToolbars) {
      // One holder is created per toolbar: two toolbars give two spinners.
      m_accountSpinnerHolder.add(
        AccountSpinner(
          getActivity(),
          twsToolbar,
          accountsData,
          !accountChooserRespectPrivacyMode(),
        ),
      )
    }

    // The button is restored from the last known state, and nothing is shown while that state is
    // null.
    updateFavoriteButton(m_addToFavorities)
  }

  private fun destroyAccSpinnerHolder() {
    for (x in m_accountSpinnerHolder) {
      x.release()
    }
    m_accountSpinnerHolder.clear()
  }

  fun updateFavoriteButton(addToFavorites: Boolean?) {
    if (addToFavorites == null) {
      return
    }
    // The state is saved only when a toolbar accessor exists.
    accessor<ToolbarAccessor>()?.let { toolbar ->
      m_addToFavorities = addToFavorites

      if (m_addToFavoritiesViewList != null) {
        toolbar.removeToolbarToolView(FAVORITE_BUTTON_TAG)
      }
      m_addToFavoritiesViewList = toolbar.addToolbarToolView(
        if (addToFavorites) R.drawable.ic_select_checked else R.drawable.ic_select_add,
        FAVORITE_BUTTON_TAG)

      m_addToFavoritiesViewList?.forEach {
        val color = ViewUtils.colorAttr(it, R.attr.colorAccent)
        (it as ImageView).imageTintList = ColorStateList.valueOf(color)
        it.setOnClickListener {
          // Each tap sends the opposite state: a button showing true sends false.
          addCharityToFavorite(!addToFavorites)
        }
      }
    }
  }

  private fun addCharityToFavorite(addToFavorites: Boolean) {
    val json = JSONObject()
    // Example message: {"action":"update_favorite","data":{"is_favorite":true}}.
    json.put("action", "update_favorite")
    val dataJson = JSONObject()
    dataJson.put("is_favorite", addToFavorites)

    json.put("data", dataJson)

    sendToWebApp(json.toString())

    // The button is redrawn at once, without waiting for a reply from the web app.
    updateFavoriteButton(addToFavorites)
  }

  override fun onActivityResultGuarded(
    requestCode: Int,
    resultCode: Int,
    data: Intent?,
  ) {
    // Any result code triggers the refresh; only the request code is checked.
    if (requestCode == RequestCodes.DONATION) {
      sendToWebApp("{\"action\":\"refresh_donation_summary\"}")
    }
    super.onActivityResultGuarded(requestCode, resultCode, data)
  }

  override fun privacyModeWarningText(): String {
    return ResourceStrings.getFormattedString(R.string.PRIVACY_MODE_GENERAL_WARNING, ResourceStrings.getString(R.string.DONATIONS))
  }

  override fun privacyModeWarningDialogId(): Int {
    return 187
  }

  companion object {
    private const val FAVORITE_BUTTON_TAG = "GIVE_FAVORITE"
  }
}
