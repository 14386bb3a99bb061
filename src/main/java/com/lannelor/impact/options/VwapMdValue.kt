/*
 * Shows the record's VWAP text as an expander value under the VWAP label; a null view throws.
 */
package com.lannelor.impact.options

import android.view.View

import com.lannelor.handydsa.R

import control.Record

class VwapMdValue(view: View?) : ImpactOptionChainFragment.ExpanderMdValue(R.string.VWAP, view!!) {
    override fun value(record: Record): String? {
        return record.vwap()
    }
}
