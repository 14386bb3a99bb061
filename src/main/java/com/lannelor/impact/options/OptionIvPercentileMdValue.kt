/*
 * Shows the record's optImpVol value under the option IV percentile label, passing false as the
 * base class's third argument.
 */
package com.lannelor.impact.options

import android.view.View

import com.lannelor.handydsa.R

import control.Record

class OptionIvPercentileMdValue(view: View) : ImpactOptionChainFragment.ExpanderMdValue(R.string.OPTION_IV_PERCENTILE_, view, false) {
    override fun value(record: Record): String? {
        return record.optImpVol()
    }
}
