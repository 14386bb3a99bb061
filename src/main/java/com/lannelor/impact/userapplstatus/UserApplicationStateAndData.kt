/*
 * Pairs the user's application state with optional JSON data; the defaults give UNKNOWN and no
 * data.
 */
package com.lannelor.impact.userapplstatus

import org.json.JSONObject

data class UserApplicationStateAndData(
    val userAppState: UserApplicationStateManager.UserApplicationState = UserApplicationStateManager.UserApplicationState.UNKNOWN,
    val data: JSONObject? = null
)
