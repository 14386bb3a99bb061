/*
 * Reads the text and JSON payload when constructed; a malformed payload makes JSONObject throw,
 * and a missing payload or COST_REPORT key leaves showCostReport false.
 */
package orders.melrelia

import messages.MessageProxy
import messages.tags.FixTags
import org.json.JSONObject

class MelreLiaResponse(val message: MessageProxy) {
    val text = FixTags.TEXT.fromStream(message.idMap())
    val jsonString = FixTags.JSON_PAYLOAD.fromStream(message.idMap())

    val jsonPayload = jsonString?.let {
        JSONObject(it)
    }

    val showCostReport = jsonPayload?.optBoolean("COST_REPORT") ?: false
    val euCostReport = jsonPayload?.optJSONObject("eu_cost_report")
}
