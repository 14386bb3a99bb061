/*
 * Shows the record's ex-dividend date as an expander value under its label; a null view throws.
 */
package com.lannelor.impact.options

import android.view.View

import com.lannelor.handydsa.R

import control.Record

class ExDateMdValue(view: View?) : ImpactOptionChainFragment.ExpanderMdValue(R.string.EX_DIVIDEND_DATE, view!!) {
    override fun value(record: Record): String? {
        return record.exDate()
    }
}
