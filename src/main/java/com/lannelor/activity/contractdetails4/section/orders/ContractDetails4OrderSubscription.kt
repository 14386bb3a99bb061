/*
 * Subscribes to the live orders of a single contract for a contract details section and remembers
 * which order row is selected. On construction it registers itself with the section's subscription
 * manager under the section's carousel index. createTableModel builds a live orders table model
 * for the record's contract and accounts. That model overrides its server id prefix, order flags,
 * empty-state text and order logic factory.
 */
package com.lannelor.activity.contractdetails4.section.orders

import amc.datamodel.orders.ContractLiveOrdersLogic

import com.lannelor.activity.contractdetails.ContractDetailsData
import com.lannelor.activity.contractdetails.ContractDetailsLiveOrdersLogic
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import com.lannelor.handydsa.R
import com.lannelor.impact.contractdetails3.sections.ContractDetailsOrderSubscription
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.liveorders.ContractLiveOrdersTableModel
import com.lannelor.shared.activity.liveorders.LiveOrderRow
import com.lannelor.shared.i18n.L

import contract.ConidEx

import control.Record

class ContractDetails4OrderSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, cdData: ContractDetailsData) :
        ContractDetailsOrderSubscription(key, cdData.record(), cdData) {

    @JvmField
    var m_selectedOrderRow: LiveOrderRow? = null

    init {
        val subscriptionsManager = fragLogic.subscriptionManager()
        if (subscriptionsManager != null) {
            // The carousel index decides which slot this subscription is registered under.
            subscriptionsManager.registerSubscription(this, fragLogic.carouselIndex)
        } else {
            // Without a manager the subscription is only logged as unregistered; construction
            // still succeeds.
            logger().err(".constructor can't register subscription. CD subscription manager was not found")
        }
    }

    override fun createTableModel(r: Record, accounts: MutableList<Any?>, contractDetailsData: ContractDetailsData): ContractLiveOrdersTableModel {
        val conidEx: ConidEx? = r.conidExchObj()

        // The account list is cast without a check, so it must hold only strings.
        return object : ContractLiveOrdersTableModel(conidEx, accounts as List<String>) {

            override fun serverIdPrefix() = "cd"

            // The extra bits are ORed in, so every flag from the base model stays set.
            override fun ordersFlags() = super.ordersFlags() or 0x1800000L

            override fun noDataString(): String = L.getString(R.string.NO_ORDERS)

            override fun createLogicInstance(conidEx: ConidEx?, accountsList: MutableList<String>?, requestType: Int): ContractLiveOrdersLogic {
                // The conidEx and the account list are force-unwrapped here. A record with no
                // conidEx object therefore throws when this logic is created.
                return ContractDetailsLiveOrdersLogic(this, this, conidEx!!, ordersFlags(), accountsList!!, requestType, this.requestType(), serverIdPrefix(), contractDetailsData)
            }

            override fun loggerName() = "ContractDetails4OrderSubscription.ContractLiveOrdersTableModel"
        }
    }

    override fun loggerName() = "ContractDetails4OrderSubscription"

    fun selectedOrderRow(): LiveOrderRow? = m_selectedOrderRow

    /**
     * Only accepts a non-null row, so clearing the selection means writing m_selectedOrderRow
     * directly.
     */
    fun selectedOrderRow(row: LiveOrderRow) {
        m_selectedOrderRow = row
    }
}
