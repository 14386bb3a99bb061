/*
 * A subscription behind the trade launchpad bottom sheet that extends the base launchpad
 * subscription with an extra market-data field and an account-data listener. Subscribing also
 * subscribes the account-data callback for the raw net liquidation value, and unsubscribing
 * releases that callback before the base tears down. Updates reach the fragment only when it is an
 * ImpactTradeLaunchpadBottomSheet: adapter refreshes go to its updateAdapter, and a zero net
 * liquidation value triggers updateOnFundAccount.
 */
package com.lannelor.impact.dialogs.tradelaunchpad

import account.AccountAnnotateData
import account.AccountDataMktWrapper

import androidx.fragment.app.FragmentActivity

import com.lannelor.activity.portfolio.BaseTradeLaunchpadSubscription
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.StatefullSubscription

import contract.ConidEx
import contract.ContractDetailsOpenLogic

import control.Record

import mktdata.FlagsHolder
import mktdata.MktDataField

import utils.NumberUtils

class ImpactTradeLaunchpadSubscription(key: BaseSubscription.SubscriptionKey) : BaseTradeLaunchpadSubscription(key),
        AccountDataMktWrapper.IAccountDataMktListener {

    /**
     * The callback watches only the raw net liquidation field and routes its changes to onUpdate.
     */
    @JvmField val m_accountDataMktCallback = AccountDataMktWrapper.AccountDataMktCallback(
                                                                    arrayOf(AccountDataMktWrapper.NET_LIQUIDATION_2_RAW),
                                                                    this::onUpdate)

    override fun createFlags(): FlagsHolder {
        val flags = super.createFlags()
        flags.add(MktDataField.IMPACT_TRADE_ELIGIBLE)
        return flags
    }

    override fun updateAdapter() {
        val dialog = fragment()
        if (dialog is ImpactTradeLaunchpadBottomSheet) {
            dialog.updateAdapter()
        }
    }

    override fun onSubscribe() {
        super.onSubscribe()
        m_accountDataMktCallback.subscribeManaged()
    }

    override fun onUnsubscribe() {
        // The callback is released before super.onUnsubscribe, the reverse of the order used in
        // onSubscribe.
        m_accountDataMktCallback.unsubscribeManaged()
        super.onUnsubscribe()
    }

    fun openContractDetails(record: Record, openCDCallback: Runnable) {
        // Nothing happens when no activity is available; otherwise the activity is cast to
        // FragmentActivity for the contract details opener.
        activity()?.let {
            ContractDetailsOpenLogic().open(MdRequestHourglassState(), it as FragmentActivity, record.conidExch(), record.secType(), openCDCallback)
        }
    }

    override fun onUpdate(ex: ConidEx?, field: String?, curVal: String?, prevVal: String?, data: AccountAnnotateData?) {
        // Only a current value that NumberUtils treats as zero prompts the fund-account update;
        // other values are ignored.
        if (AccountDataMktWrapper.NET_LIQUIDATION_2_RAW == ex && NumberUtils.isZero(curVal)) {
            val dialog = fragment()
            if (dialog is ImpactTradeLaunchpadBottomSheet) {
                dialog.updateOnFundAccount()
            }
        }
    }
}
