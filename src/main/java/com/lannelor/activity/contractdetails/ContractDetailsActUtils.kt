/*
 * Helpers that turn a contract details screen's state into intents and launch the follow-up
 * screens: the order editor, the event trader page in a browser, two option chain screens, the
 * exit strategy tool and alternative order screens. Each entry point reads a Record, a
 * ContractSelectedParcelable or both, fills intent extras under string keys, and starts the
 * activity through the IContractDetails it is given. Screens that place orders go through
 * roRwSwitchLogic().startActivityRwMode when Control reports a non-pending account and start
 * directly otherwise. Lookups that miss a contract id go to logMissedConidEx, which writes a log
 * line and an analytics exception event.
 */
package com.lannelor.activity.contractdetails

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import com.lannelor.activity.combo.webapp.ConidexPosition
import com.lannelor.activity.combo.webapp.WebAppComboActivity
import com.lannelor.activity.orders.ExitStrategyActivity
import com.lannelor.impact.options.ImpactOptionChainActivity
import com.lannelor.impact.options.ImpactOptionChainSubscription
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable
import com.lannelor.shared.app.Analytics
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.util.ActivityRequestCodes
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils
import com.connection.util.ILog

import contract.ConidEx
import contract.SecType

import control.Control
import control.Record
import control.Side

import java.util.ArrayList

import portfolio.PartitionAllocation
import portfolio.PositionUtils

import ssoserver.SsoAction

import utils.S

