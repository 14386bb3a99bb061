/*
 * Shows a feedback form whose hint and type label depend on an EmojIcon argument, and sends the
 * typed text and screenshot switch state to the host activity's feedback logic.
 * onViewCreatedGuarded binds the input and switch, picks a type string from the EmojIcon, then
 * uses the IS_NEW_UI flag to either show that string as a label above the input or format it into
 * the hint, and finally prefills the text. feedbackText and both send methods read the lateinit
 * views, so they work only after the view has been created.
 */
package com.lannelor.activity.feedback

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.BaseFragment
import com.lannelor.handydsa.R
import u4.EmojIcon
import localization.ResourceStrings
import subscription.Subscription

class TwsFeedbackFragment : BaseFragment<Subscription<Activity?>>() {

    /**
     * Set in onViewCreatedGuarded; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var m_feedbackInput: EditText
    private lateinit var m_includeScreenShot: SwitchCompat

    /**
     * Returns Subscription.NULL_SUBSCRIPTION whatever key or extraData is passed.
     */
    override fun createSubscription(key: Subscription.SubscriptionKey, vararg extraData: Any?): Subscription<Activity?> {
        return Subscription.NULL_SUBSCRIPTION
    }

    /**
     * Returns the input's current text, which may be empty.
     */
    fun feedbackText(): String {
        return m_feedbackInput.text.toString()
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        return inflater.inflate(R.layout.feedback_fragment, group, false)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        m_feedbackInput = view.findViewById(R.id.feedback_input)
        m_includeScreenShot = view.findViewById(R.id.includeScreenShot)

        // Arguments must exist and hold an EmojIcon under this key: requireArguments throws if
        // there are none, and a missing value makes the cast of null to the non-null EmojIcon
        // fail.
        val emojIcon = requireArguments().getSerializable("impact.feedback.emojicon") as EmojIcon
        val typeText = when (emojIcon) {
            EmojIcon.SUGGESSTION, EmojIcon.GENERAL -> {
                ResourceStrings.getString(R.string.FEEDBACK_HINT_SUGGESTION)
            }
            EmojIcon.LIKE -> {
                ResourceStrings.getString(R.string.FEEDBACK_HINT_LIKE)
            }
            EmojIcon.DISLIKE -> {
                ResourceStrings.getString(R.string.FEEDBACK_HINT_DISLIKE)
            }
            EmojIcon.BUG -> {
                ResourceStrings.getString(R.string.FEEDBACK_HINT_BUG)
            }
        }

        // The new design shows the feedback type above the input and uses a universal hint
        val feedbackType = view.findViewById<TextView>(R.id.feedback_type)
        // The "== true" check means missing arguments or an absent flag fall to the older layout,
        // since getBoolean then gives false.
        if (arguments?.getBoolean(IS_NEW_UI) == true) {
            feedbackType.visibility = View.VISIBLE
            feedbackType.text = typeText
            m_feedbackInput.setHint(ResourceStrings.getString(R.string.FEEDBACK_INPUT_UNIVERSAL_HINT))
        } else {
            feedbackType.visibility = View.GONE
            // For example, with EmojIcon.BUG the hint is FEEDBACK_INPUT_HINT with the
            // FEEDBACK_HINT_BUG text filled in.
            m_feedbackInput.setHint(ResourceStrings.getFormattedString(R.string.FEEDBACK_INPUT_HINT, typeText))
        }

        // Prefills any text passed in the arguments; when the key is absent, getString returns
        // null.
        m_feedbackInput.setText(arguments?.getString("com.lannelor.activity.text"))
    }

    override fun onCreateGuarded(savedInstanseState: Bundle?) {

    }

    /**
     * The host activity must be a BaseActivity, or the cast throws ClassCastException.
     */
    fun sendUserFeedback() {
        (activity as BaseActivity<*>).orCreateFeedbackLogic.sendFeedback(
            m_feedbackInput.text.toString(),
            m_includeScreenShot.isChecked
        )
    }

    /**
     * Same inputs as sendUserFeedback, but routed to sendFeedbackAndClose.
     */
    fun sendUserFeedbackAndCloseScreen() {
        (activity as BaseActivity<*>).orCreateFeedbackLogic.sendFeedbackAndClose(
            m_feedbackInput.text.toString(),
            m_includeScreenShot.isChecked
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Argument flag that switches the feedback fragment to the new design.
         */
        const val IS_NEW_UI = "IS_NEW_UI"
    }
}
