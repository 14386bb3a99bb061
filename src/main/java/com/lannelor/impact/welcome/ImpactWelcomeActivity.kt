/*
 * Hosts the welcome screen in a transparent, edge-to-edge window that is locked to portrait on
 * phones, and can open sign-up at once when launched with the sign-up flag. The companion's
 * startActivity puts that flag in the intent. onCreateGuarded reads it only on a fresh create, so
 * a restore after rotation or process death does not open sign-up again. Back is swallowed and
 * turned into an exit dialog through the showDialog and onCreateDialog pair, keyed by id 2. When
 * the user is not logged in, the promotion startup mode gets a callback that shows the promotion
 * bottom sheet.
 */
package com.lannelor.impact.welcome

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import com.lannelor.activity.base.ActivityStackCollapser
import com.lannelor.activity.ibkey.IbKeyActivity
import com.lannelor.activity.promotion.PromotionBottomSheetDialogFragment
import com.lannelor.handydsa.R
import com.lannelor.handydsa.TwsApp
import com.lannelor.impact.welcome.signup.SignUpActivity
import com.lannelor.shared.app.AppStartupParamsMgr
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.util.UIUtil
import control.AllowedFeatures
import utils.S

class ImpactWelcomeActivity : IbKeyActivity<ImpactWelcomeHostFragment>() {

    /**
     * Window and orientation setup runs before super.onCreateGuarded, so it is in place before the
     * base class carries on with creation.
     */
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        setFeatureFullscreen()

        val decorView = this.window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        this.window.statusBarColor = Color.TRANSPARENT

        if (!BaseUIUtil.isTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        super.onCreateGuarded(savedInstanceState)

        if (savedInstanceState == null && this.intent.getBooleanExtra(OPEN_SIGN_UP, false)) {
            S.log("ImpactWelcomeActivity.onCreateGuarded: request to start SignUp screen", true)
            startActivity(SignUpActivity.createIntent(this))
        }
    }

    override fun createHostFragment(): ImpactWelcomeHostFragment {
        return ImpactWelcomeHostFragment()
    }

    override fun processNotLoggedInStartupMode(currentMode: AppStartupParamsMgr.StartupMode) {
        currentMode.proceedInMode(this, callbackForNonLoginStartupMode())
    }

    /**
     * Returns null for every startup mode except PROMOTION_NOTIFICATION, and proceedInMode
     * receives that null as its callback.
     */
    private fun callbackForNonLoginStartupMode(): Runnable? {
        return when (AppStartupParamsMgr.currentMode()) {
            AppStartupParamsMgr.StartupMode.PROMOTION_NOTIFICATION -> Runnable {
                PromotionBottomSheetDialogFragment.show(this.supportFragmentManager)
            }
            else -> null
        }
    }

    override fun allowedToShow(): Boolean {
        // Called for its side effect before the check runs. The result is false when startup was
        // not correct or when a collapse-all is being simulated.
        ActivityStackCollapser.instance().collapsingToActivity(this)
        return TwsApp.correctStartUp() && !BaseUIUtil.s_simulateCollapseAll
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // prevent exit after backpressed from welcome activity
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Id 2 must match the id that onCreateDialog maps to the exit dialog.
            showDialog(2)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onCreateDialog(id: Int, args: Bundle?): Dialog? =
        if (id == 2) UIUtil.createExitAppDialog(this) else super.onCreateDialog(id, args)

    override fun getThemeId(): Int = if (AllowedFeatures.globalTrader()) R.style.Theme_ImpactBase_Dark_GlobalTrader else R.style.Theme_ImpactBase_Dark_Impact

    override fun bindToLoginSubscription(): Boolean = true

    override fun setupBackPressed() {
        // do not use standard back press handling in welcome activity.
    }

    companion object {
        private const val OPEN_SIGN_UP = "com.lannelor.handydsa.regam.open.sing_up"

        @JvmStatic
        @JvmOverloads
        fun startActivity(context: Context, openSignUp: Boolean = false) {
            val intent = Intent(context, ImpactWelcomeActivity::class.java)
            intent.putExtra(OPEN_SIGN_UP, openSignUp)
            context.startActivity(intent)
        }
    }
}
