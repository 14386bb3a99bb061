/*
 * Shows a fixed list of title and description rows in a RecyclerView, each row built from a pair
 * of string resource IDs. The list is filled once in init, based on the UI flag read from
 * AllowedFeatures, and is not changed afterwards. ViewHolder inflates one item layout per row and
 * puts both strings into it.
 */
package com.lannelor.impact.account

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.handydsa.R
import control.AllowedFeatures
import utils.inflate

class AccountMetricsAdapter : RecyclerView.Adapter<AccountMetricsAdapter.ViewHolder>() {

    class ViewHolder(parentView: ViewGroup) : RecyclerView.ViewHolder(
        parentView.inflate(R.layout.impact_account_metrics_item)
    ) {
        val m_title: TextView = itemView.findViewById(R.id.title)
        val m_description: TextView = itemView.findViewById(R.id.description)

        /**
         * The first value of the pair sets the title and the second the description. Both go
         * through TextView.setText(Int), which treats them as string resource IDs.
         */
        fun bind(metrics: Pair<Int, Int>) {
            m_title.setText(metrics.first)
            m_description.setText(metrics.second)
        }
    }

    /**
     * Each pair is a title resource ID and a description resource ID. Rows appear in the order
     * they are added.
     */
    val m_metrics: MutableList<Pair<Int, Int>> = ArrayList()

    /**
     * The flag is read only here. When it is set, there are three rows: total value, the alternate
     * invested label, and buying power with the alternate description. When it is not set, there
     * are four rows, with a cash row added before buying power.
     */
    init {
        val useHsbcUi = AllowedFeatures.useHsbcUi()
        m_metrics.add(R.string.PIECHART_TOTAL_VALUE to R.string.IMPACT_ACCOUNT_METRICS_TOTAL_VALUE_DESC)
        m_metrics.add(
            (if (useHsbcUi) R.string.IMPACT_NAVMENU_ACCOUNT_INVESTED_HSBC else R.string.IMPACT_NAVMENU_ACCOUNT_INVESTED)
                    to R.string.IMPACT_ACCOUNT_METRICS_INVESTED_DESC
        )
        if (!useHsbcUi) {
            m_metrics.add(R.string.PORTFOLIO_CASH_ROW_CASH to R.string.IMPACT_ACCOUNT_METRICS_CASH_DESC)
        }
        m_metrics.add(
            R.string.BUYING_POWER to (
                    if (useHsbcUi) R.string.IMPACT_ACCOUNT_METRICS_BUYING_POWER_DESC_HSBC
                    else R.string.IMPACT_ACCOUNT_METRICS_BUYING_POWER_DESC
                    )
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
        return ViewHolder(parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(m_metrics[position])
    }

    /**
     * The count is 3 or 4, depending on the flag read in init.
     */
    override fun getItemCount(): Int {
        return m_metrics.size
    }
}
