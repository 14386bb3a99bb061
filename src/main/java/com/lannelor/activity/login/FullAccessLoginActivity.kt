/*
 * Login activity that supplies the login_rtao layout and a LoginActLogic tied to the paper FAQ
 * button and divider. It also makes the toolbar's navigation view act as back navigation.
 */
package com.lannelor.activity.login

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.shared.activity.login.LoginActLogic
import com.lannelor.shared.ui.TwsToolbar

/**
 * Activity with login form for aTWS
 */
class FullAccessLoginActivity : BaseFullAccessLoginActivity<LoginActLogic>() {

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // If the toolbar has no navigation view, the safe call attaches no handler.
        findViewById<TwsToolbar>(R.id.twsToolbar0).navigationView?.setOnClickListener {
            onBackPressed()
        }
    }

    override fun provideLoginLogic(): LoginActLogic {
        return LoginActLogic(this, R.id.paperFaqButton, R.id.paperFaqDivider)
    }

    override fun contentLayoutId(): Int {
        return R.layout.login_rtao
    }

    /**
     * Writes the given version into text_version; a null leaves the view empty.
     */
    override fun setVersion(version: CharSequence?) {
        (findViewById<View>(R.id.text_version) as TextView).text = version
    }
}
