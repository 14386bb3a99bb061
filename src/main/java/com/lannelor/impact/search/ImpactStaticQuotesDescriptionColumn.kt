/*
 * A description column whose cells show only a company name, never a symbol. Both symbol setters
 * are overridden to do nothing. Auxiliary rows get an invisible, single-line, empty description,
 * and other rows go through the base holder's update. updateDescription prefers
 * impactBackendCompanyName, falls back to companyName, and hides the view when neither is set.
 */
package com.lannelor.impact.search

import amc.table.BaseQuotesTableRow
import amc.table.BaseTableRow

import android.view.View

import com.lannelor.shared.ui.table.DescriptionColumn
import com.lannelor.shared.ui.table.RecordContractDetailsColumn
import com.lannelor.shared.ui.table.ViewHolder
import com.connection.util.BaseUtils

import control.Record

class ImpactStaticQuotesDescriptionColumn : DescriptionColumn() {

    override fun createViewHolder(view: View?): ViewHolder {
        return object : RecordContractDetailsColumn.ContractDetailsViewHolder(view) {
            override fun update(row: BaseTableRow) {
                if (row.auxiliary()) {
                    // INVISIBLE keeps the row's space, unlike the GONE used below when no name is
                    // found.
                    description().visibility = View.INVISIBLE
                    description().setMaxLines(1)
                    description().text = ""
                } else {
                    super.update(row)
                }
            }

            override fun setSymbolText(ssb: CharSequence?) {
                // ignore
            }

            override fun setSymbolTextColor(colorId: Int) {
                // ignore
            }

            override fun updateDescription(quotesRow: BaseQuotesTableRow) {
                // get the company name
                val description = description()
                val record = quotesRow.record()
                var companyName: String? = null
                // A record that is not a Record leaves companyName null, so the description is
                // hidden.
                if (record is Record) {
                    companyName = if (BaseUtils.isNotNull(record.impactBackendCompanyName())) {
                        record.impactBackendCompanyName()
                    } else if (BaseUtils.isNotNull(record.companyName())) {
                        record.companyName()
                    } else {
                        null
                    }
                }

                if (BaseUtils.isNotNull(companyName)) {
                    description.visibility = View.VISIBLE
                    // Direction and alignment are forced each time a name is shown, because a
                    // reused view may hold settings from another row.
                    description.textDirection = View.TEXT_DIRECTION_LTR
                    description.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    description.text = companyName
                } else {
                    description.text = ""
                    // GONE collapses the description so rows with no company name take no space
                    // for it.
                    description().visibility = View.GONE
                }
            }
        }
    }
}
