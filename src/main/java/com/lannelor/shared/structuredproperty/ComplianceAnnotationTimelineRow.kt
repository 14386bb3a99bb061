/*
 * One timeline entry parsed from the structured-property JSON; end may be absent, and id is
 * overwritten with the row's list position after parsing.
 */
package com.lannelor.shared.structuredproperty

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class ComplianceAnnotationTimelineRow(
        var id: Int,
        @SerializedName("start") val start: String,
        @SerializedName("end") val end: String?): Parcelable
