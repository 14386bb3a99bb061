/*
 * Shows a list of label/value rows in a RecyclerView, with ListAdapter diffing each submitted list
 * through ComplianceAnnotationTableRowComparator. onCreateViewHolder inflates one row layout and
 * caches its two TextViews in the holder, and onBindViewHolder copies a row's label and value into
 * them, so binding does no view lookups.
 */
package com.lannelor.shared.activity.account

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.lannelor.shared.R
import com.lannelor.shared.structuredproperty.ComplianceAnnotationTableRow

class ComplianceAnnotationTableRowAdapter :
    ListAdapter<ComplianceAnnotationTableRow, ComplianceAnnotationTableRowAdapter.ComplianceAnnotationTableRowViewHolder>(
        ComplianceAnnotationTableRowComparator) {

    override fun onBindViewHolder(holder: ComplianceAnnotationTableRowViewHolder, position: Int) {
        val complianceAnnotationTableRow = getItem(position)
        holder.m_tvLabel.text = complianceAnnotationTableRow.label
        holder.m_tvValue.text = complianceAnnotationTableRow.value
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComplianceAnnotationTableRowViewHolder {
        // attachToRoot is false because RecyclerView attaches the view itself; the parent is
        // passed so the row's layout params resolve against it.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.compliance_annotation_table_row, parent, false)
        return ComplianceAnnotationTableRowViewHolder(view)
    }

    /**
     * Looks up the two TextViews once per inflated row, and recycled holders reuse them.
     */
    inner class ComplianceAnnotationTableRowViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val m_tvLabel: TextView = view.findViewById(R.id.tvLabel)
        val m_tvValue: TextView = view.findViewById(R.id.tvValue)
    }
}
