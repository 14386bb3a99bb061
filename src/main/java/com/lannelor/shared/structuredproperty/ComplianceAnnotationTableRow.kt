package com.lannelor.shared.structuredproperty

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * One label/value line of the compliance annotation table.
 */
@Parcelize
data class ComplianceAnnotationTableRow(
        @SerializedName("label") val label: String?,
        @SerializedName("value") val value: String?): Parcelable
