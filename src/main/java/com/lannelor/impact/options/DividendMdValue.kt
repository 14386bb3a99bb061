/*
 * Shows the record's dividend text as an expander value under the dividend label; a null view
 * throws.
 */
package com.lannelor.impact.options

import android.view.View

import com.lannelor.handydsa.R

import control.Record

class DividendMdValue(view: View?) : ImpactOptionChainFragment.ExpanderMdValue(R.string.DIVIDEND, view!!) {
    override fun value(record: Record): String? {
        return record.dividend()
    }
}
