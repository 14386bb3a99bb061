/*
 * Shows a help screen for users who cannot log in here, in one of two fragment flavours: open
 * another app when a launch Intent was handed in, or download it otherwise. The Intent arrives as
 * an extra from startActivity, is kept in a field, and survives recreation inside a nested Bundle
 * written in onSaveInstanceState. Fragment buttons are routed back through a listener set on every
 * onCreate: launch or store page, a deep-link login, or a demo login driven by DemoLoginLogic,
 * which also supplies dialogs and toasts through the UIProvider interface.
 */
package com.lannelor.impact.login

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.image.BaseStartupActivity
import com.lannelor.handydsa.Client
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.login.DemoLoginLogic
import com.lannelor.shared.app.BaseClient
import com.lannelor.shared.util.BaseUIUtil
import control.AllowedFeatures
import utils.S

class ImpactLoginHelpActivity : BaseActivity<BaseSubscription?>(), DemoLoginLogic.UIProvider {
    private var hsbcMainAppIntent: Intent? = null

    override fun getThemeId(): Int {
        return if (AllowedFeatures.useHsbcUi()) R.style.Theme_ImpactBase_Light_HSBC_Login else super.getThemeId()
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // The layout-stable flag and transparent status bar let the help background show behind
        // the status bar.
        this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        this.window.statusBarColor = Color.TRANSPARENT

        setFeatureFullscreen()
        setWindowBackground(R.drawable.impact_login_help_bg)
        setContentView(R.layout.single_fragment)

        // The extra is only read on first creation; after recreation the saved state is the single
        // source for the Intent.
        val fragment: ImpactLoginHelpFragment = if (savedInstanceState == null) {
            hsbcMainAppIntent = intent.getParcelableExtra(HSBC_MAIN_APP_INTENT)

            (if (hsbcMainAppIntent != null) {
                HsbcOpenAppHelpFragment()
            } else {
                HsbcDownloadAppHelpFragment()
            }).also {
                supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_holder, it)
                    .commit()
            }
        } else {
            val intentBundle = savedInstanceState.getBundle(HSBC_MAIN_APP_INTENT)
            // From API 33 the typed getParcelable overload is used; older releases fall back to
            // the untyped one.
            hsbcMainAppIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intentBundle?.getParcelable(HSBC_MAIN_APP_INTENT, Intent::class.java)
            } else {
                intentBundle?.getParcelable(HSBC_MAIN_APP_INTENT)
            }

            // Reuses the fragment that the fragment manager restored; the cast throws if the
            // holder has none.
            supportFragmentManager.findFragmentById(R.id.fragment_holder) as ImpactLoginHelpFragment
        }

        // Set on both paths because the restored fragment's listener is a plain field and does not
        // point to this new activity instance.
        fragment.listener = object : ImpactLoginHelpFragment.OnImpactLoginHelpFragmentListener {
            override fun onPrimaryActionButtonClicked() {
                hsbcMainAppIntent?.let {
                    startActivity(it)
                } ?: run {
                    BaseClient.instance().openUrl(BaseUIUtil.composeAppOpenOnMarketUrl(packageName()), false)
                }
            }

            override fun onSecondaryActionButtonClicked() {
                val client = Client.instance()
                // The callback receives the deep link, which is logged and then opened as a URL.
                client.loginSubscription().startIbrokerDhLogin {
                    S.log("ImpactLoginHelpActivity->Start deeplink:$it", true)
                    client.openUrl(it, false)
                }
            }

            override fun onTertiaryActionButtonClicked() {
                DemoLoginLogic.startDemoLogin(null, this@ImpactLoginHelpActivity)
            }
        }
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()

        // If authentication has already started, the user is sent to the login activity.
        if (BaseStartupActivity.zenithAuthStarted()) {
            BaseStartupActivity.startLoginActivity(this, true)
        }
    }

    override fun onSaveInstanceStateGuarded(outState: Bundle?) {
        super.onSaveInstanceStateGuarded(outState)

        hsbcMainAppIntent?.let {
            // The Intent is wrapped in its own Bundle under the same key; onCreateGuarded reads it
            // back through getBundle and then getParcelable.
            outState?.putBundle(HSBC_MAIN_APP_INTENT, Bundle().apply {
                putParcelable(HSBC_MAIN_APP_INTENT, it)
            })
        }
    }

    override fun onCreateDialog(id: Int, args: Bundle?): Dialog? {
        // DemoLoginLogic gets first chance to create a dialog; only a null result falls through to
        // the base class.
        return DemoLoginLogic.onCreateDialog(activity, id, args) ?: super.onCreateDialog(id, args)
    }

    override fun onPrepareDialog(id: Int, dialog: Dialog, args: Bundle?) {
        super.onPrepareDialog(id, dialog, args)
        DemoLoginLogic.onPrepareDialog(id, dialog, args)
    }

    override fun showToast(messageResourceId: Int, duration: Int) {
        Toast.makeText(activity, messageResourceId, duration).show()
    }

    override fun supportsTheming(): Boolean = true
    override fun allowShowNavMenu(): Boolean = false
    override fun supportsWideScreen(): Boolean = true

    fun packageName(): String =
        if (AllowedFeatures.useHsbcUi()) "ae.hsbc.hsbcuae" else "com.ibkr.impact.app"

    companion object {
        private const val HSBC_MAIN_APP_INTENT = "HSBC_main_app_intent"

        @JvmStatic
        fun startActivity(caller: Context, hsbcMainAppIntent: Intent?) {
            val parentIntent: Intent = Intent(caller, ImpactLoginHelpActivity::class.java)
                .putExtra(HSBC_MAIN_APP_INTENT, hsbcMainAppIntent)

            caller.startActivity(parentIntent)
        }
    }
}
