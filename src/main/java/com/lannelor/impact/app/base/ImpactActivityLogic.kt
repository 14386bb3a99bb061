/*
 * Adds this app's behaviour to the shared activity logic: the complete-application prompt, the
 * navigation drawer type and two toolbar chooser panels. Both chooser helpers go through
 * addToolToToolbar. It adds a panel only when none with that name is in the toolbar yet, and it
 * clears the other tool views first.
 */
package com.lannelor.impact.app.base

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.BaseActivityLogic
import com.lannelor.activity.base.ITwsToolbarAccessor
import com.lannelor.activity.navmenu.NavigationDrawer
import com.lannelor.handydsa.R
import com.lannelor.impact.dialogs.openaccount.ImpactCompleteApplicationBottomSheetDialog
import com.lannelor.impact.navigation.ImpactNavigationDrawer
import com.lannelor.shared.activity.alerts.AlertsDialogFactory
import com.lannelor.shared.i18n.L

open class ImpactActivityLogic(activityInterface: BaseActivityLogic.IBaseActivity) : BaseActivityLogic(activityInterface) {
	override fun displayCompleteYourApplicationComponent(activity: Activity) {
		// When the dialog may be shown but the activity is not a FragmentActivity, nothing happens
		// and the feature intro is not checked either.
		if (ImpactCompleteApplicationBottomSheetDialog.canBeShown()) {
			if (activity is FragmentActivity) {
				val fragmentMgr: FragmentManager = activity.getSupportFragmentManager()
				ImpactCompleteApplicationBottomSheetDialog.displayIfNeeded(fragmentMgr, R.string.IMPACT_COMPLETEAPP_HEADLINE_1)
			}
		} else if (activity is AlertsDialogFactory.IFeatureIntroAwareActivity) {
			(activity as AlertsDialogFactory.IFeatureIntroAwareActivity).checkFeatureIntro()
		}
	}

	override fun getNavigationDrawer(drawerView: View?, activity: BaseActivity<*>): NavigationDrawer {
		return ImpactNavigationDrawer(drawerView, activity)
	}

	companion object {
		fun addAccountChooserToToolbar(activity: ITwsToolbarAccessor?) {
			if (activity != null) {
				addToolToToolbar(activity,
						"acc_chooser",
						R.layout.impact_account_chooser_panel,
						L.getDimensionPixels(R.dimen.impact_account_chooser_width),
						0,
						0)
			}
		}

		/**
		 * Uses the same width as the account chooser, but with an end margin of impact_s where the
		 * account chooser has 0.
		 */
		fun addExchangeToToolbar(activity: ITwsToolbarAccessor?) {
			if (activity != null) {
				addToolToToolbar(activity,
						"exchange_chooser",
						R.layout.impact_exchange_chooser_panel,
						L.getDimensionPixels(R.dimen.impact_account_chooser_width),
						0,
						L.getDimensionPixels(R.dimen.impact_s))
			}
		}

		fun addToolToToolbar(activity: ITwsToolbarAccessor, toolName: String, layoutId: Int, width: Int, start: Int, end: Int) {
			val accountChooserViews = activity.findViewInToolbar(toolName)
			// The name lookup makes repeated calls add nothing. Because the other tool views are
			// cleared, adding the exchange chooser removes the account chooser and the reverse.
			if (accountChooserViews.isEmpty()) {
				// replace the current tool views with the new one in the right corner
				activity.clearToolbarToolViews()
				activity.addToolbarCustomToolView(layoutId, width, ViewGroup.LayoutParams.WRAP_CONTENT, start, end, Gravity.END, toolName)
				activity.refreshToolbar()
			}
		}
	}
}
