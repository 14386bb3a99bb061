/*
 * Shows the record's IV last to historical volatility percentage as an expander value under its
 * label; a null view throws.
 */
package com.lannelor.impact.options

import android.view.View

import com.lannelor.handydsa.R

import control.Record

class IvLastHistVolPctMdValue(view: View?) : ImpactOptionChainFragment.ExpanderMdValue(R.string.IV_LAST_HIST_VOL_PCT, view!!) {
    override fun value(record: Record): String? {
        return record.ivLastHistVolPct()
    }
}
