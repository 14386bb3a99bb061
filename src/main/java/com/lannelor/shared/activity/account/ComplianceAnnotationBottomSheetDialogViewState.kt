/*
 * Bundles a structured property response, optional screen and property strings, and a mutable
 * learn-more flag; only that flag can change after construction.
 */
package com.lannelor.shared.activity.account

import com.lannelor.shared.structuredproperty.StructuredPropertyResponse

data class ComplianceAnnotationBottomSheetDialogViewState(
    var isLearnMoreClicked: Boolean,
    val response: StructuredPropertyResponse,
    val screen: String?,
    val structuredProperty: String?,
)
