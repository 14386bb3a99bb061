package com.lannelor.activity.portfolio

/**
 * holder for OCA orders subheading values
 */
data class OCAOrderRowHeaderData(val ocaGroupId: String, val ocaLegSymbolList: List<Any>, val minIndex: Int)
