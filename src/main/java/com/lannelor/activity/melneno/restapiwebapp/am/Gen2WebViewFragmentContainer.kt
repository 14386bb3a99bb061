/*
 * Hosts a web app fragment whose data holder arrives through a subscription, and replaces the
 * child fragment each time a new holder is delivered. A process-wide flag raised by
 * onNewSessionCreated makes a resumed container restart SSO, but only once its subscription
 * already holds an auth state. The first container that restarts clears the flag for all of them.
 */
package com.lannelor.activity.melneno.restapiwebapp.am

import android.os.Bundle

import androidx.annotation.CallSuper

import com.lannelor.activity.base.BaseFragment
import com.lannelor.shared.web.RestWebAppDataHolder

import java.util.concurrent.atomic.AtomicBoolean

abstract class Gen2WebViewFragmentContainer<T : Gen2WebViewFragmentContainerSubscription> : BaseFragment<T>() {


    companion object {

        private val s_sessionDropped = AtomicBoolean(false)

        fun onNewSessionCreated() {
            s_sessionDropped.set(true)
        }
    }

    //region - Data
    private var m_fragment: Gen2WebViewFragment? = null
    //endregion

    @CallSuper
    open fun onWebAppLoaded() {
    }

    @CallSuper
    open fun onRwAccessRequired() {
    }

    @CallSuper
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        retainInstance = true
        getOrCreateSubscription()
    }

    @CallSuper
    public override fun onResumeGuarded() {
        super.onResumeGuarded()
        // The flag stays raised when there is no subscription or it has no auth state yet, so a
        // later resume can still restart.
        if (!s_sessionDropped.get()) {
            return
        }

        val subscription = subscription ?: return

        if (!subscription.needSsoAuth()) {
            restartSso()
            s_sessionDropped.set(false)
        }
    }

    @CallSuper
    public override fun onDestroyGuarded() {
        super.onDestroyGuarded()

        // Lets the subscription redeliver its stored data holder on the next preBind, since the
        // child fragment went away with this container.
        subscription?.onContainerDestroyed()

    }


    fun restartSso() {
        subscription?.restartSso()
    }

    abstract val fragmentContainerId: Int
    abstract val fragmentTag: String

    /**
     * Runs on the UI thread. The container's own arguments, or a new Bundle when it has none,
     * carry the holder to the child fragment. That fragment replaces any previous one in
     * fragmentContainerId under fragmentTag.
     */
    fun updateDataHolder(dataHolder: RestWebAppDataHolder) = runOnUiThread {
        onWebAppLoaded()
        m_fragment = Gen2WebViewFragment()
        val arguments = arguments ?: Bundle()
        arguments.putParcelable("com.lannelor.activity.webapp.url.data", dataHolder)
        m_fragment!!.arguments = arguments
        childFragmentManager.beginTransaction()
                .replace(fragmentContainerId, m_fragment!!, fragmentTag)
                .commit()
    }

}
