/*
 * Tells DiffUtil how compliance table rows compare. Rows with the same label count as the same
 * item, even when their data differs, and equals decides whether a matched row must be redrawn.
 */
package com.lannelor.shared.activity.account

import androidx.recyclerview.widget.DiffUtil

import com.lannelor.shared.structuredproperty.ComplianceAnnotationTableRow

/**
 * Rows match by label; full equality decides whether contents changed.
 */
object ComplianceAnnotationTableRowComparator : DiffUtil.ItemCallback<ComplianceAnnotationTableRow>() {
    override fun areItemsTheSame(oldItem: ComplianceAnnotationTableRow, newItem: ComplianceAnnotationTableRow): Boolean {
        return oldItem.label == newItem.label
    }

    override fun areContentsTheSame(oldItem: ComplianceAnnotationTableRow, newItem: ComplianceAnnotationTableRow): Boolean {
        return oldItem == newItem
    }
}
