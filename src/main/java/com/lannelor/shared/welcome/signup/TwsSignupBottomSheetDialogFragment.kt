/*
 * Shows a bottom sheet of signup choices and forwards the chosen one to an optional
 * OnWelcomeFragmentListener, then dismisses itself. onCreateViewGuarded inflates the layout.
 * onViewCreated fills two link texts and two account buttons and wires their clicks. The
 * joint/trust button does not forward directly: it opens dialog 213, which onCreateDialog builds
 * as a confirmation, and only its positive button sends NonIndividual. The show helper creates the
 * sheet, sets the listener and adds it under TAG.
 */
package com.lannelor.shared.welcome.signup

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.FragmentActivity
import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.ui.component.ChevronView
import com.lannelor.shared.ui.component.LinkTextView
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.LinksUtils
import control.Control

/**
 *
 * This DialogFragment is used to present an overview of signup flows.
 *
 * @see OnWelcomeFragmentListener
 */
class TwsSignupBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {
	/**
	 * Stays null until signupListener is called. Every click uses a safe call, so without a
	 * listener a click only dismisses the sheet.
	 */
	private var m_signupListener: OnWelcomeFragmentListener? = null

	override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return inflater.inflate(R.layout.signup_bottomsheet_dialog, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// The safe call skips this link if the layout lacks it. Tapping it treats the user as an
		// existing account holder: onTradeClicked is sent and the sheet closes.
		view.findViewById<LinkTextView>(R.id.already_have_account)?.apply {
			setText(BaseUIUtil.convertToStyledText(L.getString(R.string.DO_YOU_ALREADY_HAVE_IB_ACCOUNT, "")), TextView.BufferType.SPANNABLE)
			linkClickCallback({
				m_signupListener?.onTradeClicked()
				dismiss()
			}, true)
		}

		view.findViewById<LinkTextView>(R.id.want_continue_application)?.apply {
			setText(BaseUIUtil.convertToStyledText(L.getString(R.string.DO_YOU_WANT_CONTINUE_APPLICATION)), TextView.BufferType.SPANNABLE)
			linkClickCallback({
				m_signupListener?.onSignUpClicked(LinksUtils.TwsSignupType.ContinueApplication)
				dismiss()
			}, true)
		}

		// These buttons are not null-checked, so the layout must contain them and their title and
		// buttonIcon children. Otherwise the calls below throw NullPointerException.
		view.findViewById<View>(R.id.individual_account).apply {
			this.background = AppCompatResources.getDrawable(context, R.drawable.signup_bottomsheet_btn_individual_bg)
			// title and buttonIcon are looked up inside this button, so both buttons can reuse the
			// same child ids.
			findViewById<TextView>(R.id.title).setText(L.getString(R.string.INDIVIDUAL))
			findViewById<TextView>(R.id.title).setTextColor(BaseUIUtil.getColorFromTheme(context, R.attr.primary_text))
			findViewById<ImageView>(R.id.buttonIcon).setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.person))
			this.setOnClickListener {
				m_signupListener?.onSignUpClicked(LinksUtils.TwsSignupType.Individual)
				dismiss()
			}
		}

		view.findViewById<View>(R.id.joint_trust_account).apply {
			this.background = AppCompatResources.getDrawable(context, R.drawable.signup_bottomsheet_btn_non_individual_bg)
			findViewById<TextView>(R.id.title).setText(L.getString(R.string.JOINT_TRUST_RETIREMENT_INSTITUTIONAL))
			findViewById<TextView>(R.id.title).setTextColor(BaseUIUtil.getColorStateListFromTheme(context, R.attr.sign_up_non_individual_text_color))
			findViewById<ImageView>(R.id.buttonIcon).setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.person_group))
			findViewById<ChevronView>(R.id.chevron).color(BaseUIUtil.getColorFromTheme(context, R.attr.sign_up_non_individual_text_color))
			// Only this button hides its sub_title; the individual button leaves it as the layout
			// defines it.
			BaseUIUtil.visibleOrGone(findViewById<View>(R.id.sub_title), false)
			// Shows a confirmation first instead of forwarding right away. The id 213 must match
			// the case in onCreateDialog.
			this.setOnClickListener {
				showDialog(213)
			}
		}
	}

	override fun onCreateDialog(dialogId: Int): Dialog? {
		when (dialogId) {
			213 -> {

				return BaseUIUtil.createDialogBuilder(activity)
					.setTitle(R.string.HEADS_UP)
					.setMessage(L.getString(R.string.ACCOUNTS_SETUP_OCCURS_IN_BROWSER_2, Control.getWhitelabeledAppName()))
					.setPositiveButton(L.getString(R.string.START_SETUP)) { _, _ ->
						m_signupListener?.onSignUpClicked(LinksUtils.TwsSignupType.NonIndividual)
						// Confirming forwards NonIndividual and closes the sheet. The negative
						// button only closes the dialog and leaves the sheet open.
						resetWarningState()
					}
					.setNegativeButton(L.getString(R.string.CANCEL)) { _, _ -> }
					.create()
			}
		}
		// Any id other than 213 yields no dialog.
		return null
	}

	private fun resetWarningState() {
		dismiss()
	}

	/**
	 * Replaces any earlier listener; passing null stops all forwarding.
	 */
	fun signupListener(m_signupListener: OnWelcomeFragmentListener?) {
		this.m_signupListener = m_signupListener
	}

	companion object {
		const val TAG = "TwsSignupBottomSheetDialogFragment"
		@JvmStatic
		fun show(activity: FragmentActivity, listener: OnWelcomeFragmentListener?) {
			// Each call builds a new sheet. The listener is set before the fragment is added.
			val fragment = TwsSignupBottomSheetDialogFragment()
			fragment.signupListener(listener)
			fragment.show(activity.supportFragmentManager, TAG)
		}
	}
}
