/*
 * Runs the markets web app as a REST web app subscription. Subscribing registers a
 * WebDrivenCommand with Control, and unsubscribing unsets that same command and signs off.
 * Incoming messages are unwrapped from their "P" object. Outgoing "native_header" messages are
 * handled on the UI thread by an inline NativeHeaderProcessor, which updates the configure menu
 * state, the title buttons and nativeHeaderTitle. MarketsURLLogic sets which URL parts are added,
 * and the companion list adds markets actions to those transmitted to the server.
 */
package com.lannelor.activity.melneno.restapiwebapp.markets

import account.Account

import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.IConditionalNavigationRootActivity
import com.lannelor.activity.navmenu.NavigationBase
import com.lannelor.activity.melneno.WebappConfigureMenuState
import com.lannelor.activity.melneno.messageprocessors.NativeHeaderProcessor
import com.lannelor.activity.melneno.restapiwebapp.LinkRequesterURLLogic
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.impact.explore.ExploreTopDialects
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.app.BaseTwsPlatform
import com.lannelor.shared.web.RestWebAppDataHolder
import com.connection.util.BaseUtils

import control.Control

import java.util.concurrent.CopyOnWriteArraySet

import org.json.JSONException
import org.json.JSONObject

import utils.BaseUrlLogic
import utils.StringUtils

import melneno.RestWebAppType
import melneno.WebDrivenCommand
import melneno.WebDrivenHandshakePayload

/**
 * Class for Markets WebApp subscription
 *
 */
class MarketsWebAppSubscription(key: BaseSubscription.SubscriptionKey, holder: RestWebAppDataHolder?) : RestWebAppSubscription(key, holder) {
    /**
     * Set in onSubscribeImpl and null before that, so onUnsubscribe can unset the exact instance
     * that was registered.
     */
    private var command: WebDrivenCommand? = null
    /**
     * Holds the codes of title buttons added by the header processor, so later updates remove
     * exactly those buttons; only "COD_CONFIG_DONE" is ever added, so it holds at most one entry.
     */
    private val rightButtonCodes: MutableSet<String?> = CopyOnWriteArraySet()
    /**
     * Starts empty and is overwritten by each onTitle callback, which may set it to null.
     */
    var nativeHeaderTitle: String? = ""

    override fun newLogicInstance(): RestWebAppUrlLogic =
            MarketsURLLogic()

    override fun screenType(): WebDrivenCommand.Type = WebDrivenCommand.Type.TWS_WIDGETS

    override fun doHandshake() = iServerHandshakeImpl()

    override fun handshakePayload(): WebDrivenHandshakePayload =
            MarketsWebappHandshakePayload(webAppVersion(), null)

    /**
     * Order matters: the parent subscribes first, then initInstanceId runs before instanceId() is
     * read to build the command.
     */
    override fun onSubscribeImpl() {
        super.onSubscribeImpl()
        initInstanceId()
        command = WebDrivenCommand(processor(), instanceId(), screenType().type()).also {
            Control.instance().setCommand(it)
        }
    }

    /**
     * SSO validation failure is checked first; a "native_header" action is consumed here and
     * returns null, so only other actions reach the parent.
     */
    override fun preProcessCustomSentData(rawMessage: JSONObject, action: String?): String? = when {
        handleSsoValidationFailed(action) -> null
        BaseUtils.equals("native_header", action) -> {
            // The processor callbacks add and remove title buttons, so it runs on the UI thread.
            runOnUIThread { nativeHeaderProcessor.run(rawMessage) }
            null
        }
        else -> super.preProcessCustomSentData(rawMessage, action)
    }

    /**
     * Returns only the "P" object as a string; a missing or non-object "P" throws JSONException,
     * which is logged and turned into null.
     */
    override fun preProcessReceivedData(jsonObject: JSONObject): String? = try {
        val result = jsonObject.getJSONObject("P")
        if (logger().extLogEnabled())
            // The full message is logged only when extended logging is on, passed through
            // StringUtils together with the user name.
            logger().log(".preProcessReceivedData: " + StringUtils.obfuscateSensitiveDataForLog(jsonObject.toString(), BaseUrlLogic.userName()))
        result.toString()
    } catch (e: JSONException) {
        logger().err(".preProcessReceivedData" + e.message)
        null
    }

