/*
 * Hosts the transactions web app in a container fragment and shows a login prompt above it. The
 * prompt is shown on resume when read-only access is allowed, shown again when read-write access
 * is required, and hidden once the web app has loaded. The log-in button hands authentication to
 * the subscription created here. The prompt's texts depend on whether this is an impact build.
 */
package com.lannelor.activity.liveorders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.lannelor.activity.melneno.restapiwebapp.am.Gen2WebViewFragmentContainer
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.configmenu.IPageConfigurable

import control.AllowedFeatures
import control.Control

class TransactionsContainerFragment : Gen2WebViewFragmentContainer<TransactionsContainerSubscription>(),
    IPageConfigurable {

    override fun onCreateViewGuarded(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Only the prompt texts are set here; whether the prompt is visible is decided later in
        // onResumeGuarded.
        val view = inflater.inflate(R.layout.transactions_container_fragment, container, false)
        configureLoginView(
            view.findViewById(R.id.read_only_header),
            view.findViewById(R.id.read_only_text)
        )
        // If no subscription is bound yet, the safe call makes the click do nothing.
        view.findViewById<Button>(R.id.log_in).setOnClickListener {
            subscription?.performAuth()
        }

        return view
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // The lookup is nullable and uses a safe call, so a missing container leaves visibility
        // unchanged.
        val loginContainer: View? = findViewById(R.id.login_container)
        loginContainer?.visibility =
            if (Control.instance().allowedFeatures().readOnlyAccess()) View.VISIBLE else View.GONE
    }

    /**
     * The login texts are set again because onLoginCanceled may have replaced the body text with
     * the authenticate message.
     */
    override fun onRwAccessRequired() {
        val loginContainer: View? = findViewById(R.id.login_container)
        loginContainer?.visibility = View.VISIBLE
        configureLoginView(
            findViewById(R.id.read_only_header) as TextView?,
            findViewById(R.id.read_only_text) as TextView?
        )
    }

    override fun onWebAppLoaded() {
        val loginContainer: View? = findViewById(R.id.login_container)
        loginContainer?.visibility = View.GONE
    }

    /**
     * Called from the subscription's preBind and replaces the body text until configureLoginView
     * runs again.
     */
    fun onLoginCanceled() {
        (findViewById(R.id.read_only_text) as TextView)
            .setText(R.string.PLEASE_AUTHENTICATE_TO_SEE_TRANSFERS)
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg paramList: Any?
    ): TransactionsContainerSubscription {
        return TransactionsContainerSubscription(key)
    }

    /**
     * The base class uses this tag and container id to place the web app fragment and to find it
     * again.
     */
    override val fragmentTag: String
        get() = WEB_APP_FRAGMENT_TAG

    override val fragmentContainerId: Int
        get() = R.id.transactions_webapp_container

    /**
     * In a non-impact build the header carries the whole prompt, and the body text is cleared to
     * an empty string.
     */
    private fun configureLoginView(header: TextView?, text: TextView?) {
        if (AllowedFeatures.impactBuild()) {
            header?.setText(com.lannelor.handydsa.R.string.IMPACT_READ_ONLY_MODE)
            text?.setText(com.lannelor.handydsa.R.string.IMPACT_LOG_IN_TO_VIEW_TRANSFERS)
        } else {
            header?.setText(com.lannelor.handydsa.R.string.LOG_IN_TO_VIEW_TRANSFERS)
            text?.setText("")
        }
    }

    companion object {
        const val WEB_APP_FRAGMENT_TAG = "TransactionsWebAppFragment"
    }
}
