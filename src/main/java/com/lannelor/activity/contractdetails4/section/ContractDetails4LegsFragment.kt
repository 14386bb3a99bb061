/*
 * Shows the legs of the section's record and lets the user open a leg or jump to the flipped
 * contract. The fragment inflates the legs layout and refreshes the legs view on each record
 * update. On the first update that carries a flipped conid, it subscribes once to the flipped
 * record. The hidden flip button is shown when that record reports an underlying other than "-".
 * LegsDetailsSubscription puts a listener on each leg record instead of using its own market data
 * subscription. Any leg change replays the parent record into mktLogic's listener, so the whole
 * section redraws.
 */
package com.lannelor.activity.contractdetails4.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lannelor.activity.contractdetails.ContractDetailsData
import com.lannelor.activity.contractdetails4.ContractDetails4BaseFragment
import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils

import contract.ConidEx

import control.Control
import control.IRecordListener
import control.MktDataChangesSet
import control.Record

import java.util.concurrent.atomic.AtomicBoolean
import java.util.stream.Collectors
import java.util.stream.Stream

import mktdata.FlagsHolder
import mktdata.MktDataField

class ContractDetails4LegsFragment : ContractDetails4BaseFragment<ContractDetails4LegsFragment.LegsDetailsSubscription>() {
    /**
     * Set in onCreateViewGuarded; valid only while the view exists.
     */
    private var contentView: View? = null
    private var flipView: View? = null
    private var legsDetailsView: ContractDetails4LegsView? = null
    /**
     * Opens the clicked leg's details with its conidExch and secType; does nothing while
     * subscription is null.
     */
    private val legClickListener: ContractDetails4LegsView.LegClickListener = object : ContractDetails4LegsView.LegClickListener {
        override fun onLegClick(legRecord: Record) {
            subscription?.openContractDetails(legRecord.conidExch(), legRecord.secType(), null, false)
        }
    }
    /**
     * Makes the flipped-record request run at most once per view; reset in onDestroyViewGuarded so
     * a recreated view asks again.
     */
    private val dataForFlipContractRequested = AtomicBoolean(false)
    /**
     * The flipped record and its listener, kept so the listener can be removed if the view is
     * destroyed before an underlying arrives.
     */
    private var pendingFlipRecord: Record? = null
    private var pendingFlipListener: IRecordListener? = null

    override fun loggerName(): String {
        return "ContractDetails4LegsFragment"
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView = inflater.inflate(R.layout.contract_details4_section_legs, container, false) ?: throw IllegalStateException("Can't inflate layout")
        legsDetailsView = contentView.findViewById(R.id.legsView)
        val flipView = contentView.findViewById<View>(R.id.flip).apply {
            setOnClickListener { flipLegs() }
            // Starts hidden; only the flip listener makes it visible.
            visibility = View.GONE
        }
        this.flipView = flipView
        this.contentView = contentView
        return contentView
    }

    override fun onDestroyViewGuarded() {
        // flipView is not cleared here; onCreateViewGuarded replaces it when the view is
        // recreated.
        pendingFlipListener?.let { pendingFlipRecord?.unsubscribe(it) }
        pendingFlipListener = null
        pendingFlipRecord = null
        // Resetting the flag lets the next updateFromRecordUi request the flipped record again for
        // the new view.
        dataForFlipContractRequested.set(false)
        contentView = null
        legsDetailsView = null
        super.onDestroyViewGuarded()
    }

