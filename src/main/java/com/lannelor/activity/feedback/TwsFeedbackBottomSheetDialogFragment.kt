/*
 * Shows a bottom sheet where the user picks a feedback type (like, dislike, suggestion or bug) and
 * then writes and sends it through an embedded TwsFeedbackFragment. Each pick replaces the child
 * fragment with a new one and activates the matching button. The pick also shows the send and
 * cancel buttons. The dialog's own arguments bundle is handed to each child as its arguments. It
 * carries the chosen emoji, the IS_NEW_UI flag and the text typed so far, so switching types or
 * recreating the dialog keeps that state. Callers open it through show or showDialog under TAG.
 */
package com.lannelor.activity.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction

import com.lannelor.handydsa.R
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment

import u4.EmojIcon

class TwsFeedbackBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {
    // cancel => Close Button to dismiss...
    // like, disslike, bug, suggestion = emojicon
    private var m_cancel: Button? = null
    /**
     * updateFeedbackFragment makes the send and cancel buttons visible.
     */
    private var m_send: Button? = null
    private var m_like: Button? = null
    private var m_disllike: Button? = null
    private var m_suggestion: Button? = null
    private var m_bug: Button? = null

    private var m_header: LinearLayout? = null

    /**
     * Null until the first type is picked, then replaced by a new instance on each pick.
     */
    private var m_feedbackFragment: TwsFeedbackFragment? = null

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the dialog adds the view itself.
        val view: View = inflater.inflate(R.layout.feedback_bottom_sheet_dialog, container, false)
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val arguments = arguments
        // Stores the current text in arguments so the reselection in onViewCreated can pass it to
        // the new child. Nothing is stored when arguments is null.
        arguments?.putString("com.lannelor.activity.text", m_feedbackFragment?.feedbackText())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        m_header = view.findViewById<LinearLayout>(R.id.header)
        val close = view.findViewById<ImageView>(R.id.close)
        close?.setOnClickListener(View.OnClickListener { dismiss() })
        m_like = view.findViewById(R.id.like)
        m_disllike = view.findViewById(R.id.do_not_like)
        m_suggestion = view.findViewById(R.id.suggestion)
        m_bug = view.findViewById(R.id.bug)

        // will get fed back to fragment as this is only used for ui...
        // use TwsFeedbackFragment for the feedback..
        val feedbackListener = View.OnClickListener { v ->
            val id: Int = v.id
            // Maps the tapped view's id to its EmojIcon by comparing it against each of the four
            // buttons in turn.
            if (id == m_like!!.id) updateFeedbackFragment(EmojIcon.LIKE) else if (id == m_disllike!!.id) updateFeedbackFragment(EmojIcon.DISLIKE) else if (id == m_suggestion!!.id) updateFeedbackFragment(EmojIcon.SUGGESSTION) else if (id == m_bug!!.id) updateFeedbackFragment(EmojIcon.BUG)
        }
        m_like?.setOnClickListener(feedbackListener)
        m_disllike?.setOnClickListener(feedbackListener)
        m_suggestion?.setOnClickListener(feedbackListener)
        m_bug?.setOnClickListener(feedbackListener)
        m_send = view.findViewById(R.id.send)
        m_cancel = view.findViewById(R.id.cancel)

        // will fire off the request...
        // will dismiss on post...
        m_send?.setOnClickListener(View.OnClickListener {
            // Asks the current child to send and then closes. If no type has been picked,
            // m_feedbackFragment is null, so the dialog only closes.
            m_feedbackFragment?.sendUserFeedback()

            // dismiss...
            dismiss()
        })
        // dismiss without send...
        m_cancel?.setOnClickListener(View.OnClickListener { dismiss() })
        // Reselects a type that is already in the arguments, either supplied by the caller or left
        // by an earlier pick.
        if (arguments != null && requireArguments().containsKey("impact.feedback.emojicon")) {
            val emojIcon: EmojIcon = requireArguments().getSerializable("impact.feedback.emojicon") as EmojIcon
            updateFeedbackFragment(emojIcon)
        }
    }

    private fun updateFeedbackFragment(emojIcon: EmojIcon) {
        // Creates an empty arguments bundle so the puts below are not lost.
        if (getArguments() == null) setArguments(Bundle())
        getArguments()?.putSerializable("impact.feedback.emojicon", emojIcon)
        getArguments()?.putBoolean("IS_NEW_UI", true)
        // Carries text over from the child being replaced. For example, text typed under LIKE is
        // still there after tapping BUG.
        if (m_feedbackFragment != null) getArguments()?.putString("com.lannelor.activity.text", m_feedbackFragment?.feedbackText())
        m_feedbackFragment = TwsFeedbackFragment()
        // The child receives the very Bundle this dialog uses as its arguments, not a copy made
        // here.
        m_feedbackFragment!!.setArguments(getArguments())
        val fragmentTransaction: FragmentTransaction = getChildFragmentManager().beginTransaction()
        // Replacing with FEEDBACK_TAG keeps a single child in fragment_holder. commit() applies
        // the change asynchronously.
        fragmentTransaction.replace(R.id.fragment_holder, m_feedbackFragment!!, FEEDBACK_TAG)
        fragmentTransaction.commit()
        m_send?.setVisibility(View.VISIBLE)
        m_cancel?.setVisibility(View.VISIBLE)
        // Compares enum constants by identity, so only the chosen button ends up activated.
        m_like?.setActivated(emojIcon === EmojIcon.LIKE)
        m_disllike?.setActivated(emojIcon === EmojIcon.DISLIKE)
        m_suggestion?.setActivated(emojIcon === EmojIcon.SUGGESSTION)
        m_bug?.setActivated(emojIcon === EmojIcon.BUG)
    }

    companion object {
        const val FEEDBACK_TAG = "TwsFeedbackFragment"
        const val TAG = "TwsFeedbackBottomSheetDialogFragment"

        @JvmStatic
        fun show(activity: AppCompatActivity) {
            showDialog(activity)
        }

        fun showDialog(supportActivity: AppCompatActivity) {
            val dialog = TwsFeedbackBottomSheetDialogFragment()
            dialog.show(supportActivity.getSupportFragmentManager(), TAG)
        }
    }
}
