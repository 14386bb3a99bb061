/*
 * Shows a performance details web app as a section of the contract details screen, driven by a
 * nested subscription. The fragment turns the record's position into an integer quantity and
 * passes it to the subscription. The subscription sends that quantity in its handshake payload,
 * and after the handshake it sends a quantity-change message for each new value. Subscribing
 * registers a WebDrivenCommand with Control and subscribes records. Unsubscribing unsets that same
 * command and signs off.
 */
package com.lannelor.activity.contractdetails4.section

import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import com.lannelor.activity.performancedetails.PerformanceDetailsHandshakePayload
import com.lannelor.activity.performancedetails.PerformanceDetailsLogic
import com.lannelor.activity.melneno.restapiwebapp.LinkRequesterURLLogic
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.shared.activity.base.BaseSubscription
import control.Control
import control.MktDataChangesSet
import control.Record
import org.json.JSONException
import org.json.JSONObject
import portfolio.PositionUtils
import melneno.RestWebAppType
import melneno.WebAppType
import melneno.WebDrivenCommand
import melneno.WebDrivenHandshakePayload

class ContractDetails4PerformanceSectionFragment
    : ContractDetails4BaseWebappFragment<ContractDetails4PerformanceSectionFragment.PerformanceDetailsWebAppSubscription>() {
    // Reached from the section logic's refresh broadcast receiver. It only calls
    // setSubscribed(false) when the subscription exists and is currently subscribed.
    override fun onTabRefresh() {
        getSubscription()?.let {
            if (it.subscribed()) it.setSubscribed(false)
        }
    }
    // Returning true makes ContractDetails4SectionFragLogic create its refresh receiver. Without
    // it onTabRefresh would never be called.
    override fun notifyRefresh(): Boolean {
        return true
    }

    override fun createSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        atTable: Boolean
    ): PerformanceDetailsWebAppSubscription {
        return PerformanceDetailsWebAppSubscription(key, sectionDescriptor, record, fragLogic, atTable)
    }

    // With no subscription the position is ignored. A zero position, or one whose toInt throws
    // NumberFormatException, gives quantity 1. For example, position "4" gives 4.
    override fun updateFromRecordUi(record: Record, changeInfo: MktDataChangesSet?) {
        val position = record.position()
        getSubscription()?.let {
            // Quantity falls back to 1 for a zero or non-integer position
            var quantity = 1
            if (PositionUtils.positionNotZero(position)) {
                try {
                    quantity = position!!.toInt()
                } catch (e: NumberFormatException) {
                    // keeps the default quantity
                }
            }
            it.setQuantity(quantity)
        }
    }

    override fun loggerName(): String? {
        return "ContractDetails4PerformanceSectionFragment"
    }

    override fun webappType(): WebAppType = WebAppType.IServer

    // Unregisters the logic's refresh receiver before the base class tears down the view.
    override fun onDestroyViewGuarded() {
        fragmentLogic().onDestroyViewGuarded()
        super.onDestroyViewGuarded()
    }
    // Clears the logic's fragment reference, so a late broadcast can no longer reach this
    // fragment.
    override fun onDestroy() {
        fragmentLogic().onDestroy()
        super.onDestroy()
    }

    class PerformanceDetailsWebAppSubscription(
        key: BaseSubscription.SubscriptionKey,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        fragLogic: ContractDetails4SectionFragLogic,
        atTable: Boolean
    ) : ContractDetails4BaseWebappFragment.ContractDetails4BaseWebappSubscription(key, sectionDescriptor, record, fragLogic, atTable) {
        /**
         * Starts at 1, like the fragment's fallback. handshakePayload reads it, so a value set
         * before the handshake travels in the payload itself.
         */
        private var quantity = 1
        private var dispatcherCommand: WebDrivenCommand? = null

        /**
         * Sends a message only if the value changed and the handshake was already sent; otherwise
         * it just stores the value. For example, going from 1 to 3 before the handshake sends
         * nothing, and the handshake then carries 3.
         */
        fun setQuantity(quantity: Int) {
            if (quantity != this.quantity && isHandshakeSent()) {
                send(PerformanceDetailsLogic.prepareQtyChangeMessage(quantity))
            }
            this.quantity = quantity
        }

        override fun screenType() = WebDrivenCommand.Type.PERF
        override fun handshakePayload(): WebDrivenHandshakePayload {
            return PerformanceDetailsHandshakePayload(record.conidExch(), quantity)
        }
        override fun doHandshake() {
            iServerHandshakeImpl()
        }
        override fun onSubscribeImpl() {
            super.onSubscribeImpl()
            // Clears the acknowledgment flag on every subscribe. Then a fresh instance id is made,
            // which the command below uses.
            m_handShakeAckReceived.set(false)
            initInstanceId()
            val command = WebDrivenCommand(processor(), instanceId(), screenType().type())
            Control.instance().setCommand(command)
            // Keeps the exact command instance so onUnsubscribe can pass the same object to
            // unsetCommand.
            dispatcherCommand = command
            subscribeRecords()
        }
        override fun onUnsubscribe() {
            Control.instance().unsetCommand(dispatcherCommand)
            signOff()
            super.onUnsubscribe()
        }

        /**
         * Returns the "P" object as a string only when it has at least one key. An empty "P"
         * returns null. A missing or non-object "P" throws JSONException, which is logged, and
         * null is returned. With extended logging on, a missing "T" also ends in null, even when
         * "P" has data.
         */
        override fun preProcessReceivedData(incomingData: JSONObject): String? {
            try {
                val data = incomingData.getJSONObject("P")
                if (logger().extLogEnabled()) {
                    val type = incomingData.getString("T")
                    logger().log(".preProcessReceivedData type: $type data: $incomingData")
                }
                if (data.length() > 0) return data.toString()
            } catch (e: JSONException) {
                logger().err(".preProcessReceivedData JSON processing error: " + e.message)
            }
            return null
        }

        /**
         * Builds the URL logic with the PERFORMANCE_DETAILS web app type.
         */
        override fun newLogicInstance(): RestWebAppUrlLogic = LinkRequesterURLLogic(this, RestWebAppType.PERFORMANCE_DETAILS)
        override fun needsMktUpdates() = true
    }
}
