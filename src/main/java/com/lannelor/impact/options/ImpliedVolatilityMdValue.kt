/*
 * Shows the record's last implied volatility as an expander value under the implied volatility
 * abbreviation; a null view throws.
 */
package com.lannelor.impact.options

import android.view.View

import com.lannelor.handydsa.R

import control.Record

class ImpliedVolatilityMdValue(view: View?) : ImpactOptionChainFragment.ExpanderMdValue(R.string.IMPLIED_VOLATILITY_ABBREVIATION, view!!) {
    override fun value(record: Record): String? {
        return record.ivLast()
    }
}
