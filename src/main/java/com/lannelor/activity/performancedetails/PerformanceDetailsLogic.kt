/*
 * Builds the JSON text that is sent to the web app when the quantity changes. For example,
 * quantity 5 gives action user_input, with user_action quantity_change and context quantity 5.
 */
package com.lannelor.activity.performancedetails

import org.json.JSONObject

abstract class PerformanceDetailsLogic {
    companion object {
        @JvmStatic
        fun prepareQtyChangeMessage(quantity: Int) = JSONObject().apply {
            put("action", "user_input")
            put("data", JSONObject().apply {
                put("user_action", "quantity_change")
                put("context", JSONObject().apply {
                    put("quantity", quantity)
                })
            })
        }.toString()
    }
}
