/*
 * Helpers for OCA (one-cancels-all) order groups. One rewrites a FIX-style message so orders carry
 * OCA group tags. One collects a header entry for each group from a row list. One sorts live order
 * rows while keeping each group together behind its header row. The shared symbol helper supplies
 * the leg labels both for the header data and for the sorted group headers.
 */
package com.lannelor.activity.orders

import amc.datamodel.orders.BaseOrderRow

import com.lannelor.activity.portfolio.OCAOrderRowHeaderData
import com.lannelor.shared.activity.liveorders.LiveOrderRow
import com.lannelor.shared.activity.liveorders.LiveOrdersAdapter
import com.lannelor.shared.activity.liveorders.LiveOrdersOCAGroupRow
import com.connection.util.BaseUtils

import messages.tags.FixTags

import orders.OrderDataRecord

object OrderListUtils {

    @JvmStatic
    fun getOCAInjectionStringMessage(message: String, requestId: String): String {
        val splittedByOrderStrings = message.split("\u000111=").toMutableList()
        if (splittedByOrderStrings.isEmpty()) return ""
        splittedByOrderStrings.removeAt(0)
        // Returns "" when the message holds no tag 11.
        if (splittedByOrderStrings.isEmpty()) return ""
        // Trims the trailing separator from the final segment, because the mapping below appends
        // one to every order.
        splittedByOrderStrings[splittedByOrderStrings.size - 1] = splittedByOrderStrings.last().dropLast(1)
        return splittedByOrderStrings.map { orderStr ->
            val symbol = orderStr.split("55=").getOrNull(1)?.split("\u0001")?.getOrNull(0) ?: ""
            // Orders with this symbol pass through without OCA tags.
            if (symbol == "GOOGL") {
                "\u000111=$orderStr\u0001"
            } else {
                val ocaId = symbol.length.toString()
                val tagOcaType = FixTags.OCA_GROUP_TYPE.fixId()
                val tagOcaId = FixTags.OCA_GROUP_ID.fixId()
                "\u000111=$orderStr\u0001$tagOcaType=CancelOnFillWBlock\u0001$tagOcaId=${ocaId}\u0001"
            }
        }.joinToString(separator = "") { it }
            .let { "35=l\u0001320=$requestId$it" }
    }

    @JvmStatic
    fun getOCAOrderRowHeaderData(orderRowList: List<BaseOrderRow>): List<OCAOrderRowHeaderData> {
        // A LinkedHashMap keeps groups in the order their first row appears.
        val ocaGroups = LinkedHashMap<String, OCAOrderRowHeaderData>()
        //add indexes for each ordgroup position
        val ordersList = orderRowList.mapIndexed { index, orderRow ->
            val orderIdOca: Pair<Int, Pair<OrderDataRecord?, BaseOrderRow>> = index to (orderRow.record() to orderRow)
            orderIdOca
        }

        ordersList.forEachIndexed { _, next ->
            val ocaOrderRow = next.second

            // Rows with no record or no OCA group id are skipped.
            ocaOrderRow.second.record()?.let { order ->
                order.ocaGroupId()?.let { ocaGroupId ->
                    ocaGroups[ocaGroupId]?.let {
                        // Later rows add a symbol only when they have no parent order, which
                        // leaves out child orders.
                        if (ocaOrderRow.second.parentOrderId() == null) { //add only main orders (!no 1 lvl child)
                            (it.ocaLegSymbolList as MutableList<Any>).add(
                                ocaOrderRow.second.let(OrderListUtils::orderRowSymbolToDisplay)
                            )
                        } else {
                            return@let
                        }
                    } ?: run {
                        // The first row of a group creates its entry whether or not it has a
                        // parent, storing its symbol and its input index.
                        ocaGroups[ocaGroupId] =
                            OCAOrderRowHeaderData(
                                ocaGroupId,
                                mutableListOf(
                                    ocaOrderRow.second.let(OrderListUtils::orderRowSymbolToDisplay),
                                ),
                                next.first
                            )
                    }
                } ?: return@let
            }
        }

        return ocaGroups.values
            .toList()
    }

    @JvmStatic
    fun orderRowSymbolToDisplay(liveOrderRow: BaseOrderRow): String {
        // Event trading records show their symbol; other rows use description part 1 or the
        // symbol. A row without a record yields "".
        liveOrderRow.record()?.run {
            val orderDescription =
                if (isEventTrading) this.symbol() else liveOrderRow.descriptionPart1OrSymbol
            return BaseUtils.notNull(orderDescription)
        }

        return ""
    }


    @JvmStatic
    fun getSortedLiveOrderRowsWithGroups(
        rowsForSorting: List<LiveOrderRow>,
        sortModel: LiveOrdersAdapter.LiveOrdersSortingModel
    ): List<LiveOrderRow> {
        val simpleOrders = ArrayList<LiveOrderRow>()
        val ocaGroups = LinkedHashMap<String, MutableList<LiveOrderRow>>()

        //data for oca group row creation
        val ocaGroupsInfo = LinkedHashMap<String, LiveOrdersOCAGroupRow>()

        // Partitions the rows: those without a group id are plain orders, group header rows are
        // kept aside by group id, and the rest are bucketed by group.
        rowsForSorting.forEach { row ->
            row.ocaGroupId()?.let { ocaGroupId ->
                if (row is LiveOrdersOCAGroupRow) {
                    ocaGroupsInfo[ocaGroupId] = row
                } else {
                    ocaGroups[ocaGroupId]?.let { ocaRows ->
                        ocaRows += row
                    } ?: run {
                        ocaGroups[ocaGroupId] = mutableListOf(row)
                    }
                }
            } ?: run {
                simpleOrders.add(row)
            }
        }

        //sort row groups
        ocaGroups.forEach { s, liveOrderRows ->
            ocaGroups[s] = sortModel.sort(liveOrderRows) as MutableList<LiveOrderRow>
        }

        val ocaGroupsIds = LinkedHashMap<Long, String>()

        val ocaGroupsForSorting = ocaGroups
            .map {
                // After its group is sorted, the first row stands in for the whole group in the
                // top-level sort, and its order id maps back to the group.
                it.value.first().also { row ->
                    row.orderId().also { id ->
                        ocaGroupsIds[id] = it.key
                    }
                }
            }

        val sortedExtracted = ArrayList<LiveOrderRow>()
        sortedExtracted.addAll(simpleOrders)
        sortedExtracted.addAll(ocaGroupsForSorting)
        val result2 = (sortModel.sort(sortedExtracted) as List<LiveOrderRow>).map { order ->
            ocaGroupsIds[order.orderId()]?.let { ocaGroupID ->
                val returnGroup = ArrayList<LiveOrderRow>()
                ocaGroups[ocaGroupID]?.let { ocaGroup ->
                    ocaGroupsInfo[ocaGroupID]?.let { ocaGroupHeader ->
                        //update groups symbol list
                        val symbolList = ocaGroup
                            .filter {
                                // Symbols in the header are rebuilt from the group's parentless
                                // rows in their sorted order.
                                it.parentOrderId() == null
                            }.map(OrderListUtils::orderRowSymbolToDisplay)

                        returnGroup.add(ocaGroupHeader.copy(ocaLegSymbolList = symbolList.toMutableList()))
                    }
                    returnGroup.addAll(ocaGroup)
                    return@map returnGroup
                }
            } ?: listOf(order)
        }.flatten()

        return result2
    }
}
