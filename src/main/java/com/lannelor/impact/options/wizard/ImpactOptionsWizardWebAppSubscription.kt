/*
 * Drives the option wizard web app session and its market-data side. On bind it fetches the record
 * for the conid-exchange and attaches a listener that pushes symbol, last price and currency to
 * the activity toolbar; unbind removes that listener and any fallback listener. Each subscribe
 * resets the handshake flag, replaces the URL logic and registers a fresh dispatcher command. The
 * handshake and the URL carry leg type and symbol only when both are non-null. A missing-link
 * error switches to the option chain once record data arrives.
 */
package com.lannelor.impact.options.wizard

import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.melneno.ConidExHandshakePayload
import com.lannelor.activity.melneno.WebDrivenSubscription
import com.lannelor.activity.melneno.restapiwebapp.LinkRequesterURLLogic
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.md.IRecordListenable
import com.lannelor.shared.md.RecordListener
import com.lannelor.shared.web.RestWebAppDataHolder
import com.connection.util.BaseUtils

import control.Control
import control.IRecordListener
import control.Record

import mktdata.FlagsHolder
import mktdata.MktDataField

import org.json.JSONException
import org.json.JSONObject

import ssoserver.RestWebAppSsoParamsMgr

import utils.BaseUrlLogic
import utils.S

import melneno.RestWebAppType
import melneno.WebDrivenCommand
import melneno.WebDrivenHandshakePayload

class ImpactOptionsWizardWebAppSubscription(key: BaseSubscription.SubscriptionKey) : WebDrivenSubscription(key) {

    /**
     * Stays null when no conid-exchange was set, which turns every later subscribe and unsubscribe
     * on it into a no-op.
     */
    @JvmField var m_record: Record? = null
    /**
     * Non-null only after a missing-link error; unbind removes it and clears it.
     */
    @JvmField var m_optionChainFallbackRecordListener: IRecordListener? = null
    /**
     * The command most recently passed to Control.setCommand.
     */
    @JvmField var dispatcherCommand: WebDrivenCommand? = null
    @JvmField var m_conidEx: String? = null
    @JvmField var m_legSecType: String? = null
    @JvmField var m_symbol: String? = null
    /**
     * Holds the current URL logic, which is destroyed and replaced on each subscribe.
     */
    @JvmField var restWebAppLogic: RestWebAppUrlLogic? = null

    /**
     * The fragment calls these three setters right after construction, before binding, so the
     * handshake and URL see the values.
     */
    fun conidEx(conid: String?) {
        m_conidEx = conid
    }

    fun legSecType(legSecType: String?) {
        m_legSecType = legSecType
    }

    fun symbol(symbol: String?) {
        m_symbol = symbol
    }

    override fun preBind(fragment: IBaseFragment) {
        super.preBind(fragment)
        if (m_conidEx != null) {
            // The record comes from Control and is looked up again on every bind.
            m_record = Control.instance().getRecord(m_conidEx)
            m_record?.subscribe(m_toolbarRecordListener)
        }
    }

    override fun postUnbind(fragment: IBaseFragment) {
        super.postUnbind(fragment)
        // This must mirror preBind, or the record would keep calling into an unbound activity.
        m_record?.unsubscribe(m_toolbarRecordListener)
        if (m_optionChainFallbackRecordListener != null) {
            m_record?.unsubscribe(m_optionChainFallbackRecordListener!!)
            m_optionChainFallbackRecordListener = null
        }
    }

    /**
     * A null activity skips the update, while a non-null activity of another type throws on the
     * cast.
     */
    @JvmField val m_toolbarRecordListener: IRecordListener = RecordListener({ rec -> (activity() as OptionWizardWebAppActivity?)?.updateFromRecordUi(rec) }, FlagsHolder(MktDataField.SYMBOL, MktDataField.LAST_PRICE, MktDataField.CURRENCY))

    override fun screenType(): WebDrivenCommand.Type {
        return WebDrivenCommand.Type.OPTION_WIZARD
    }

    override fun survivalLevel(): BaseSubscription.SurvivalLevel {
        return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT
    }

    override fun fileName(): String? = null

    /**
     * With both values set, the payload gains {"OW":{"STY":legType,"SMB":symbol}}; if either value
     * is null, only the base conid-exchange payload is sent.
     */
    override fun handshakePayload(): WebDrivenHandshakePayload {
        return object : ConidExHandshakePayload(webAppVersion(), null, m_conidEx) {
            override fun putExtrasToPayload(payload: JSONObject) {
                super.putExtrasToPayload(payload)
                if (BaseUtils.isNotNull(m_legSecType) && BaseUtils.isNotNull(m_symbol)) {
                    payload.put("OW", JSONObject().put("STY", m_legSecType).put("SMB", m_symbol))
                }
            }
        }
    }

