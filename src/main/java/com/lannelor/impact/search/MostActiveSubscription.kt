/*
 * Fetches the most-active list and keeps the last result, so that a fragment bound later still
 * receives it. onSubscribe sends one of two requests, depending on m_optionMode, with a
 * MostActiveCommand as its callback. Success or failure sets m_instruments and m_isError and
 * pushes them to the bound fragment, if there is one. Each fragment bind replays the stored state
 * through provideInstruments.
 */
package com.lannelor.impact.search

import android.app.Activity

import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.handydsa.SubscriptionMgr
import com.lannelor.impact.explore.ExploreTopDialects
import com.lannelor.shared.activity.base.BaseSubscription

import contract.TopVolumeMessage

import control.Control

import messages.BaseMessage

import org.json.JSONObject

import melneno.WebDrivenExploreTopMessage

class MostActiveSubscription(
    key: BaseSubscription.SubscriptionKey,
    val m_optionMode: Boolean): BaseSubscription(key), MostActiveCommand.MostActiveProcessor {

    init {
        // Registers with SubscriptionMgr as soon as the object is built.
        SubscriptionMgr.setSubscription(this)
    }

    class Instrument(jsonData: JSONObject) {

        companion object {}

        /**
         * "conidEx" is required, and getString throws when it is missing. The other fields use
         * optString, so missing values do not throw.
         */
        val conidEx: String = jsonData.getString("conidEx")
        val symbol: String = jsonData.optString("symbol")
        val description: String = jsonData.optString("description")
        val secType: String = jsonData.optString("secType")
    }

    var m_instruments: ArrayList<Instrument>? = null
    var m_isError = false

    override fun loggerName(): String {
        return "MostActiveOptionsSubscription"
    }

    override fun bind(activity: Activity?) {
        // Forwards to an overload with an empty body. An activity that is not a BaseActivity makes
        // the cast throw.
        bind(activity as BaseActivity<*>?)
    }

    override fun unbind(activity: Activity?) {
        unbind(activity as BaseActivity<*>?)
    }

    fun bind(activity: BaseActivity<*>?) {
    }

    fun unbind(activity: BaseActivity<*>?) {
    }

    override fun bind(fragmentProxy: IBaseFragment) {
        super.bind(fragmentProxy)
        // Before any reply this passes null and no error, so the fragment shows its no-data page.
        provideInstruments(fragmentProxy)
    }

    override fun unbind(fragmentProxy: IBaseFragment) {
        super.unbind(fragmentProxy)
    }

    override fun onSubscribe() {
        val message: BaseMessage = if(m_optionMode) {
            WebDrivenExploreTopMessage(ExploreTopDialects.MOST_ACTIVE_OPTIONS.codeName())
        } else {
            TopVolumeMessage.createClientRequest()
        }

        val command = MostActiveCommand(this)
        // The request id is kept so that onUnsubscribe can drop the pending command.
        m_requestId = Control.instance().sendMessage(message, command)
    }

    override fun onUnsubscribe() {
        // Once a reply has arrived the id is already null, so unsubscribing does nothing.
        if(m_requestId != null) {
            Control.instance().removeCommand(m_requestId!!)
            m_requestId = null
        }
    }

    fun provideInstruments(fragmentProxy: IBaseFragment) {
        // Assumes that the bound fragment is a MostActiveFragment, and throws ClassCastException
        // otherwise.
        val fragment = fragmentProxy.fragment as MostActiveFragment
        fragment.setInstruments(m_instruments, m_isError)
    }

    fun onInstrumentsReceived(instruments: ArrayList<Instrument>?) {
        // Clears the id because the request has been answered. With no fragment bound, the result
        // is only stored until the next bind.
        m_requestId = null
        m_instruments = instruments
        fragment()?.let {
            provideInstruments(it)
        }
    }

    var m_requestId: String? = null

    override fun onInstrumentsReceivedSuccess(instruments: ArrayList<Instrument>) {
        m_isError = false
        onInstrumentsReceived(instruments)
    }

    override fun onInstrumentsReceivedFailure(error: String?) {
        logger().err("onInstrumentsReceivedFailure(reason = $error)")
        // The error flag is set before the null list is delivered, so the fragment shows its error
        // page instead of the no-data page.
        m_isError = true
        onInstrumentsReceived(null)
    }
}
