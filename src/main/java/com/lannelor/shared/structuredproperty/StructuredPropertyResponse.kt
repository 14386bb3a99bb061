/*
 * Parcelable model of the structured-property JSON payload, with headings, descriptions, a table
 * and a timeline. Every field is nullable with a null default, so keys missing from the JSON stay
 * null. create reads the JSON string stored under the message's JSON_PAYLOAD tag and parses it
 * with a default Gson. It then numbers the timeline rows so each row carries its own position.
 */
package com.lannelor.shared.structuredproperty

import android.os.Parcelable
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize
import messages.MessageProxy
import messages.tags.FixTags

@Parcelize
data class StructuredPropertyResponse(
        @SerializedName("title") val title: String? = null,
        @SerializedName("table_title") val tableTitle: String? = null,
        @SerializedName("table") val table: ArrayList<ComplianceAnnotationTableRow>? = null,
        @SerializedName("bottom_desc_title") val bottomDescTitle: String? = null,
        @SerializedName("bottom_desc") val bottomDesc: String? = null,
        @SerializedName("faq_tag") val faqTag: String? = null,
        @SerializedName("top_desc") val topDesc: String? = null,
        @SerializedName("timeline_title") val timelineTitle: String? = null,
        @SerializedName("timeline") val timeline: ArrayList<ComplianceAnnotationTimelineRow>? = null
) : Parcelable {

    companion object {
        fun create(message: MessageProxy): StructuredPropertyResponse {
            val jsonPayload = FixTags.JSON_PAYLOAD.get(message.idMap())
            val response = GsonBuilder().create().fromJson(jsonPayload, StructuredPropertyResponse::class.java)
            response.timeline?.let {
                // Ids follow list order, so three rows get ids 0, 1 and 2, replacing any id that
                // came from the JSON.
                it.forEachIndexed { index, complianceAnnotationTimelineRow ->
                    complianceAnnotationTimelineRow.id = index
                }
            }
            return response!!
        }
    }
}
