/*
 * Extends the contract live orders logic for the contract details screen by adding extra rows to
 * the orders list: one row for each recurring investment on the contract and a see-all row.
 * addFakeRow appends those rows and records the recurring ones in m_recInvRows. removeFakeRow
 * takes out exactly those recorded rows and the see-all row, then clears the record.
 */
package com.lannelor.activity.contractdetails

import amc.datamodel.orders.ContractLiveOrdersLogic
import amc.datamodel.orders.IOrdersPlatformDependentActions
import amc.table.BaseRowTableModel

import com.lannelor.activity.contractdetails4.section.orders.LiveOrderSeeAllRow
import com.lannelor.shared.activity.liveorders.LiveOrderRecurringInvestmentRow
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager

import contract.ConidEx

import control.Control

import java.util.concurrent.CopyOnWriteArrayList

internal class ContractDetailsLiveOrdersLogic(
    model: BaseRowTableModel,
    actions: IOrdersPlatformDependentActions,
    conIdEx: ConidEx,
    oiDataFlags: Long,
    mdDataFlags: List<*>,
    sorting: Int,
    action: String,
    serverIdPrefix: String,
    @JvmField val cdData: ContractDetailsData
) : ContractLiveOrdersLogic(
    model, actions, conIdEx, oiDataFlags, mdDataFlags, sorting, action, serverIdPrefix, true, null
) {

    /**
     * Holds the recurring-investment rows added to the list so that removeFakeRow can remove
     * exactly these; only removeFakeRow clears it.
     */
    @JvmField val m_recInvRows = CopyOnWriteArrayList<LiveOrderRecurringInvestmentRow>()
    @JvmField val m_seeAllRow = LiveOrderSeeAllRow(cdData)

    override fun addFakeRow(rows: MutableList<Any?>) {
        val orders = storage().orders()
        val currentAccount = Control.instance().account()
        // Recurring rows need a current account plus either the all-accounts view with global
        // eligibility or eligibility of the current account; && binds tighter than ||.
        if (currentAccount != null &&
            (currentAccount.isAll && RecurringInvestmentManager.instance().isEligibleForRecurringInvestments ||
                    RecurringInvestmentManager.instance().isCurrentAccountEligibleForRecurringInvestments)
        ) {
            // conIdEx() is force-unwrapped, so a null contract id throws here.
            val recurringInvestments = if (currentAccount.isAll) {
                RecurringInvestmentManager.instance()
                    .getRecurringInvestmentsDataForAllAccounts(conIdEx()?.conid()!!)
            } else {
                RecurringInvestmentManager.instance().getRecurringInvestmentsData(conIdEx()?.conid()!!)
            }
            recurringInvestments.forEach { recInv ->
                val row = LiveOrderRecurringInvestmentRow(recInv, cdData.record())
                m_recInvRows.add(row)
                rows.add(row)
            }
        }
        // The see-all row is added only when order storage has orders and only if the list does
        // not already contain it.
        if (!orders.isNullOrEmpty() && !rows.contains(m_seeAllRow)) {
            rows.add(m_seeAllRow)
        }
    }

    override fun removeFakeRow(rows: MutableList<Any?>) {
        rows.removeAll(m_recInvRows)
        m_recInvRows.clear()
        rows.remove(m_seeAllRow)
    }

}
