/*
 * Event data for a cell's time picker, with optional preselected time and timezone.
 */
package com.lannelor.activity.orders.orderconditions

import java.time.LocalTime

class ShowTimePickerEvent(
    val cellRefId: String,
    val selectedTime: LocalTime?,
    val timezone: String
)
