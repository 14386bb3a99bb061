/*
 * Holds the debug screen's inputs and its last result as plain mutable fields; it subscribes to
 * nothing, so onSubscribe and onUnsubscribe stay empty.
 */
package com.lannelor.activity.orders.orderconditions

import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.StatefullSubscription
import com.google.gson.Gson
import com.google.gson.GsonBuilder

class OrderConditionsDebugSubscription(
    key: BaseSubscription.SubscriptionKey,
) : StatefullSubscription(key) {

    override fun onSubscribe() {
    }

    override fun onUnsubscribe() {
    }

    var isModifyMode = false
    var useAnimations = false
    var isConditionalCancellationAllowed = false
    var isOutsideTradingHoursAllowed = false
    var orderConditionMessageJson: String
    var availableConditionJson: String
    var result: String

    init {
        // Default message is an OrderConditionsMessage with an empty list, serialised so the text
        // field can show and edit it.
        orderConditionMessageJson = Gson().toJson(OrderConditionsMessage(OrderConditionDetails(false, true, emptyList())))
        // Default offer of nine condition types, each with a null second field, serialised to JSON
        // for the available-conditions field.
        availableConditionJson = GsonBuilder().create().toJson(
            AvailableConditionList(
                listOf(
                    AvailableCondition("LAST", null),
                    AvailableCondition("CHANGE_PCT", null),
                    AvailableCondition("VOL", null),
                    AvailableCondition("SS", null),
                    AvailableCondition("FR", null),
                    AvailableCondition("INST_TRADED", null),
                    AvailableCondition("DAILY_PNL", null),
                    AvailableCondition("MARGIN_C", null),
                    AvailableCondition("DATETIME", null)
                )
            )
        )
        // Empty until the conditions screen returns; btnLoadFromResult treats the blank value as
        // nothing to load.
        result = ""
    }
}
