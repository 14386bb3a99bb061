/*
 * Base bottom sheet that opens a browser-based event trading flow through SSO. Subclasses supply
 * the tag, the arguments data and the SSO parameters. Lifecycle calls are forwarded to a
 * BaseFragmentLogic. The subscription is created before inflation and receives the subclass data
 * once the view exists. The title, subtitle and message views are set in onViewCreated. setTitle,
 * setSubtitle and setMessage are meant for subclasses to call after super.onViewCreated; called
 * earlier, the lateinit fields throw.
 */
package com.lannelor.impact.app.eventtrader

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.lannelor.activity.base.BaseFragmentLogic
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.base.ISharedBaseActivity
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import control.Control
import ssoserver.SsoAction
import utils.FeaturesHelper

abstract class EventTraderBottomSheetDialog<T : Parcelable?> : TwsBottomSheetDialogFragment(), IBaseFragment {

	/**
	 * Shared fragment lifecycle handling, tied to this fragment from construction.
	 */
	private val m_logic: BaseFragmentLogic = BaseFragmentLogic(this)

	/**
	 * Built lazily with its key, and both are cleared in onDestroy, so a later getSubscription
	 * builds a fresh pair.
	 */
	private var m_subscription: EventTraderDialogSubscription? = null
	private var m_subscriptionKey: BaseSubscription.SubscriptionKey? = null

    private lateinit var m_content: View
    private lateinit var m_title: TextView
    private lateinit var m_subtitle: TextView
    private lateinit var m_message: TextView

	override fun onAttach(context: Context) {
		super.onAttach(context)
		m_logic.onAttach()
	}

	override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		// Creates the subscription before inflation so that onViewCreated can pass it data.
		getSubscription()
		val v: View = inflater.inflate(R.layout.impact_event_trader_bottom_sheet, container, false)
		m_content = v
		val open: TextView? = v.findViewById(R.id.et_open)
		if (open != null) {
			open.setText(FeaturesHelper.ABStrings.forecastTraderLabel(false))
		}

		return m_content
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Passes the subclass data, read from the arguments, to the subscription created in
		// onCreateViewGuarded.
		m_subscription?.setData(subscriptionData())

		m_title = m_content.findViewById(R.id.et_title)
		m_subtitle = m_content.findViewById(R.id.et_subtitle)
		m_message = m_content.findViewById(R.id.et_message)

		// Goes through m_content, which onCreateViewGuarded has already set.
		val openView: View? = findViewById(R.id.et_open)
		openView?.setOnClickListener(
				{ v ->
					AssoAuthenticator.openBrowser(v.getContext(),
							SsoAction.eventTrader().extraParams(ssoParams()))
				}
		)

		val contractsAllowed: Boolean = Control.instance().allowedFeatures().eventContractsAllowed()

		// When event contracts are not allowed the open button is hidden, but its click listener
		// stays attached.
		if (openView != null) {
			openView.setVisibility(if (contractsAllowed) View.VISIBLE else View.GONE)
		}
	}

	override fun onResume() {
		super.onResume()
		m_logic.onResume()
	}

	override fun onPause() {
		super.onPause()
		m_logic.onPause()
	}

	override fun onStop() {
		super.onStop()
		m_logic.onStop()
	}

	override fun onDestroy() {
		super.onDestroy()
		m_subscriptionKey = null
		m_subscription = null
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// Logic teardown happens with the view; the subscription fields are cleared later, in
		// onDestroy.
		m_logic.onDestroy()
	}

	override fun onPrepareDialog(id: Int, dialog: Dialog?, args: Bundle?): Boolean {
		return false
	}

	override fun onResultCancel() {
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		m_logic.onSaveInstanceState()
	}

	override fun getSubscription(): BaseSubscription? {
		if (m_subscription == null) {
			m_subscription = EventTraderDialogSubscription(subscriptionKey())
		}
		return m_subscription
	}

	override fun getFragment(): Fragment {
		return this
	}

	override fun findViewById(id: Int): View? {
		return m_content.findViewById(id)
	}

	override fun locateSubscription(): BaseSubscription? {
		return m_subscription
	}

	fun show(fragmentManager: FragmentManager) {
		show(fragmentManager, tag())
	}

	fun setTitle(title: String) {
		m_title.setText(title)
	}

	fun setSubtitle(subtitle: String) {
		m_subtitle.setText(subtitle)
	}

	fun setMessage(message: String) {
		val eventContractsAllowed: Boolean = Control.instance().allowedFeatures().eventContractsAllowed()
		// When event contracts are not allowed, the caller's message is replaced by the
		// not-supported text.
		val newMessage: String = if (!eventContractsAllowed) L.getString(R.string.FORECAST_TRADER_IS_NOT_SUPPORTED_AB, FeaturesHelper.ABStrings.forecastTraderLabel(false)) else message
		m_message.setText(newMessage)
	}

	/**
	 * If the fragment is attached, the key is nested under the activity's key, otherwise it is
	 * built from the tag alone. The key is then cached. The activity must implement
	 * ISharedBaseActivity, or the cast throws.
	 */
	private fun subscriptionKey(): BaseSubscription.SubscriptionKey {
		if (m_subscriptionKey == null) {
			val activity: FragmentActivity? = activity
			if (activity != null) {
				val activityKey: BaseSubscription.SubscriptionKey? = (activity as ISharedBaseActivity).createSubscriptionKey()
				m_subscriptionKey = BaseSubscription.SubscriptionKey(tag(), activityKey)
			} else {
				m_subscriptionKey = BaseSubscription.SubscriptionKey(tag())
			}
		}
		return m_subscriptionKey as BaseSubscription.SubscriptionKey
	}

	abstract fun ssoParams(): Map<String?, String?>?
	abstract fun subscriptionData(): T
    /**
     * Also used as the FragmentManager tag in show.
     */
    abstract fun tag(): String?
}
