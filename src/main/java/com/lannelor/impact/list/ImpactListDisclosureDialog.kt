/*
 * Dialog whose content is the quotes disclosure layout, inflated without a parent and set as its
 * view at construction.
 */
package com.lannelor.impact.list

import android.content.Context
import android.view.LayoutInflater
import com.lannelor.handydsa.R
import com.lannelor.shared.app.AppCompatBaseDialog

internal class ImpactListDisclosureDialog(context: Context) : AppCompatBaseDialog(context) {
    init {
        setView(LayoutInflater.from(context).inflate(R.layout.impact_list_quotes_disclosure_dialog, null))
    }
}