    private val nativeHeaderProcessor: NativeHeaderProcessor = object: NativeHeaderProcessor() {
        override fun onConfigPage(isPortfolioConfig: Boolean?) {
            // Only an explicit true opens MARKETS_GENERAL; false or null both give CLOSED.
            val state = if (isPortfolioConfig == true) WebappConfigureMenuState.MARKETS_GENERAL else WebappConfigureMenuState.CLOSED
            BaseTwsPlatform.invokeInUIThread({ configureMenuModel().setConfigureMenuOpenedState(state) })
        }

        override fun onRightButton(cod: String?, title: String?, icon: String?) {
            // Any other button code is ignored and is not tracked.
            if ("COD_CONFIG_DONE" == cod) {
                addTitleButton(title, cod, icon)
                rightButtonCodes.add(cod)
            }
        }

        override fun onRightButtonsUpdate() {
            // Removing before clearing keeps the set matched to the buttons still shown;
            // onEmptyRightButtons does the same.
            removeTitleButtons(rightButtonCodes)
            rightButtonCodes.clear()
        }

        override fun onEmptyRightButtons() {
            removeTitleButtons(rightButtonCodes)
            rightButtonCodes.clear()
        }

        override fun onTitle(title: String?) {
            nativeHeaderTitle = title
        }
    }

    override fun onUnsubscribe() {
        // The command is unset before signOff and the parent's teardown.
        Control.instance().unsetCommand(command)
        signOff()
        super.onUnsubscribe()
    }

    override fun onFinishWebApp(activity: BaseActivity<*>) {
        // Activities that are not conditional navigation roots get the default finish handling.
        if (activity is IConditionalNavigationRootActivity) {
            val conditionalNavigationRootActivity = activity as IConditionalNavigationRootActivity
            // A navigation-root activity gets the root back-press handling through its drawer
            // instead of being finished.
            if (conditionalNavigationRootActivity.isNavigationRoot) {
                NavigationBase.processNavRootActivityBackPress(activity, activity.navigationDrawer())
            } else {
                super.onFinishWebApp(activity)
            }
        } else {
            super.onFinishWebApp(activity)
        }
    }

    class MarketsWebappHandshakePayload: WebDrivenHandshakePayload {
        constructor(version: String, requestText: String?) : super(version, requestText)
        /**
         * Adds no extras; doHandshake's payload is built with a null request text.
         */
        override fun putExtrasToPayload(payload: JSONObject) {
        }
    }

    override fun transmitToiServerActionsList(): MutableList<Any?> = super.transmitToiServerActionsList().also {
        // Adds the markets actions to the parent's list on every call.
        it.addAll(TRANSMIT_TO_ISERVER_ACTIONS)
    }

    inner class MarketsURLLogic: LinkRequesterURLLogic(this@MarketsWebAppSubscription, RestWebAppType.MARKETS) {
        /**
         * Theme, leaf and sharing support are left out of the URL and the account is added, with
         * an empty code for all-accounts and non-account cases.
         */
        override fun addTheme() = false
        override fun addLeafSupports() = false
        override fun addSharingSupports() = false
        override fun accountCodeForAllAccounts(account: Account) = ""
        override fun accountCodeForNonAccounts(account: Account) = ""
        override fun addAccount() = true
    }

    override fun loggerName(): String = "MarketsWebAppSubscription"

    companion object {
        /**
         * Exposed to Java as a static field.
         */
        @JvmField
        val TRANSMIT_TO_ISERVER_ACTIONS = listOf(
                "get_crypto_watchlist",
                ExploreTopDialects.TOP_MARKET_MOVERS.actionName(),
                ExploreTopDialects.IPOS.actionName(),
                ExploreTopDialects.MOST_ACTIVE_OPTIONS.actionName(),
                ExploreTopDialects.TOP_TRADE_VOLUME.actionName()
        )
    }
}
