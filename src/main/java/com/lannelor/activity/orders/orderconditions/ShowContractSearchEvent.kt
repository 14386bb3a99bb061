/*
 * Event data asking for a contract search, optionally limited to listed security types.
 */
package com.lannelor.activity.orders.orderconditions

class ShowContractSearchEvent(
    val itemId: String,
    val conditionTypeKey: String,
    val secTypeRestrictionList: List<String>?
)