    override fun preProcessCustomSentData(rawMessage: JSONObject, action: String?) = super.preProcessCustomSentData(rawMessage, action)

    /**
     * Expects a "P" object with an "action" string. A "prompt" action shows a dialog and returns
     * null, and any other action returns the whole "P" object as text. A missing key is logged,
     * and null is returned.
     */
    override fun preProcessReceivedData(json: JSONObject): String? {
        try {
            val wrapper = json.getJSONObject("P")
            val action = wrapper.getString("action")
            return if (BaseUtils.equals(action, "prompt")) {
                actionPromptImpl(wrapper)
            } else {
                wrapper.toString()
            }
        } catch (e: JSONException) {
            S.log(e.message, true)
        }
        return null
    }

    /**
     * Always returns null, whether or not the "data" object was found and shown.
     */
    private fun actionPromptImpl(json: JSONObject): String? {
        try {
            showPromptDialog(json.getJSONObject("data"))
        } catch (e: JSONException) {
            logger().log(e.message, true)
        }
        return null
    }

    override fun onSubscribeImpl() {
        // Steps run in order: the old URL logic is destroyed before the new one starts loading,
        // and initInstanceId() must run before instanceId() is passed to the command.
        m_handShakeAckReceived.set(false)
        restWebAppLogic?.destroy()
        val urlLogic = ImpactOptionsWizardURLLogic(this)
        urlLogic.composeUrlAndLoadWebapp()
        restWebAppLogic = urlLogic
        initInstanceId()
        val command = WebDrivenCommand(processor(), instanceId(), screenType().type())
        Control.instance().setCommand(command)
        dispatcherCommand = command
    }

    /**
     * An inner class, so it can read the subscription's leg type, symbol, record and fallback
     * listener fields.
     */
    inner class ImpactOptionsWizardURLLogic(webappProvider: RestWebAppUrlLogic.IRestWebappProvider) : LinkRequesterURLLogic(webappProvider, RestWebAppType.OPTION_WIZARD) {

        override fun prepareInitData(initData: RestWebAppDataHolder): RestWebAppDataHolder {
            val dataHolder = super.prepareInitData(initData)
            val baseUrl = dataHolder.baseUrl()
            // Appends a hash route when none is present, e.g. "base" becomes "base#/"; a URL that
            // already contains "#/" is left unchanged.
            if (!baseUrl.contains("#/")) {
                dataHolder.baseUrl("$baseUrl#/")
            }
            return dataHolder
        }

        override fun handleError(errorCode: Int, userFriendlyErrorMessage: String?) {
            super.handleError(errorCode, userFriendlyErrorMessage)
            // missing link: fall back to the option chain once the record data arrives
            if (errorCode == 300) {
                val subscription = this@ImpactOptionsWizardWebAppSubscription
                // Needs a bound activity here; if the activity is missing, no fallback listener is registered.
                val wizardActivity = activity() as OptionWizardWebAppActivity? ?: return
                // Drops any earlier fallback first, so repeated errors leave exactly one listener
                // subscribed.
                m_optionChainFallbackRecordListener?.let { m_record?.unsubscribe(it) }
                // The callback looks up the activity again at delivery time, so it reaches
                // whichever activity is bound when record data arrives.
                m_optionChainFallbackRecordListener = RecordListener(IRecordListenable { rec -> (subscription.activity() as OptionWizardWebAppActivity?)?.openOptionChainActivityDueToMissingLink(rec) }, wizardActivity.optionChainFlags())
                m_record?.subscribe(m_optionChainFallbackRecordListener!!)
            }
        }

        override fun composeURL(responseParamsHolder: RestWebAppSsoParamsMgr.SsoResponseParamsHolder): StringBuilder {
            val urlBuffer = super.composeURL(responseParamsHolder)
            // Both parameters are appended only together, following the same rule as the handshake
            // payload.
            if (BaseUtils.isNotNull(m_legSecType) && BaseUtils.isNotNull(m_symbol)) {
                BaseUrlLogic.appendParam(urlBuffer, "legSecType", m_legSecType)
                BaseUrlLogic.appendParam(urlBuffer, "symbol", m_symbol)
            }
            return urlBuffer
        }
    }

    companion object
}
