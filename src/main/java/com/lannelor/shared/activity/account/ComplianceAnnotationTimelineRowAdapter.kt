/*
 * Shows a list of start/end rows in a RecyclerView, with ListAdapter diffing each submitted list
 * through ComplianceAnnotationTimelineRowComparator. onCreateViewHolder inflates the timeline row
 * layout and caches its start, end and divider views. onBindViewHolder fills them for each
 * position, hides the divider on the last row, and shows a localized string from L when a row has
 * no end.
 */
package com.lannelor.shared.activity.account

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.structuredproperty.ComplianceAnnotationTimelineRow

class ComplianceAnnotationTimelineRowAdapter :
    ListAdapter<ComplianceAnnotationTimelineRow, ComplianceAnnotationTimelineRowAdapter.ComplianceAnnotationTimelineRowViewHolder>(
        ComplianceAnnotationTimelineRowComparator) {

    override fun onBindViewHolder(holder: ComplianceAnnotationTimelineRowViewHolder, position: Int) {
        val complianceAnnotationTimelineRow = getItem(position)
        // With three items only position 2 counts as last and loses its divider; the check uses
        // itemCount at bind time, so it is recomputed only when a row is bound.
        val isLastItem = (itemCount - 1) == position
        holder.m_divider.visibility = if (isLastItem) View.GONE else View.VISIBLE
        holder.m_tvStart.text = complianceAnnotationTimelineRow.start
        // A null end shows a localized unknown text instead of staying blank, and setting text in
        // both branches overwrites whatever a recycled holder showed before.
        if (null != complianceAnnotationTimelineRow.end) {
            holder.m_tvEnd.text = complianceAnnotationTimelineRow.end
        } else {
            holder.m_tvEnd.text = L.getString(R.string.AVAILABLE_FOR_TRADING_UNKNOWN)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComplianceAnnotationTimelineRowViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.compliance_annotation_timeline_row, parent, false)
        return ComplianceAnnotationTimelineRowViewHolder(view)
    }

    inner class ComplianceAnnotationTimelineRowViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val m_tvStart: TextView = view.findViewById(R.id.tvStart)
        val m_tvEnd: TextView = view.findViewById(R.id.tvEnd)
        val m_divider: View = view.findViewById(R.id.divider)
    }
}
