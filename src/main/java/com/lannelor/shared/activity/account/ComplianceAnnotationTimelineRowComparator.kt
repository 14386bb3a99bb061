package com.lannelor.shared.activity.account

import androidx.recyclerview.widget.DiffUtil

import com.lannelor.shared.structuredproperty.ComplianceAnnotationTimelineRow

/**
 * Rows match by id (their position in the response); full equality decides whether contents changed.
 */
object ComplianceAnnotationTimelineRowComparator : DiffUtil.ItemCallback<ComplianceAnnotationTimelineRow>() {
    override fun areItemsTheSame(oldItem: ComplianceAnnotationTimelineRow, newItem: ComplianceAnnotationTimelineRow): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: ComplianceAnnotationTimelineRow, newItem: ComplianceAnnotationTimelineRow): Boolean {
        return oldItem == newItem
    }
}
