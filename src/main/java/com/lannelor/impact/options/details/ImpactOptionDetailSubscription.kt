/*
 * Keeps a bottom-sheet fragment fed with live market data for one option record, its legs and its
 * ultimate underlying. onSubscribe attaches one listener per kind of record, each with its own
 * field set, and requests additive market data whenever subscribe returns true; onUnsubscribe
 * detaches the same listeners. Updates are dropped while no fragment is bound, and are otherwise
 * forwarded on the UI thread to the matching fragment method. The underlying is found from the
 * main record's updates rather than given up front. Replacing the main or underlying record while
 * subscribed tears down and rebuilds every subscription, so the listeners move to the new records.
 */
package com.lannelor.impact.options.details

import com.lannelor.activity.base.IBaseFragment
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.StatefullSubscription
import com.lannelor.shared.ui.ImpactOptionGreekView
import control.Control
import control.IRecordListener
import control.Record
import mktdata.FlagsHolder
import mktdata.MktDataField

class ImpactOptionDetailSubscription(
    key: BaseSubscription.SubscriptionKey,
    record: Record
) : StatefullSubscription(key) {
    /**
     * Set in preBind and cleared in postUnbind. The listeners check it before posting and again
     * with ?. inside the posted block, because it can be cleared in between.
     */
    var fragment: ImpactOptionDetailBottomSheetFragment? = null

    val recordListener = object : IRecordListener {

        override fun flags(): FlagsHolder {
            return provideMktFlags()
        }

        override fun onRecordChanged(updatedRecord: Record) {
            if (fragment == null) {
                return
            }
            runOnUIThread {
                val conid: CharSequence? = updatedRecord.ultimateUnderlyingConid()
                // The underlying record is looked up on the first update that carries a non-empty
                // underlying conid, and again whenever that conid changes. Assigning it
                // resubscribes everything if the subscription is active.
                if (!conid.isNullOrEmpty() &&
                    (m_underLyingRecord == null || conid.toString() != m_underLyingConid)
                ) {
                    // For updates carrying conids "1", "1", "2", the record is looked up on the
                    // first and third updates only; a null or empty conid keeps the current
                    // underlying.
                    m_underLyingConid = conid.toString()
                    m_underLyingRecord = Control.instance()
                        .getRecord(updatedRecord.ultimateUnderlyingConid())
                }
                fragment?.updateFromRecordUi(updatedRecord)
            }
        }
    }

    val legRecordListener = object : IRecordListener {

        override fun flags(): FlagsHolder {
            return provideLegMktFlags()
        }

        override fun onRecordChanged(updatedRecord: Record) {
            if (fragment == null) {
                return
            }
            runOnUIThread {
                // Runs on every leg update, but only while this subscription is active and an
                // underlying is known; market data is requested only when subscribe returns true.
                m_underLyingRecord?.takeIf { subscribed() }?.let {
                    if (it.subscribe(m_underLyingRecordListener, true)) {
                        Control.instance().requestAdditiveMktData(it)
                    }
                }
                fragment?.updateLegsFromRecordUi(updatedRecord)
            }
        }
    }

    /**
     * Listens to the underlying only for ex-date, dividend, dividend yield and option implied
     * volatility.
     */
    private val m_underLyingRecordListener = object : IRecordListener {
        override fun flags(): FlagsHolder {
            return FlagsHolder(
                MktDataField.EX_DATE,
                MktDataField.DIVIDEND,
                MktDataField.DIVIDEND_YIELD,
                MktDataField.OPT_IMPL_VOL
            )
        }

        override fun onRecordChanged(updatedRecord: Record) {
            if (fragment == null) {
                return
            }
            runOnUIThread {
                fragment?.updateUiFromUnderlyingRecord(updatedRecord)
            }
        }
    }

    /**
     * ULTIMATE_UNDERLYING_CONID must stay in this set, because recordListener reads it to find the
     * underlying; the Greek flags are appended after the base fields.
     */
    fun provideMktFlags(): FlagsHolder {
        return FlagsHolder(
            MktDataField.VOLUME,
            MktDataField.IMPLIED_VOLATILITY,
            MktDataField.SEC_TYPE,
            MktDataField.CONTRACT_DESCRIPTION_1,
            MktDataField.CONTRACT_DESCRIPTION_2,
            MktDataField.SYMBOL,
            MktDataField.ULTIMATE_UNDERLYING_CONID,
            MktDataField.CONTRACT_DESCRIPTION_4,
            MktDataField.MULTIPLIER,
            MktDataField.ASK_PRICE,
            MktDataField.BID_PRICE,
            MktDataField.LAST_PRICE,
            MktDataField.CHANGE_PERCENT,
            MktDataField.CURRENCY,
            MktDataField.OPEN_INTEREST,
        )
            .addAll(ImpactOptionGreekView.GREEK_FLAGS)
    }

    /**
     * Requests the fields the leg rows display (description, ask, bid, currency) plus the security
     * type.
     */
    fun provideLegMktFlags(): FlagsHolder {
        return FlagsHolder(
            MktDataField.SEC_TYPE,
            MktDataField.CONTRACT_DESCRIPTION_2,
            MktDataField.ASK_PRICE,
            MktDataField.BID_PRICE,
            MktDataField.CURRENCY
        )
    }

    var m_record: Record = record
        set(value) {
            // Unsubscribing before the field changes makes onUnsubscribe detach from the old
            // record, and resubscribing then attaches to the new one; when inactive, only the
            // field is swapped.
            if (subscribed()) {
                setSubscribed(false)
                field = value
                setSubscribed(true)
            } else {
                field = value
            }
        }

    private var m_underLyingConid: String? = null

    var m_underLyingRecord: Record? = null
        set(value) {
            if (subscribed()) {
                setSubscribed(false)
                field = value
                setSubscribed(true)
            } else {
                field = value
            }
        }

    override fun onSubscribe() {
        if (m_record.subscribe(recordListener, true)) {
            Control.instance().requestAdditiveMktData(m_record)
        }

        // The legs list is cast to List<Record>, and each leg gets the shared legRecordListener.
        if (m_record.getLegsList().isNotEmpty()) {
            for (leg in m_record.getLegsList() as List<Record>) {
                if (leg.subscribe(legRecordListener, true)) {
                    Control.instance().requestAdditiveMktData(leg)
                }
            }
        }

        m_underLyingRecord?.let {
            if (it.subscribe(m_underLyingRecordListener, true)) {
                Control.instance().requestAdditiveMktData(it)
            }
        }
    }

    override fun onUnsubscribe() {
        m_record.unsubscribe(recordListener, true)
        if (m_record.getLegsList().isNotEmpty()) {
            for (leg in m_record.getLegsList() as List<Record>) {
                leg.unsubscribe(legRecordListener, true)
            }
        }
        // Legs are detached in the same way they were attached; a null underlying is skipped.
        m_underLyingRecord?.unsubscribe(m_underLyingRecordListener, true)
    }

    override fun preBind(frag: IBaseFragment) {
        super.preBind(frag)
        // Throws ClassCastException if bound to any other fragment type; the UI is filled from the
        // current record at once instead of waiting for the first update.
        this.fragment = frag as ImpactOptionDetailBottomSheetFragment
        fragment?.updateFromRecordUi(m_record)
    }

    override fun postUnbind(frag: IBaseFragment) {
        super.postUnbind(frag)
        this.fragment = null
    }
}