object ContractDetailsActUtils {

/**
 * Event-trading records skip the order editor and open the event trader page in a browser instead.
 * The flag passed on is the close flag, so a close opens the page's close action.
 */
@JvmStatic
fun createOrder(cd: IContractDetails, record: Record?, partition: PartitionAllocation?, contractSelectedParcelable: ContractSelectedParcelable?, side: Char, close: Boolean) {
    if (record?.isEventTrading == true) {
        openEventTraderOrder(
            cd.getContext(),
            record.conidExchObj().conid(),
            close
        )
        return
    }

    val position: Number?
    val sideToUse: Char
    // A close takes both size and side from the held position, and a given partition's position is
    // used instead of the record's. Example: a position of -5 parses to -5.0, which is below zero,
    // so the side is 'B' to buy back; a position of 3 gives 'S'. A null parse counts as 0.0 and
    // gives 'S'.
    if (close) {
        position = BaseUIUtil.parsePosition(if (partition != null) partition.pos() else record?.position())
        sideToUse = if (position?.toDouble() ?: 0.0 < 0) 'B' else 'S'
    } else {
        // An opening order sends a size of zero and keeps the caller's side.
        position = null
        sideToUse = side
    }
    val orderEditIntent = Intent(cd.getContext(), SharedFactory.getClassProvider().orderEditActivity)
    addContractDetailsExtras(orderEditIntent, cd, contractSelectedParcelable)
    // The size extra keeps the sign of the position, so closing a short sends a negative size
    // together with side 'B'.
    orderEditIntent.putExtra("com.lannelor.act.contractdetails.orderSize", position?.toDouble() ?: 0.0)
    orderEditIntent.putExtra("com.lannelor.act.contractdetails.orderSide", sideToUse)
    orderEditIntent.putExtra("com.lannelor.act.contractdetails.orderClose", close)
    orderEditIntent.putExtra("com.lannelor.activity.orders.sameRecord", true)
    orderEditIntent.putExtra("com.lannelor.activity.transparent", true)
    // The partition id extra is added only when a partition was given.
    partition?.let {
        orderEditIntent.putExtra("com.lannelor.pportfolio.partition.id", it.account())
    }
    cd.childNavigation(true)
    // Non-pending accounts start the editor through roRwSwitchLogic; pending accounts start it
    // directly.
    if (Control.instance().notPendingAccount()) {
        cd.roRwSwitchLogic().startActivityRwMode(orderEditIntent)
    } else {
        cd.startActivity(orderEditIntent)
    }
}

@JvmStatic
fun openEventTraderOrder(ctx: Context?, conid: Int, close: Boolean) {
    // Without a context nothing can be opened, so the call only logs an error and returns.
    if (ctx == null) {
        S.err(".openEventTraderOrder ")
        return
    }
    // The same word goes into both the side and the intent parameter; for example close=true sends
    // side=close and intent=close, with the conid as a decimal string.
    val action = if (close) "close" else "buy"
    AssoAuthenticator.openBrowser(
        ctx,
        SsoAction.eventTrader().extraParams(
            mutableMapOf(
                "conid" to conid.toString(),
                "side" to action,
                "intent" to action
            )
        )
    )
}

@JvmStatic
internal fun openImpactOptionChainScreen(
    cd: IContractDetails,
    cdData: ContractDetailsData,
    rolloverMode: Boolean,
    logger: ILog
) {
    val record = cdData.record()
    // Sec types with an underlying open the chain on the underlying's conid-exchange; all others
    // use the record's own.
    val conidExOrUnderlyingConidEx =
        if (cdData.secType().hasUnderlying()) record.underlyingConid() else record.conidExch()
    // A missing id starts nothing and only logs, with the rollover flag included in the details.
    if (conidExOrUnderlyingConidEx == null) {
        logMissedConidEx(logger, "ConidEx: ${record.conidExch()} SEC Type: ${cdData.secType()} Rollover mode: $rolloverMode")
    } else {
        val intent = if (rolloverMode) {
            // A positive position gives BUY mode; zero or negative gives SELL.
            val mode = if (PositionUtils.positionBiggerThanZero(record)) {
                ImpactOptionChainSubscription.Mode.BUY
            } else {
                ImpactOptionChainSubscription.Mode.SELL
            }
            // getContext() is force-unwrapped here, so a null context throws. The position is
            // truncated to Int through Double, e.g. 2.7 becomes 2 and -3.9 becomes -3.
            ImpactOptionChainActivity.getStartActivityIntentRollover(
                cd.getContext()!!,
                conidExOrUnderlyingConidEx,
                cdData.symbol,
                record.conidExch(),
                BaseUIUtil.parsePosition(record.position()).toDouble().toInt(),
                mode
            )
        } else {
            ImpactOptionChainActivity.getCommonStartIntent(
                cd.getContext()!!,
                conidExOrUnderlyingConidEx,
                cdData.symbol
            )
        }
        cd.startActivityForResult(intent, ActivityRequestCodes.REDIRECT_TO_TARGET_ACTIVITY)
    }
}

@JvmStatic
fun openWebAppOptionsChainScreen(
    cd: IContractDetails,
    record: Record?,
    rolloverMode: Boolean
) {
    val contractDetails = record?.contractDetails()
    val symbol = contractDetails?.underlying()

    // Unlike the impact chain, this returns without logging when the context, the record or its
    // conid-exchange object is null.
    val context = cd.getContext() ?: return
    record ?: return
    val optionConidEx = record.conidExchObj() ?: return

    val secType = record.secType()
    val sec = SecType.get(secType)
    // Options and FOPs open on the ultimate underlying; any other sec type opens on its own
    // conid-exchange.
    val conidEx = if (SecType.isOptionOrFOP(sec)) {
        record.ultimateUnderlyingConid()
    } else {
        optionConidEx.conIdExchange()
    }

    val position = BaseUIUtil.parsePosition(record.position())
    val positionDouble = position.toDouble()

    val contracts = ArrayList<ConidexPosition>()
    // Only rollover mode seeds the screen with the held contract and its signed position;
    // otherwise the list passed on is empty.
    if (rolloverMode) {
        contracts.add(
            ConidexPosition(
                optionConidEx,
                positionDouble
            )
        )
    }

    val intent = WebAppComboActivity.getOptionRollStartActivityIntent(
        context,
        conidEx,
        symbol,
        secType,
        null,
        contracts
    )

    cd.startActivityForResult(intent, ActivityRequestCodes.REDIRECT_TO_TARGET_ACTIVITY)
}

@JvmStatic
fun exitStrategy(
    cd: IContractDetails,
    record: Record?,
    contractSelectedParcelable: ContractSelectedParcelable?,
    allocationId: String?
) {
    val states = cd.states()
    S.log("CD.openExitStrategy(allocationId=" + allocationId + ") states: " + states, true)

    // While states() reports paused, the request is only logged and dropped.
    if (states.paused()) {
        S.warning("ignored showExitStrategyTool: OrderEditActivity is paused")
    } else {
        try {
            // The position is read as text for the given allocation; a null, or text equal to "0",
            // stops here with an error log.
            val amount = BasePositionWrapper.getPosition(record, allocationId)
            if (BaseUtils.isNotNull(amount)) {
                if (!BaseUtils.equals(amount, "0")) {

                    // The side comes from a leading minus sign: "-10" gives SELL_SIDE and "10"
                    // gives BUY_SIDE.
                    val side: Side =
                        if (
                            amount!!.startsWith("-")
                        ) {

                            Side.SELL_SIDE
                        } else {

                            Side.BUY_SIDE
                        }

                    val intent = ExitStrategyActivity.createIntent(cd.getContext(), side.code())

                    // The partition id extra is added only for a non-null allocation.
                    if (BaseUtils.isNotNull(allocationId)) {
                        intent.putExtra("com.lannelor.pportfolio.partition.id", allocationId)
                    }

                    // must be after `createIntent`
                    addContractDetailsExtras(intent, cd, contractSelectedParcelable)

                    // Both launch paths use EXIT_STRATEGY_REQUEST as the request code.
                    if (Control.instance().notPendingAccount()) {
                        cd.roRwSwitchLogic().startActivityRwMode(
                            intent,
                            ActivityRequestCodes.EXIT_STRATEGY_REQUEST
                        )
                    } else {
                        cd.startActivityForResult(intent, ActivityRequestCodes.EXIT_STRATEGY_REQUEST)
                    }
                } else {
                    S.err("openExitStrategy ignored: position is zero")
                }
            } else {
                S.err("openExitStrategy ignored: position is null")
            }
        } catch (nfe: PackageManager.NameNotFoundException) {
            // A NameNotFoundException from this block is logged and not rethrown.
            S.err("showExitStrategyTool error: $nfe", nfe)
        }
    }
}

@JvmStatic
@JvmOverloads
fun openAlternativeOrderScreen(cd: IContractDetails, record: Record?, cpa: ContractSelectedParcelable?, activityClazz: Class<*>,
                                       extPosHolder: String?, isTransparent: Boolean = false) {
    val intent = Intent(cd.getContext(), activityClazz)
    intent.putExtra("com.lannelor.contractdetails.data", cpa)
    intent.putExtra("com.lannelor.activity.transparent", isTransparent)

    // These stay null unless filled from the record or from the parcelable's quote item below.
    var symbol: String? = null
    var exchange: String? = null
    var desc1: String? = null
    var desc2: String? = null
    var desc4: String? = null
    var isEventTrading: Boolean? = null
    val secType: SecType
    val conidEx: String?

    val contractDetails = record?.contractDetails()
    val underlying = contractDetails?.underlying()
    conidEx = record?.conidExch()

    secType = SecType.get(record?.secType())

    intent.putExtra("com.lannelor.activity.conidExchange", conidEx)
    intent.putExtra("com.lannelor.activity.secType", secType.key())

    // A non-null underlying can only come from a non-null record, which is why record!! cannot
    // throw in this branch.
    if (underlying != null) {
        symbol = underlying
        isEventTrading = record!!.isEventTrading
        exchange = record.exchangeOrListingExchange
        desc1 = record.contractDescription1()
        desc2 = record.contractDescription2()
        desc4 = record.contractDescription4()
    } else cpa?.quoteItem()?.let {
        symbol = it.getSymbolString(false)
        // When the quote's symbol text equals the sec type key, the symbol is taken from the
        // parcelable's contract info instead.
        if (BaseUtils.equals(symbol, secType.key())) {
            symbol = cpa?.contractInfo()?.symbol()
        }
        desc1 = it.description1()
        desc2 = it.description2()
        desc4 = it.description4()
        exchange = it.exchangeOrListingExchange
        isEventTrading = it.isEventTrading
    }

    // isEventTrading == true turns a null flag into false.
    intent.putExtra(
        "com.lannelor.activity.symbol",
        BaseUIUtil.buildSymbol(
            conidEx,
            secType,
            symbol,
            desc1,
            desc2,
            desc4,
            isEventTrading == true
        )
    )
    intent.putExtra("com.lannelor.activity.exchange", exchange)
    intent.putExtra("com.lannelor.activity.underlying.secType", secType.key())
    intent.putExtra("com.lannelor.activity.ext_pos_holder", record?.extPosHolder() ?: null)
    // The caller's extPosHolder goes under a separate misc key, and only when it is non-null.
    extPosHolder?.let { intent.putExtra("com.lannelor.contractdetails.misc", extPosHolder) }

    // The same launch rule as the order editor: roRwSwitchLogic for non-pending accounts, a direct
    // start otherwise.
    if (Control.instance().notPendingAccount()) {
        cd.roRwSwitchLogic().startActivityRwMode(intent)
    } else {
        cd.startActivity(intent)
    }
}

@JvmStatic
fun addContractDetailsExtras(intent: Intent, cd: IContractDetails, contractSelectedParcelable: ContractSelectedParcelable?) {
    // Used by createOrder and exitStrategy; the index extra is the activity key of a subscription
    // key that the details screen creates on each call.
    intent.putExtra("com.lannelor.contractdetails.data", contractSelectedParcelable)
    intent.putExtra(
        "com.lannelor.contractdetails.index",
        cd.createSubscriptionKey().activityKey()
    )
}

@JvmStatic
fun logMissedConidEx(logger: ILog, issueDetails: String) {
    // The same message goes into the log line and, as the error, into the analytics event.
    val errorMessage = "MP-7795: Conid was not found. $issueDetails"
    logger.err("-> ContractDetailsActUtils.logMissedConidEx $errorMessage")
    // The username is passed through Analytics.encrypt before it goes into the event parameters.
    Analytics.logCrashlyticsEvent(
        Analytics.Event.EXCEPTION,
        Exception(errorMessage),
        mapOf(
            Analytics.Param.METHOD.id() to Analytics.encrypt(Config.INSTANCE.username()),
            Analytics.Param.ERROR.id() to errorMessage
        )
    )
}

@JvmStatic
internal fun conidOrUnderlyingConid(
    logger: ILog,
    record: Record,
    conidOfBackupConId: Int?,
    shouldUseUnderlying: Boolean
): Int? {
    // With shouldUseUnderlying the backup id is ignored: the ultimate underlying's conid-exchange
    // string is parsed by ConidEx and its conid is returned.
    return if (shouldUseUnderlying) {
        val underlyingConidEx = record.ultimateUnderlyingConid()
        // null.apply runs the logging block and still yields null as the result.
        if (underlyingConidEx != null) ConidEx(underlyingConidEx).conid() else null.apply {
            logMissedConidEx(
                logger,
                "Underlying missing ConidEx: ${record.conidExch()} SEC Type: ${record.secType()}"
            )
        }
    } else {
        // Otherwise the backup is returned as it is, null included, and a null backup is also
        // logged.
        if (conidOfBackupConId == null) {
            logMissedConidEx(logger, "ConidEx: ${record.conidExch()} SEC Type: ${record.secType()}")
        }
        conidOfBackupConId
    }
}
}