    override fun updateFromRecordUi(record: Record, updatedFrequencies: MktDataChangesSet?) {
        val legs = record.legsList
        // An empty legsList hides the legs view and skips setLegs; a non-empty one shows it and
        // rebinds every update.
        BaseUIUtil.visibleOrGone(legsDetailsView, legs.isNotEmpty())
        if (legs.isNotEmpty()) {
            legsDetailsView?.setLegs(record, legClickListener);
        }
        // Request the flipped contract once; the flip button is shown when it turns out to have an underlying
        record.conidExFlipped()?.let { flippedToConid ->
            if (!dataForFlipContractRequested.getAndSet(true)) {
                // Looked up by a ConidEx wrapping the flipped conid, with null for the other two
                // arguments.
                val flippedRecord = Control.instance().recordManager().getRecord(ConidEx(flippedToConid), null, null);
                val flipListener = object : IRecordListener {
                    override fun flags(): FlagsHolder {
                        // Asks only for sec type and symbol; the check below reads underlying().
                        return FlagsHolder(MktDataField.SEC_TYPE, MktDataField.SYMBOL);
                    }

                    override fun onRecordChanged(record: Record) {
                        val underlying = record.underlying()
                        // While underlying is null the listener keeps waiting. Once set, the
                        // lookup ends: the button is shown unless the value is "-", and the
                        // listener unsubscribes itself. So a "-" answer leaves the button hidden
                        // for the rest of this view.
                        if (BaseUtils.isNotNull(underlying)) {
                            flipView?.takeUnless { "-" == underlying }?.apply { runOnUiThread { visibility = View.VISIBLE } };
                            record.unsubscribe(this)
                            pendingFlipListener = null
                        }
                    }
                }
                pendingFlipRecord = flippedRecord
                pendingFlipListener = flipListener
                // The listener is subscribed before market data is requested, so updates that
                // follow the request reach it.
                flippedRecord.subscribe(flipListener, true);
                Control.instance().requestAdditiveMktData(flippedRecord);
            }
        }
    }

    private fun flipLegs() {
        // Reads the flipped conid from the current record, not from the one seen in
        // updateFromRecordUi.
        val record = fragmentLogic().getRecord()
        val flippedToConid = record.conidExFlipped()
        if (BaseUtils.isNotNull(flippedToConid)) {
            subscription?.openContractDetails(flippedToConid!!, record.secType(), null, false)
            // Finishes the hosting activity after opening the flipped contract, so the new screen
            // replaces this one.
            activity?.finish()
        }
    }

    override fun createSubscriptionImpl(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic,
                                        contractDetailsData: ContractDetailsData, vararg extraData: Any?): LegsDetailsSubscription {
        // extraData is ignored; the descriptor comes from the fragment logic.
        return LegsDetailsSubscription(key, fragLogic, contractDetailsData, fragmentLogic().sectionDescriptor)
    }

    class LegsDetailsSubscription constructor(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic,
                                              cdData: ContractDetailsData, sectionDescriptor: ContractDetails4SectionDescriptor) :
            ContractDetails4SectionSubscription(key, fragLogic, cdData, sectionDescriptor) {
        private val legRecordListener = object : IRecordListener {
            override fun flags(): FlagsHolder {
                return FlagsHolder(MktDataField.CONTRACT_DESCRIPTION_1, MktDataField.CONTRACT_DESCRIPTION_2, MktDataField.CONTRACT_DESCRIPTION_4, MktDataField.LAST_PRICE, MktDataField.VOLUME, MktDataField.CHANGE_PERCENT, MktDataField.OPEN_INTEREST)
            }

            override fun onRecordChanged(record: Record, updatedFrequencies: MktDataChangesSet?) {
                // Leg changes are not drawn on their own: the parent record is replayed with a
                // null change set, so the section redraws from the parent.
                mktLogic.recordListener.onRecordChanged(mktLogic.record, null)
            }
        }

        override fun loggerName(): String {
            return "LegsDetailsSubscription"
        }

        override fun subscribeMktData(): Boolean {
            // Returns false; market data for the legs is requested in onSubscribeImpl instead.
            return false
        }

        fun legs(): Stream<Record> {
            // Casts legsList to List<Record> without checking its element type.
            return (mktLogic.record.legsList as List<Record>).stream()
        }

        override fun onSubscribeImpl() {
            // The filter keeps the legs for which subscribe returns true. Only those go to
            // requestAdditiveMktData, and nothing is requested when none qualify.
            val newlySubscribed = legs().filter { l -> l.subscribe(legRecordListener, true) }.collect(Collectors.toList());
            if (newlySubscribed.isNotEmpty()) {
                Control.instance().requestAdditiveMktData(newlySubscribed);
            }
        }

        override fun onUnsubscribeImpl() {
            // Same pattern on unsubscribe: the legs for which unsubscribe returns true go to the
            // same requestAdditiveMktData call.
            val newlyUnsubscribed = legs().filter { l -> l.unsubscribe(legRecordListener, true) }.collect(Collectors.toList());
            if (newlyUnsubscribed.isNotEmpty()) {
                Control.instance().requestAdditiveMktData(newlyUnsubscribed);
            }
        }
    }
}
