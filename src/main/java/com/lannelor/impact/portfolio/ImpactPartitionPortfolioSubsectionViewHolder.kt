/*
 * Binds a subsection row. After the base SubSectionViewHolder update runs, it picks a bottom or
 * middle background and toggles an invest button that replaces market value and P&L. It shows a
 * go-to panel only on the last collapsed subsection, and fills a logo and a position-count
 * subtitle from cached partition data looked up by the row's model id. Views are found once in
 * init with findViewById, so the fields are nullable, yet the update path uses !! on them, so the
 * layout must contain every one. A click on invest uses the subsection data stored by the last
 * update that showed the button.
 */
package com.lannelor.impact.portfolio

import android.graphics.Bitmap
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.lannelor.activity.partitions.SubSectionViewHolder
import com.lannelor.handydsa.R
import com.lannelor.impact.portfolio.ia.IAPortfolioUtils
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRow
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRowType
import com.lannelor.shared.activity.partitions.ia.IAPartitionDataManager
import com.lannelor.shared.activity.partitions.ia.IAPartitionLogoLoader
import com.lannelor.shared.i18n.L
import com.lannelor.util.UIUtil
import com.connection.util.BaseUtils

open class ImpactPartitionPortfolioSubsectionViewHolder(val rowView: View) : SubSectionViewHolder(rowView) {

    private var m_subtitle: TextView? = null
    private var m_investBtn: Button? = null
    /**
     * Stored only when the invest button is shown; onInvest dereferences it with !!.
     */
    private var m_subSectionData: PartitionedPortfolioRow.SubsectionData? = null
    private var m_goToIaPanel: View? = null
    private var m_partitionLogo: ImageView? = null

    init {
        // Null-safe here, but updatePartitionedPortfolioRow later uses m_investBtn!!, so a missing
        // button fails there.
        m_investBtn = m_view.findViewById<Button?>(R.id.ia_invest)
        m_investBtn?.setOnClickListener { onInvest() }
        m_goToIaPanel = m_view.findViewById(R.id.go_to_ia_panel)
        m_partitionLogo = m_view.findViewById(R.id.ia_partition_logo)
        m_subtitle = m_view.findViewById(R.id.ia_subsection_subtitle)
        // Opens using the clicked view's context, so no context is kept in the holder.
        m_view.findViewById<View>(R.id.go_to_ia)?.setOnClickListener {
            IAPortfolioUtils.openIA(it.context)
        }
    }

    override fun updatePartitionedPortfolioRow(
        pRow: PartitionedPortfolioRow,
        oType: PartitionedPortfolioRowType
    ): View? {

        // The base update runs first, and its result is returned unchanged at the end.
        val res = super.updatePartitionedPortfolioRow(pRow, oType)

        val data = pRow.subSectionData()
        val expanded = data.isLoading() || data.expanded()
        val isLast = data.isLast()
        // For example, the last subsection while collapsed gets the bottom piece. The same row
        // when expanded or loading, or any non-last row, gets the plain row background.
        rowView.setBackgroundResource(
            if (isLast && !expanded) R.drawable.impact_partitioned_portfolio_section_bottom
            else
                R.drawable.impact_partitioned_portfolio_row_bg
        )
        rowView.setEnabled(!data.isLoading())

        val showInvestBtn = showInvest(data)
        if (showInvestBtn) {
            m_investBtn!!.setVisibility(View.VISIBLE)
            m_subSectionData = data
        } else {
            m_investBtn!!.setVisibility(View.GONE)
        }

        UIUtil.visibleOrGone(m_mktValText, !showInvestBtn)
        UIUtil.visibleOrGone(m_pnlText, !showInvestBtn)

        // Depends on showGoToIA, which requires the last, collapsed subsection.
        if (showGoToIA(data)) {
            m_goToIaPanel!!.setVisibility(View.VISIBLE)
        } else {
            m_goToIaPanel!!.setVisibility(View.GONE)
        }

        // The logo and subtitle appear only when the id is non-null and the data manager has
        // cached data for it. Both other branches hide both views, so a reused row does not keep
        // an earlier partition's logo or count.
        val iaModelId = data.iaModelId()
        if (BaseUtils.isNotNull(iaModelId)) {
            val partitionData = IAPartitionDataManager.getCachedIAPartitionData(iaModelId!!)
            if (partitionData != null) {
                // load the partition logo; the callback shows it, or hides the view when there is no bitmap
                IAPartitionLogoLoader.INSTANCE.getCachedImage(partitionData.iconURL, m_partitionLogo.hashCode()) { bitmap: Bitmap? ->
                    m_partitionLogo!!.setImageBitmap(bitmap)
                    m_partitionLogo!!.setVisibility(if (bitmap != null) View.VISIBLE else View.GONE)
                }

                // The subtitle is the cached positionCount formatted into IMPACT_X_POSITIONS.
                m_subtitle!!.setText(
                    L.getString(
                        R.string.IMPACT_X_POSITIONS, partitionData.positionCount
                    )
                )
                m_subtitle!!.visibility = View.VISIBLE
            } else {
                m_partitionLogo!!.visibility = View.GONE
                m_subtitle!!.visibility = View.GONE
            }
        } else {
            m_partitionLogo!!.visibility = View.GONE
            m_subtitle!!.visibility = View.GONE
        }


        return res
    }

    /**
     * For example, "Model: Growth" becomes "Growth", since index + 2 skips the colon and the
     * space. A title without ": ", or a null one, goes to the base adjustTitle.
     */
    override fun adjustTitle(oSymbol: String?): String {
        if (oSymbol != null) {
            // adjust title (drop everything up to and including ": ")
            val index = oSymbol.indexOf(": ")
            if (index != -1) return oSymbol.substring(index + 2)
        }
        return super.adjustTitle(oSymbol)
    }

    fun onInvest() {
        // Uses the data stored when the button was last shown, not data captured for the clicked
        // row.
        IAPortfolioUtils.openInvest(m_subSectionData!!.iaModelId())
    }

    fun showInvest(data: PartitionedPortfolioRow.SubsectionData?): Boolean {

        // special case: simulated IA partitions for fixed subsection ids
        if (IAPortfolioUtils.s_simulateIaPartitions) {
            if (data!!.id() == "DU54508.AllTop10Bottom101" || data.id() == "DUC00074.MrktCpTp10Bttm0") {
                return true
            }
        }

        // Same rule as the section holder: interactive advisors with a market value equal to "0",
        // compared through BaseUtils.equals.
        return data != null && data.isInteractiveAdvisors() && BaseUtils.equals(data.mktVal(), "0")
    }

    fun showGoToIA(data: PartitionedPortfolioRow.SubsectionData?): Boolean {
        if (data == null) return false
        // Only the last subsection, and only while collapsed, can show the panel. After that come
        // the simulated ids, then the parent section's hasIAPartitions.
        if (!data.isLast() || data.expanded()) return false

        //  special case: simulated IA partitions for fixed subsection ids
        if (IAPortfolioUtils.s_simulateIaPartitions) {
            if (data.id() == "DU54508.AllTop10Bottom101" || data.id() == "DUC00074.Core") {
                return true
            }
        }

        val parentData = data.parent()
        return parentData != null && parentData.hasIAPartitions()
    }

    /**
     * Returns false because this holder sets its own background in updatePartitionedPortfolioRow.
     */
    override fun applyRowBackgroundFromSection(): Boolean {
        return false
    }

    override fun getScreenWidthView(w: View, screenWidth: Int): View? {
        return rowView
    }
}
