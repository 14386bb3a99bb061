/*
 * Event data for a cell's date picker, with optional preselected date and timezone.
 */
package com.lannelor.activity.orders.orderconditions

import java.time.LocalDate

class ShowDatePickerEvent(
    val cellRefId: String,
    val selectedDate: LocalDate?,
    val timezone: String
)
