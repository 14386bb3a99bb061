/*
 * Full-access login screen that supplies ImpactLoginActLogic, the impact login layout and the
 * application theme to BaseFullAccessLoginActivity, tints the status bar with the theme's content
 * color, and routes the toolbar's navigation view to back handling.
 */
package com.lannelor.impact.login

import android.os.Bundle
import android.view.View

import com.lannelor.activity.login.BaseFullAccessLoginActivity
import com.lannelor.handydsa.R
import com.lannelor.shared.ui.TwsToolbar
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.TwsThemeUtils

class ImpactFullAccessLoginActivity : BaseFullAccessLoginActivity<ImpactLoginActLogic>() {
    override fun provideLoginLogic(): ImpactLoginActLogic = ImpactLoginActLogic(this)

    override fun contentLayoutId(): Int = R.layout.impact_login_activity

    override fun getThemeId(): Int = TwsThemeUtils.getApplicationThemeId(this)

    override fun initStatusBar() {
        // The second argument is the negation of isDarkTheme, so it is true for light themes.
        tintStatusBar(BaseUIUtil.getColorFromTheme(this, R.attr.impact_content),
            !TwsThemeUtils.isDarkTheme(this))
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)

        // navigationView may be null, in which case no click listener is set.
        val navigationView: View? = contentView().findViewById<TwsToolbar>(R.id.impact_login_toolbar).navigationView
        navigationView?.setOnClickListener { onBackPressed() }
    }

    /**
     * Returning 0 here and leaving the two overrides below empty makes these hooks do nothing for
     * this screen.
     */
    override fun windowBackground(): Int = 0

    override fun applyBackgroundColorFilter(true_dark_adapt_false: Boolean) {}

    override fun setVersion(versionText: CharSequence?) {}
}
