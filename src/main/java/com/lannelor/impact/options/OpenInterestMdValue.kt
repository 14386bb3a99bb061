/*
 * Shows the record's option open interest as an expander value under its label; a null view
 * throws.
 */
package com.lannelor.impact.options

import android.view.View

import com.lannelor.handydsa.R

import control.Record

class OpenInterestMdValue(view: View?) : ImpactOptionChainFragment.ExpanderMdValue(R.string.OPTION_OPEN_INTEREST, view!!) {
    override fun value(record: Record): String? {
        return record.openInterest()
    }
}
