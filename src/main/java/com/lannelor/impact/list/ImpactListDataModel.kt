/*
 * Values for one impact list and its instruments; only the outer class is a data class with value
 * equality.
 */
package com.lannelor.impact.list

data class ImpactListDataModel(
    val id: String,
    val name: String,
    val description: String,
    val source: String,
    val image: String,
    val instruments: List<InstrumentDataModel>
) {

    class InstrumentDataModel(
        val conid: Int,
        val companyName: String,
        val symbol: String
    )
}
