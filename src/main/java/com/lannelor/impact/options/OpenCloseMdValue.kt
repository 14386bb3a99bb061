/*
 * Shows the record's open and close as one "open/close" expander value, with "-" standing in for
 * whichever side is missing; a null view throws.
 */
package com.lannelor.impact.options

import android.view.View

import com.lannelor.handydsa.R
import com.connection.util.BaseUtils

import control.Record

class OpenCloseMdValue(view: View?) : ImpactOptionChainFragment.ExpanderMdValue(R.string.OPEN_CLOSE, view!!) {
    override fun value(record: Record): String? {
        val open: String? = record.open()
        val close: String? = record.close()
        // Returns null only when both are missing, rather than "-/-". For example, open "10.5"
        // with no close gives "10.5/-".
        if (BaseUtils.isNull(open) && BaseUtils.isNull(close)) {
            return null
        }
        if (!BaseUtils.isNull(open)) {
            if (!BaseUtils.isNull(close)) {
                return open.toString() + "/" + close
            }
            return open.toString() + "/-"
        }
        return "-/" + close
    }
}
