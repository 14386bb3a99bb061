/*
 * Auxiliary live-order row for an OCA group, built with null base values and carrying its leg
 * symbols.
 */
package com.lannelor.shared.activity.liveorders

data class LiveOrdersOCAGroupRow(private val ocaGroupId: String, val ocaLegSymbolList: MutableList<String>): LiveOrderRow(null, null) {
    override fun auxiliary(): Boolean = true

    override fun ocaGroupId(): String = ocaGroupId
}
