/*
 * Drives SSO authentication for a web app container and passes the resulting data holder to the
 * bound fragment. The subscription keeps at most one SsoAuthState, and its absence means auth is
 * still needed. performAuthIfNeeded starts an attempt only when the action allows read-only access
 * or the features are not read-only; otherwise it tells the fragment that read-write access is
 * required. The state's callback stores the holder and starts the single-pass UI, whose showImpl
 * forwards the holder through onDataHolderUpdated to the container. preBind retries failed
 * attempts and reshows the state after the container was destroyed.
 */
package com.lannelor.activity.melneno.restapiwebapp.am

import android.app.Activity

import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.base.SharedBaseFragment
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.StatefullSubscription
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.web.RestWebAppDataHolder

import control.Control

import java.util.concurrent.atomic.AtomicBoolean

import ssoserver.SsoAction

abstract class Gen2WebViewFragmentContainerSubscription(val ssoAction: SsoAction, key: BaseSubscription.SubscriptionKey) : StatefullSubscription(key) {

    private var m_ssoAuthState: SsoAuthState? = null

    /**
     * Consumed by performSsoAuth: when true, the attempt is queued to run after login and needs no
     * activity.
     */
    private var m_executeAfterLogin = AtomicBoolean(false)

    private var m_containerDestroyed = AtomicBoolean(false)

    fun onContainerDestroyed() {
        m_containerDestroyed.set(true)
    }

    override fun onUnsubscribe() {
    }

    /**
     * Drops the current state. When the user is logged out, auth restarts at once and waits for
     * login; otherwise it starts on the next onSubscribe or preBind.
     */
    fun restartSso() {
        m_ssoAuthState = null
        val executeAfterLogin = !Control.instance().isLoggedIn
        m_executeAfterLogin.set(executeAfterLogin)
        if (executeAfterLogin) {
            performAuthIfNeeded()
        }
    }

    override fun onSubscribe() {
        performAuthIfNeeded()
    }

    fun performAuth() {
        val state = SsoAuthState()
        state.performSsoAuth()
        m_ssoAuthState = state
    }

    override fun preBind(fragment: IBaseFragment) {
        super.preBind(fragment)

        // Auth is retried when there is no state or the previous attempt failed; one still in
        // progress is left to finish.
        if (m_ssoAuthState == null || m_ssoAuthState!!.m_failed) {
            m_ssoAuthState = null
            performAuthIfNeeded()
        }

        // getAndSet consumes the flag, so the stored holder is redelivered only once per destroyed
        // container.
        if (m_containerDestroyed.getAndSet(false)) {
            m_ssoAuthState?.show()
        }
    }

    fun onDataHolderUpdated(dataHolder: RestWebAppDataHolder?) {
        if (dataHolder != null) {
            (fragment() as? Gen2WebViewFragmentContainer<*>)?.updateDataHolder(dataHolder)
        }
    }

    fun performAuthIfNeeded() {
        if (needSsoAuth()) {
            if (ssoAction.allowRoAccess() || !Control.instance().allowedFeatures().readOnlyAccess()) {
                performAuth()
            } else {
                // Cleared so that a later attempt takes the activity path rather than waiting for
                // login.
                m_executeAfterLogin.set(false)
                (fragment() as? Gen2WebViewFragmentContainer<*>)?.onRwAccessRequired()
            }
        }
    }

    fun needSsoAuth(): Boolean {
        return m_ssoAuthState == null
    }

    inner class SsoAuthState : StatefullSubscription.SinglePassUiState() {

        private var m_dataHolder: RestWebAppDataHolder? = null

        // Set when the attempt could not start or delivered no data holder.
        var m_failed = false

        fun performSsoAuth() {
            if (m_executeAfterLogin.getAndSet(false)) {
                // Start SSO auth without dialogs.
                // If user is not logged in we must provide auth action to start after login...
                AssoAuthenticator.executeAfterLogin(createSSOActionWithoutDialog()) { dataHolder -> startAction(dataHolder) }
            } else {
                val activity = fragment()?.activityIfSafe
                if (activity == null) {
                    logger().err(".performSsoAuth can't start auth. Context missed")
                    m_failed = true
                } else {
                    // Start SSO auth without dialogs.
                    AssoAuthenticator.execute(activity, createSSOActionWithoutDialog()) { dataHolder -> startAction(dataHolder) }
                }
            }
        }

        fun createSSOActionWithoutDialog(): SsoAction {
            return ssoAction.copy().showProgressDialog(false)
        }

        fun startAction(dataHolder: RestWebAppDataHolder?) {
            m_dataHolder = dataHolder
            // A null holder marks the attempt failed, so the next preBind discards this state and
            // retries.
            m_failed = dataHolder == null
            // With no fragment bound, the holder is only kept, and it is shown when preBind later
            // finds the container destroyed.
            if (fragment() != null) {
                startAction()
            }
        }

        override fun showImpl(context: Activity) {
            // A null holder is ignored by onDataHolderUpdated, so a failed attempt leaves the
            // current child fragment in place.
            onDataHolderUpdated(m_dataHolder)
        }

        fun hasDataHolder(): Boolean {
            return m_dataHolder != null
        }

    }

}
