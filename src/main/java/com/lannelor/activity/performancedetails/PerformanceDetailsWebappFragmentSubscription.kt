/*
 * Connects the performance details web app for one contract id and keeps it in step with the
 * screen. The handshake goes through iServerHandshakeImpl and carries the id and the current
 * quantity. While subscribed, a WebDrivenCommand is registered with Control and then removed on
 * unsubscribe before signing off. Incoming messages are unwrapped to their "P" payload, and later
 * quantity changes are sent as user_input messages. In slideUpMode, VIEW=SLIDEUP is added to the
 * handshake's PRF object and canLeave is added to the URL.
 */
package com.lannelor.activity.performancedetails

import android.os.Bundle
import com.lannelor.activity.melneno.action.WebAppBackActionConfirmation
import com.lannelor.activity.melneno.restapiwebapp.LinkRequesterURLLogic
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder
import control.Control
import org.json.JSONException
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.BaseUrlLogic
import melneno.RestWebAppType
import melneno.WebDrivenCommand
import melneno.WebDrivenHandshakePayload

class PerformanceDetailsWebappFragmentSubscription(
        key: BaseSubscription.SubscriptionKey, holder: RestWebAppDataHolder?, private val conidExStr: String, private val slideUpMode: Boolean) :
    RestWebAppSubscription(key, holder) {

    /**
     * Starts at 1. quantityChange updates it, and each new handshake payload reads it.
     */
    private var quantity = 1

    override fun screenType() = WebDrivenCommand.Type.PERF

    override fun handshakePayload(): WebDrivenHandshakePayload {
        // A new payload is built on each call, so a handshake always carries the latest quantity.
        return object: PerformanceDetailsHandshakePayload(conidExStr, quantity) {
            override fun putExtrasToPayload(payload: JSONObject) {
                super.putExtrasToPayload(payload)
                if (slideUpMode) {
                    // If there is no PRF object, optJSONObject gives null and no VIEW key is
                    // added.
                    payload.optJSONObject("PRF")?.put("VIEW", "SLIDEUP")
                }
            }
        }
    }

    override fun newLogicInstance(): RestWebAppUrlLogic {
        return PerformanceDetailsUrlLogic()
    }

    override fun doHandshake() {
        iServerHandshakeImpl()
    }


    private var dispatcherCommand: WebDrivenCommand? = null
    override fun onSubscribeImpl() {
        super.onSubscribeImpl()
        // The acknowledgement flag is cleared and a new instance id is set before the command is
        // built, because the command captures instanceId().
        m_handShakeAckReceived.set(false)
        initInstanceId()
        val cmd = WebDrivenCommand(processor(), instanceId(), screenType().type())
        Control.instance().setCommand(cmd)
        // The command is kept so that onUnsubscribe removes the same one it registered.
        dispatcherCommand = cmd
    }

    override fun onUnsubscribe() {
        Control.instance().unsetCommand(dispatcherCommand)
        signOff()
        super.onUnsubscribe()
    }

    override fun preProcessReceivedData(incomingData: JSONObject): String? {
        try {
            // A missing or non-object "P" throws here. The exception is caught, logged and turned
            // into null. An empty payload such as {"P":{}} also returns null.
            val payload = incomingData.getJSONObject("P")
            if (logger().extLogEnabled()) {
                val type = incomingData.getString("T")
                logger().log(".preProcessReceivedData type: $type data: $incomingData")
            }
            if (payload.length() > 0) return payload.toString()
        } catch (e: JSONException) {
            logger().err(".preProcessReceivedData JSON processing error: ${e.message}")
        }
        return null
    }


    fun quantityChange(newQty: Int) {
        // If the quantity has not changed, nothing happens. Before the handshake is sent, the new
        // value is only stored, and the handshake payload carries it later.
        if (newQty != quantity) {
            quantity = newQty
            if (isHandshakeSent) send(
                    PerformanceDetailsLogic.prepareQtyChangeMessage(
                            newQty
                    )
            )
        }
    }


    @Throws(JSONException::class)
    override fun processBackActionFromWebApp(incoming: JSONObject?): String? {
        // incoming must be non-null and contain a "data" object. Otherwise the !! or getJSONObject
        // throws to the caller.
        val possibleDataToShowDialog = incoming!!.getJSONObject("data")
        // The dialog is shown only when exit is true and a confirmation is needed. Every other
        // case falls through to the base handling. The method returns null either way.
        if (possibleDataToShowDialog.optBoolean("exit") &&
                WebAppBackActionConfirmation.isDialogNeeded(possibleDataToShowDialog)
        ) {
            // If there is no activity, nothing is shown, and the base handling is skipped too.
            activity()?.let { activity ->
                val bundle = Bundle().apply {
                    putString("WEB_APP_BACK_ACTION_JSON", possibleDataToShowDialog.toString())
                }
                runOnUIThread { activity.showDialog(196, bundle) }
            }
        } else {
            super.processBackActionFromWebApp(incoming)
        }
        return null
    }


    override fun loggerName() =
            "PerformanceDetailsWebappSubscription"

    inner class PerformanceDetailsUrlLogic :
        LinkRequesterURLLogic(
                this@PerformanceDetailsWebappFragmentSubscription,
                RestWebAppType.PERFORMANCE_DETAILS
        ) {
        @Throws(RestWebAppUrlLogic.URLComposeException::class)
        override fun composeURL(responseParams: RestWebAppSsoParamsMgr.SsoResponseParamsHolder): StringBuilder {
            return super.composeURL(responseParams)
                    .also { builder ->
                        if (slideUpMode) {
                            // canLeave is appended only in slide-up mode, on top of the base link
                            // URL.
                            BaseUrlLogic.appendParam(builder, "canLeave", true)
                        }
                    }
        }
    }

    companion object

}
