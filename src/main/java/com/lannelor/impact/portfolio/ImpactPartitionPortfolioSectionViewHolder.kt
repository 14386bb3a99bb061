/*
 * Binds a section row of the partitioned portfolio. updatePartitionedPortfolioRow fills the base
 * section fields, sets the account text with privacy-mode handling, and sets the row's background
 * and enabled state. It then decides whether an invest button replaces the market value and P&L
 * text. When the button is shown, the section data is kept so that a later click in onInvest can
 * read the first subsection's model id and pass it to IAPortfolioUtils.openInvest.
 */
package com.lannelor.impact.portfolio

import android.view.View
import android.widget.Button

import com.lannelor.activity.partitions.BaseSectionViewHolder
import com.lannelor.handydsa.R
import com.lannelor.impact.portfolio.ia.IAPortfolioUtils
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRow
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRowType
import com.lannelor.shared.ui.component.PrivacyModeTextView
import com.lannelor.shared.ui.table.AdjustableTextView
import com.lannelor.util.UIUtil
import com.connection.util.BaseUtils

/**
 * view holder for a section row of the partitioned portfolio.
 */
class ImpactPartitionPortfolioSectionViewHolder(val rowView: View) : BaseSectionViewHolder(rowView) {
    /**
     * Set only by an update that shows the invest button, and read with !! in onInvest, so a click
     * must follow such an update.
     */
    private var m_sectionData: PartitionedPortfolioRow.SectionData? = null
    private var m_investBtn: Button
    private val m_investClickListener = View.OnClickListener { onInvest() }
    /**
     * requireViewById throws if the layout has no R.id.acct, so a wrong layout fails when the
     * holder is built.
     */
    private val m_accountTf: AdjustableTextView = rowView.requireViewById(R.id.acct)

    init {
        // The listener is attached once, and the holder is reused across rows, so the click reads
        // m_sectionData when it happens rather than capturing row data.
        m_investBtn = m_view.requireViewById<View>(R.id.ia_invest) as Button
        m_investBtn.setOnClickListener(m_investClickListener)
    }

    override fun updatePartitionedPortfolioRow(
        pRow: PartitionedPortfolioRow,
        oType: PartitionedPortfolioRowType
    ): View? {

        val data = pRow.sectionData()
        updateBaseSection(data)

        val accountStr = BaseUtils.notNull(data.account())
        m_accountTf.setText(accountStr)
        PrivacyModeTextView.adjustPrivacyModeForAccount(m_accountTf, accountStr)

        // A loading section is drawn as expanded and gets the top-piece background; only a section
        // that is collapsed and not loading gets the standalone background.
        val expanded = data.isLoading() || data.expanded()
        rowView.setBackgroundResource(if (expanded) R.drawable.impact_partitioned_portfolio_section_top else R.drawable.impact_partitioned_portfolio_section_bg)

        // The row is enabled only when its data is not loading.
        rowView.setEnabled(!data.isLoading())

        val showInvested = showInvested(data)
        if (showInvested) {
            m_investBtn.setVisibility(View.VISIBLE)
            m_sectionData = data
        } else {
            m_investBtn.setVisibility(View.GONE)
        }

        // Market value and P&L are hidden exactly when the invest button is visible, so the two
        // never show together.
        UIUtil.visibleOrGone(m_mktValText, !showInvested)
        UIUtil.visibleOrGone(m_pnlText, !showInvested)

        return null
    }

    private fun onInvest() {

        val mSectionData = m_sectionData!!
        val subsections = mSectionData.subsections()
        // Stays empty when the section has no subsections, and that empty id is still passed to
        // openInvest.
        var corePartitionId = ""
        if (subsections?.isNotEmpty() == true) {
            // Reads the first subsection.
            val data = subsections[0] as PartitionedPortfolioRow.SubsectionData
            corePartitionId = data.iaModelId()
        }
        IAPortfolioUtils.openInvest(corePartitionId)
    }

    fun showInvested(data: PartitionedPortfolioRow.SectionData?): Boolean {

        // special case: simulated IA partitions for fixed section ids
        if (IAPortfolioUtils.s_simulateIaPartitions) {
            if (data!!.id() == "DU54508." || data.id() == "U5882001.Core") {
                return true
            }
        }

        // The market value must equal the string "0" exactly. For an interactive-advisors section,
        // "0" gives true, while "0.00" or "" gives false.
        return data != null && data.isInteractiveAdvisors && data.mktVal() == "0"
    }

    /**
     * The whole row is returned whatever the width.
     */
    override fun getScreenWidthView(w: View, screenWidth: Int): View? {
        return rowView
    }
}
