/*
 * Collects feedback text and a screenshot choice. After the view is inflated, it reads the
 * EmojIcon from its arguments and builds the input hint from it. When the hosting activity calls
 * sendUserFeedback, the method reads both views and passes their values to the activity's feedback
 * logic. The fragment needs no live data, so its subscription is the null subscription.
 * sendUserFeedback depends on onViewCreatedGuarded having run first, because the lateinit views
 * are assigned there.
 */
package com.lannelor.impact.feedback

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.BaseFragment
import com.lannelor.handydsa.R
import resources.ResourceStrings
import subscription.Subscription
import emoji.EmojIcon

class ImpactFeedbackFragment : BaseFragment<Subscription<Activity>>() {
  private lateinit var m_feedbackInput: EditText
  private lateinit var m_includeScreenShot: SwitchCompat

  override fun createSubscription(
    key: Subscription.SubscriptionKey,
    vararg args: Any?
  ): Subscription<Activity> = Subscription.NULL_SUBSCRIPTION

  override fun onCreateGuarded(savedInstanceState: Bundle?) {}

  override fun onCreateViewGuarded(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.impact_feedback_fragment, container, false)
  }

  override fun onViewCreatedGuarded(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreatedGuarded(view, savedInstanceState)

    m_feedbackInput = view.findViewById(R.id.feedback_input)
    m_includeScreenShot = view.findViewById(R.id.includeScreenShot)

    // requireArguments throws when no arguments are set, and the cast fails if the extra is
    // missing or is not an EmojIcon; createIntent stores it under this key.
    val emoji = requireArguments().getSerializable("impact.feedback.emojicon") as EmojIcon

    // GENERAL reuses the suggestion hint. Any other value gives an empty string, so nothing is
    // inserted into the formatted input hint.
    val emojiFeedback =
      when (emoji) {
        EmojIcon.LIKE -> ResourceStrings.getString(R.string.IMPACT_FEEDBACK_HINT_LIKE)
        EmojIcon.DISLIKE -> ResourceStrings.getString(R.string.IMPACT_FEEDBACK_HINT_DISLIKE)
        EmojIcon.SUGGESSTION -> ResourceStrings.getString(R.string.IMPACT_FEEDBACK_HINT_SUGGESTION)
        EmojIcon.GENERAL -> ResourceStrings.getString(R.string.IMPACT_FEEDBACK_HINT_SUGGESTION)
        else -> ""
      }

    m_feedbackInput.hint = ResourceStrings.getFormattedString(R.string.IMPACT_FEEDBACK_INPUT_HINT, emojiFeedback)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  fun sendUserFeedback() {
    // This must run while the fragment is attached to a BaseActivity host; otherwise the cast
    // throws.
    val activity = getActivity() as BaseActivity<*>
    val feedbackLogic = activity.getOrCreateFeedbackLogic()
    // The typed text is sent as the title, and it is an empty string if nothing was typed.
    val title = m_feedbackInput.text.toString()

    val isScreenshotIncluded = m_includeScreenShot.isChecked

    feedbackLogic.sendFeedback(title, isScreenshotIncluded)
  }
}
