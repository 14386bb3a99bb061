/*
 * Builds the help and feedback settings screen: a Help category made from server-supplied links,
 * and a Feedback category whose entries depend on the feedback and rating permissions, plus a
 * rating banner in the layout. The base class first calls addPreferencesImpl to fill the holder
 * list and then setClickListeners. setClickListeners attaches handlers by the same string keys the
 * holders were created with, so a key must match in both places. Link entries get their handlers
 * from setClicksFromLinks, and the three feedback keys get their own.
 */
package com.lannelor.activity.navmenu.accountmenu

import android.os.Bundle
import android.view.View

import androidx.preference.Preference

import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.navmenu.HelpListMenuExpandableHelper
import com.lannelor.activity.rating.RatingActivity
import com.lannelor.activity.melneno.restapiwebapp.uservoice.UserVoiceActivity
import com.lannelor.handydsa.Client
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.config.SettingsBuilder
import com.lannelor.shared.app.BaseClient
import com.lannelor.shared.i18n.L
import com.lannelor.shared.intro.FeedbackUtils
import com.lannelor.shared.persistent.UserPersistentStorage
import com.lannelor.shared.util.BaseUIUtil

import control.Control

import java.util.ArrayList

import links.LinkType

class AccountMenuHelpFeedbackFragment : AccountMenuSubFragment() {

  override fun linksType(): String {
    // White-labeled builds request the "private_label" link set instead of the standard about
    // links.
    return if (Control.whiteLabeled()) "private_label" else LinkType.ABOUT_NEW.linkType()
  }

  override fun helper(): HelpListMenuExpandableHelper {
    return HelpListMenuExpandableHelper()
  }

  override fun addPreferencesImpl(prefList: ArrayList<SettingsBuilder.PrefHolder>) {
    val linkPrefs = ArrayList<SettingsBuilder.PrefHolder>()
    addItemsFromLinks(linkPrefs)
    // The Help category is added only when the links produced at least one entry, so no empty
    // header appears.
    if (!linkPrefs.isEmpty()) {
      val help = SettingsBuilder.PrefHolder(
        "",
        L.getString(R.string.HELP), null, null,
        R.layout.settings_category, SettingsBuilder.SettingType.CATEGORY
      )
      help.setM_childPrefs(linkPrefs)
      prefList.add(help)
    }

    val allowFeedback = allowFeedback()
    val allowRating = FeedbackUtils.allowRatingSolicitation()
    // The category appears if either permission holds; with rating allowed but feedback not, it
    // holds at most the beta tester entry, and possibly no entries at all.
    if (allowFeedback || allowRating) {
      val send = SettingsBuilder.PrefHolder(
        "",
        L.getString(R.string.FEEDBACK), null, null,
        R.layout.settings_category, SettingsBuilder.SettingType.CATEGORY
      )
      val feedbackItems = ArrayList<SettingsBuilder.PrefHolder>()

      if (allowFeedback) {
        feedbackItems.add(
          SettingsBuilder.PrefHolder(
            "SEND_FEEDBACK",
            L.getString(R.string.SEND_FEEDBACK), R.drawable.ic_feedback, SettingsBuilder.SettingType.TINTED
          )
        )
      }
      if (allowRating) {
        // Rating permission alone is not enough here: the beta tester entry also requires
        // BaseUIUtil's device check to return false.
        if (!BaseUIUtil.isAmazonDevice()) {
          feedbackItems.add(
            SettingsBuilder.PrefHolder(
              "BETA_TESTER",
              L.getString(R.string.BETA_TESTER),
              R.drawable.ic_beta, SettingsBuilder.SettingType.TINTED
            )
          )
        }
      }
      // Feature requests need the feedback permission and a user who is not a demo user.
      if (allowFeedback && !Client.instance().isDemoUser) {
        feedbackItems.add(
          SettingsBuilder.PrefHolder(
            "REQUEST_A_FEATURE",
            L.getString(R.string.REQUEST_A_FEATURE),
            R.drawable.ic_feature_request, SettingsBuilder.SettingType.TINTED
          )
        )
      }
      send.setM_childPrefs(feedbackItems)
      prefList.add(send)
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val enjoyingTheAppComponent = view.findViewById<View>(R.id.enjoying_the_app_component)
    // The banner follows the same rating flag used for the beta entry, and tapping it opens
    // RatingActivity.
    if (FeedbackUtils.allowRatingSolicitation()) {
      enjoyingTheAppComponent.visibility = View.VISIBLE
      enjoyingTheAppComponent.setOnClickListener {
        activity?.startActivity(
          BaseUIUtil.createIntent(context, RatingActivity::class.java)
        )
      }
    } else {
      enjoyingTheAppComponent.visibility = View.GONE
    }
  }

  override fun setClickListeners() {
    // Link handlers are set first; findPreference returns null for entries that the permission
    // checks left out, so their handlers are simply not attached.
    setClicksFromLinks()
    findPreference<Preference>("SEND_FEEDBACK")?.onPreferenceClickListener =
      Preference.OnPreferenceClickListener {
        // Records that the user gave feedback, then opens the feedback form tagged with
        // "Navigation Menu" as the source.
        UserPersistentStorage.instance().userGaveFeedback(true)
        (activity as BaseActivity<*>?)?.getOrCreateFeedbackLogic()!!.startFeedbackForm("Navigation Menu")
        true
      }
    findPreference<Preference>("BETA_TESTER")?.onPreferenceClickListener =
      Preference.OnPreferenceClickListener {
        // Opens a fixed testing URL and then sends a log tagged "BETA" to the server; returning
        // true marks the click as handled.
        Client.instance().openUrl("https://play.google.com/apps/testing/com.lannelor.handydsa", false)
        FeedbackUtils.sendLogToServer("BETA")
        true
      }
    findPreference<Preference>("REQUEST_A_FEATURE")?.onPreferenceClickListener =
      Preference.OnPreferenceClickListener {
        // Starts the activity whose intent UserVoiceActivity.prepareStartIntent prepares from the
        // hosting activity.
        activity?.startActivity(UserVoiceActivity.prepareStartIntent(activity!!))
        true
      }
  }

  override fun layoutResId(): Int {
    return R.layout.account_menu_help_feedback_fragment
  }
}
