/*
 * Hosts an MtaActLogic and hands it the fragment's lifecycle callbacks, alert updates, activity
 * results, key presses, dialog requests and back navigation. The logic is only built in
 * onViewCreatedGuarded, so any forwarded call made before then does nothing because of the
 * null-safe calls. Resume and save-state run the superclass first and then the logic, while pause
 * runs the logic first; destroy runs the superclass, then the logic, and then hides the soft
 * keyboard. The "open_in_root" argument decides whether the toolbar shows the menu opener or a
 * back arrow.
 */
package com.lannelor.activity.mta

import alerts.AlertInfo
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.BaseFragment
import com.lannelor.activity.main.RootContainerActivity
import com.lannelor.activity.navmenu.NavigationBase
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.configmenu.IPageConfigurable
import com.lannelor.shared.activity.mta.IMtaProvider
import com.lannelor.shared.activity.mta.IMtaSubscription
import com.lannelor.shared.activity.mta.MtaActLogic
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.TwsToolbar
import com.lannelor.shared.util.BaseUIUtil

class MtaFragment : BaseFragment<MtaSubscription>(), IMtaProvider, RootContainerActivity.IRootContainerFragment, IPageConfigurable {

	override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): MtaSubscription {
		return MtaSubscription(key)
	}

	private var m_logic: MtaActLogic? = null

	override fun configItemsPresent(): Boolean = allowFeedback()

	override fun onCreateGuarded(savedInstanceState: Bundle?) {
	}

	override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// The retained root view is reused when one exists, so the layout is inflated only the
		// first time; passing false leaves attaching the view to the fragment framework.
		var rootView = rootView()
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.mta, container, false) as ViewGroup
		}
		return rootView
	}

	override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
		// When the logic reports that processing is done, the nav menu is opened as if BACK had
		// been pressed; the cast requires the host activity to be a BaseActivity.
		m_logic = object : MtaActLogic(this, subscription()) {
			override fun processingDoneCanClose() {
				getActivityIfSafe()?.let {
					NavigationBase.openNavMenuIfNecessary(KeyEvent.KEYCODE_BACK, it, (it as BaseActivity<*>).navigationDrawer())
				}
			}
		}
		accessor()?.setNavigationType(if (isNavigationRoot()) TwsToolbar.defaultMenuOpener() else TwsToolbar.NavDefaultDrawable.BACK)
	}

	override fun onResumeGuarded() {
		super.onResumeGuarded()
		m_logic?.onResumeGuarded()
	}

	override fun onSaveInstanceGuarded(outState: Bundle) {
		super.onSaveInstanceGuarded(outState)
		m_logic?.onSaveInstanceStateGuarded(outState)
	}

	override fun onPauseGuarded() {
		m_logic?.onPause()
		super.onPauseGuarded()
	}

	override fun onDestroyGuarded() {
		super.onDestroyGuarded()
		m_logic?.onDestroyGuarded()
		activity?.let { BaseUIUtil.hideSoftKeyboard(it) }
	}

	override fun updateFromAlertInfo(alertInfo: AlertInfo) {
		m_logic?.updateFromAlertInfo(alertInfo)
	}

	override fun alertSubmited() {
		m_logic?.alertSubmited()
	}

	override fun addContract() {
		m_logic?.addContract()
	}

	override fun subscription(): IMtaSubscription = getOrCreateSubscription() as IMtaSubscription

	override fun onActivityResultGuarded(requestCode: Int, responseCode: Int, data: Intent?) {
		m_logic?.onActivityResult(requestCode, responseCode, data)
	}

	override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
		// Returns false when the logic has not been created yet, so the key is reported as
		// unhandled.
		return m_logic?.onKeyDown(keyCode) ?: false
	}

	override fun isPrivacyModeToggleEnabled(): Boolean {
		return false
	}

	override fun onCreateDialog(dialogId: Int, args: Bundle?, activity: Activity): Dialog? {
		// The logic gets the first chance to build the dialog; if it returns null, BaseFragment's
		// implementation is used, named explicitly with super<BaseFragment>.
		m_logic?.let {
			val dialog = it.onCreateDialog(dialogId, activity)
			if (dialog != null) {
				return dialog
			}
		}
		return super<BaseFragment>.onCreateDialog(dialogId, args, activity)
	}

	override fun supportsWideScreen(): Boolean {
		return false
	}

	override fun getTitle(): String = L.getString(R.string.TRADING_ASSISTANT)

	/**
	 * This is true only when the fragment has no arguments bundle; if a bundle exists but lacks
	 * the key, Bundle.getBoolean yields false.
	 */
	override fun isNavigationRoot(): Boolean = arguments?.getBoolean("open_in_root") ?: true

	/**
	 * The callback runs at once only when the logic's onBackPressed returns true; with no logic it
	 * never runs, and the method returns true in every case.
	 */
	override fun navigateAway(executeOnDataSafe: Runnable?): Boolean {
		m_logic?.let {
			if (it.onBackPressed(false, executeOnDataSafe)) {
				executeOnDataSafe?.run()
			}
		}
		return true
	}

	override fun allowNotificationsOnToolbar(): Boolean {
		return false
	}

}
