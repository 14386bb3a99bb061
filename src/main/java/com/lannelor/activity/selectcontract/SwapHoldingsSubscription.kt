/*
 * Fetches and holds the swap-holdings records for SwapHoldingsActivity while it stays subscribed.
 * onSubscribe requests the list through Control unless one is already held. The response is parsed
 * on the UI thread into Records, keeping only stock entries, and pushed to the bound activity.
 * preBind re-delivers a loaded list to a newly bound activity, and onUnsubscribe drops the list so
 * the next subscribe requests it again.
 */
package com.lannelor.activity.selectcontract

import android.app.Activity
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.StatefullSubscription
import com.lannelor.shared.app.BaseTwsPlatform
import contract.ConidEx
import contract.SecType
import contract.SwapHoldingsCommand
import control.Control
import control.Record
import messages.MessageProxy
import org.json.JSONObject

class SwapHoldingsSubscription(key: BaseSubscription.SubscriptionKey) :
    StatefullSubscription(key) {
    /**
     * Null means nothing is loaded yet; an empty list means a response arrived with no stock
     * entries.
     */
    @JvmField
    var m_recordList: ArrayList<Record?>? = null

    @JvmField
    val CONTRACTS_ARRAY = "contracts"
    @JvmField
    val CONIDEX = "conidEx"
    @JvmField
    val SYMBOL = "symbol"
    @JvmField
    val DESCRIPTION = "description"
    @JvmField
    val SECTYPE = "secType"

    /**
     * Narrows the platform callback to the typed overload, so binding to any other activity type
     * throws ClassCastException.
     */
    override fun preBind(activity: Activity?) {
        preBind(activity as SwapHoldingsActivity?)
    }

    override fun onSubscribe() {
        loadCompanies()
    }

    /**
     * A list that loaded while no activity was bound is delivered here on rebind.
     */
    fun preBind(activity: SwapHoldingsActivity?) {
        super.preBind(activity)
        if (null != m_recordList && null != activity) activity.companiesReceived(m_recordList!!)
    }

    fun loadCompanies() {
        if (null == m_recordList) {
            Control.instance()
                .requestSwapHoldingsCompanies(object : SwapHoldingsCommand.ISwapHoldingsProcessor {
                    override fun onReceiveData(obj: JSONObject?, proxy: MessageProxy?) {
                        // Parsing and delivery run on the UI thread, so m_recordList is replaced
                        // there and the activity's views are touched there.
                        BaseTwsPlatform.invokeInUIThread {
                            m_recordList = ArrayList()
                            val tops = obj?.optJSONArray(CONTRACTS_ARRAY)
                            if (null != tops) {
                                for (i in 0 until tops.length()) {
                                    val top = tops.optJSONObject(i)
                                    // Entries whose sec type does not map to stock are skipped, so
                                    // a response with three entries, one of them not a stock,
                                    // yields two records.
                                    if (null != top && SecType.get(top.optString(SECTYPE))
                                            .isStock
                                    ) {
                                        val tmpRecord = Control.instance().getRecord(
                                            ConidEx(
                                                top.optString(
                                                    CONIDEX
                                                )
                                            )
                                        )
                                        // The record is tagged with the backend's symbol and
                                        // company name, which SymbolViewHolder then prefers over
                                        // the plain symbol.
                                        tmpRecord.impactBackendSymbol(top.optString(SYMBOL))
                                        tmpRecord.impactBackendCompanyName(
                                            top.optString(
                                                DESCRIPTION
                                            )
                                        )
                                        m_recordList!!.add(tmpRecord)
                                    }
                                }
                            }
                            // With no activity bound, the list is kept for preBind to deliver
                            // later.
                            val activity = activity() as SwapHoldingsActivity?
                            if (null != activity) activity.companiesReceived(m_recordList!!)
                        }
                    }

                    override fun onFail(errMsg: String?) {
                        BaseTwsPlatform.invokeInUIThread {
                            val activity = activity() as SwapHoldingsActivity?
                            if (null != activity) activity.companiesError()
                            // Empties any list from an earlier response; a null list stays null,
                            // so the next loadCompanies sends a new request.
                            if (null != m_recordList) m_recordList!!.clear()
                        }
                    }
                })
        } else {
            // A list that is already loaded is delivered directly without a new request.
            val activity = activity() as SwapHoldingsActivity?
            if (null != activity) activity.companiesReceived(m_recordList!!)
        }
    }

    /**
     * Dropping the list makes the next onSubscribe request fresh data.
     */
    override fun onUnsubscribe() {
        m_recordList = null
    }
}
