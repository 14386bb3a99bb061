/*
 * Combines order conditions given as JSON text and a cost report into one JSON string, or null
 * when neither is present.
 */
package orders

import com.connection.util.BaseUtils
import org.json.JSONObject

data class OrderRequestPayload(
    var orderConditions: String? = null,
    var costReport: JSONObject? = null
) {

    fun creteResultJson(): String? {
        if (BaseUtils.isNull(orderConditions) && costReport == null) {
            return null
        }

        return JSONObject().apply {
            // JSONObject(String) parses the text and throws JSONException if it is not valid JSON.
            orderConditions?.let { this.put("condition_list", JSONObject(it)) }
            costReport?.let { this.put("eu_cost_report", it) }
        }.toString()
    }

    companion object
}
