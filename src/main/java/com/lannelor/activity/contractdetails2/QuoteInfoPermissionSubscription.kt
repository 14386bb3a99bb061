/*
 * Keeps a market-data subscription for one contract's quote-info and permission fields, and passes
 * record updates to whichever fragment is currently bound. The instance registers itself with
 * SubscriptionMgr as soon as it is built. onSubscribe creates the record listener once. preBind
 * and postUnbind attach and detach the fragment as its listenable, so binding can happen before or
 * after subscribing. The first update that carries a contract clarification code starts one
 * clarification request, and the reply text is stored in m_contractClarification before the
 * fragment is told to refresh.
 */
package com.lannelor.activity.contractdetails2

import com.lannelor.activity.base.IBaseFragment
import com.lannelor.handydsa.SubscriptionMgr
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.StatefullSubscription
import com.lannelor.shared.activity.contractdetails.QuoteInfoPermissionDescriptor
import com.lannelor.shared.app.BaseTwsPlatform
import com.lannelor.shared.md.IRecordListenable
import com.lannelor.shared.md.RecordListener
import com.connection.util.BaseUtils

import contract.ConidEx

import control.Control
import control.Record

import crypto.ContractClarificationResponse
import crypto.IContractClarificationProcessor

import mktdata.FlagsHolder
import mktdata.MktDataField

import utils.S

class QuoteInfoPermissionSubscription(key: BaseSubscription.SubscriptionKey, conIdExch: String, positionContext: String) : StatefullSubscription(key) {


    private val m_record = Control.instance().getRecord(ConidEx(conIdExch), positionContext)
    private var m_recordListener: RecordListener? = null
    private var m_recordListenable: IRecordListenable? = null
    /**
     * Set before the clarification request is sent, so a record carries at most one request per
     * instance, even if that request fails.
     */
    private var m_contractClarificationRequested = false
    /**
     * Holds the clarification text from the server reply. It stays null until a reply arrives.
     */
    var m_contractClarification: String? = null

    init {
        SubscriptionMgr.setSubscription(this)
    }

    /**
     * The bound fragment must implement IRecordListenable or the cast throws. Passing in the
     * current record right away lets a newly bound fragment show data that arrived before binding.
     */
    override fun preBind(fragment: IBaseFragment) {
        super.preBind(fragment)
        m_recordListenable = fragment as IRecordListenable
        m_recordListener?.listenable(m_recordListenable)
        m_recordListener?.onRecordChanged(m_record)
    }

    /**
     * The listener is detached before the base unbind, so no update reaches a fragment that is
     * being released.
     */
    override fun postUnbind(fragment: IBaseFragment) {
        m_recordListener?.listenable(null)
        m_recordListenable = null
        super.postUnbind(fragment)
    }

    /**
     * The listener may be created while no fragment is bound, with a null listenable. preBind
     * fills that in later.
     */
    override fun onSubscribe() {
        if (m_recordListener == null) {
            m_recordListener = object: RecordListener(m_recordListenable, flags()) {
                override fun onRecordChanged(record: Record) {
                    BaseTwsPlatform.invokeInUIThread {
                        super.onRecordChanged(record)
                        // The code must be found in QuoteInfoPermissionDescriptor, because the !!
                        // on the lookup throws if it is missing.
                        record.quoteInfoAndPermission()?.takeIf { BaseUtils.isNotNull(it.contractClarification()) && !m_contractClarificationRequested }?.let {
                            m_contractClarificationRequested = true
                            val descriptor = QuoteInfoPermissionDescriptor.getInstance().findRowById(it.contractClarification()!!)!!
                            val clarificationType = descriptor.clarificationType()
                            Control.instance().requestContractClarification(clarificationType, m_record.conidExchObj(), object : IContractClarificationProcessor {
                                override fun onClarification(response: ContractClarificationResponse) {
                                    // Replies are handled on the UI thread and do nothing to the
                                    // view if no fragment is bound at that time.
                                    BaseTwsPlatform.invokeInUIThread {
                                        m_contractClarification = response.contractClarificationText()
                                        m_recordListenable?.updateFromRecord(m_record)
                                    }
                                }

                                // The failure is only logged. Because the requested flag stays
                                // true, the request is not sent again.
                                override fun onFail(error: String?) {
                                    S.err("Contract clarification request failed at quote info and permission bottom sheet: $error")
                                }
                            })
                        }
                    }
                }
            }
            // After a listener is added or removed, market data for the record is requested again.
            m_record.subscribe(m_recordListener, true)
            Control.instance().requestAdditiveMktData(m_record)
        }
    }

    /**
     * Removing the listener means a later onSubscribe builds a new one. The clarification flag is
     * not reset, though.
     */
    override fun onUnsubscribe() {
        m_recordListener?.let {
            it.listenable(null)
            m_record.unsubscribe(it, true)
            Control.instance().requestAdditiveMktData(m_record)
            m_recordListener = null
        }
    }

    /**
     * These are the fields the listener subscribes to. They include the quote-info field that
     * carries the clarification code.
     */
    private fun flags(): FlagsHolder {
        return FlagsHolder(
            MktDataField.QUOTE_INFO_AND_PERMISSIONS,
            MktDataField.CAN_BE_TRADED,
            MktDataField.HAS_TRADING_PERMISSION,
            MktDataField.EXCHANGE_LOCATION,
            MktDataField.EXCHANGE_LOCATION_ICON,
            MktDataField.ASSET_CLASS,
            MktDataField.SYMBOL,
            MktDataField.TRADING_INELIGIBILITY_REASONS,
            MktDataField.SSO_SERVICE_PARAMS,
            MktDataField.SHORTABLE_SHARES,
            MktDataField.MARGIN_COMBINED
        )
    }
}
