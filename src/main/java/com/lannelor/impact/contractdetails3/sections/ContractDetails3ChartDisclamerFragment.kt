/*
 * Shows or hides a chart disclaimer text in a contract details section, based on whether the
 * current record supports an integrated chart. The text view is looked up after the view is
 * created and released when the view is destroyed. Each record update sets its visibility, and the
 * safe call makes an update that arrives while no view exists do nothing.
 */
package com.lannelor.impact.contractdetails3.sections

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.chart.ChartUtils
import control.Record
import org.json.JSONException

class ContractDetails3ChartDisclamerFragment : BaseContractDetailsFragment<BaseSubscription>() {

    var chartDisclaimer: TextView? = null

    override fun loggerName(): String = "ContractDetails3ChartDisclamerFragment"

    override fun getLayoutResId() = super.getLayoutResId()

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        chartDisclaimer = view.findViewById(R.id.chartDisclaimer)
    }

    override fun onDestroyViewGuarded() {
        // The reference is cleared before the superclass teardown so the fragment keeps no
        // destroyed view.
        chartDisclaimer = null
        super.onDestroyViewGuarded()
    }

    override fun updateUiFromRecord(record: Record) {
        super.updateUiFromRecord(record)
        // GONE rather than INVISIBLE, so the hidden disclaimer takes no layout space.
        chartDisclaimer?.visibility =
            if (ChartUtils.supportsIntegratedChart(record)) View.VISIBLE else View.GONE
    }
}
