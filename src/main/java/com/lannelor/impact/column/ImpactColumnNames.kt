/*
 * Gives the symbol column a localized header read from the INSTRUMENT string.
 */
package com.lannelor.impact.column

import com.lannelor.shared.R
import com.lannelor.shared.i18n.L

object ImpactColumnNames {
    fun symbolColumnName(): String {
        return L.getString(R.string.INSTRUMENT)
    }
}
