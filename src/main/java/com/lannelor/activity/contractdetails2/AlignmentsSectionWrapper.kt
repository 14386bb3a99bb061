/*
 * Shows a contract-details section with two alignment rows, one for the financial lens and one for
 * the impact lens, each filled from a market-data record. On every record change in the UI,
 * onRecordChangedInUI updates both rows and then shows the whole section only if at least one row
 * is visible. Each row caches the last server value it saw, so it only rebuilds text, icon, border
 * color and click target when that value changes. updateTextAndIcons does the shared styling: it
 * colors the value part of the label and the row's border stroke. flags() chooses which
 * market-data fields to request, based on the features allowed for the user.
 */
package com.lannelor.activity.contractdetails2

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.shared.app.BaseClient
import com.lannelor.shared.columnchooser.ServerIconManager
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.CdSectionWrapperId
import com.lannelor.shared.ui.component.ImpactFlagsIcon
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.MobileTool
import com.lannelor.shared.web.FinLensDisplayRule
import com.connection.util.BaseUtils

import contract.ContractInfo

import control.Control
import control.Record

import mktdata.FlagsHolder
import mktdata.MktDataField

/**
 * The layout and caption come from the ALIGNMENTS section id, and the row views below are looked
 * up inside that inflated layout.
 */
class AlignmentsSectionWrapper(sectionsContainer: ViewGroup, cdSectionHelper: ICdSectionHelper, contractInfo: ContractInfo) :
    BaseCdSectionWrapper(CdSectionWrapperId.ALIGNMENTS.id(), sectionsContainer, cdSectionHelper, contractInfo, R.layout.impact_finlens_alignment, CdSectionWrapperId.ALIGNMENTS.captionId()) {

    private val m_finLensRow = sectionContainer().findViewById<View>(R.id.financial_lens_alignment_row)
    private val m_finLensIcon = sectionContainer().findViewById<ImageView>(R.id.financial_lens_alignment_row_icon)
    private val m_finLensText = sectionContainer().findViewById<TextView>(R.id.financial_lens_alignment_row_text)
    private val m_finLensFlagsIcon = sectionContainer().findViewById<ImpactFlagsIcon>(R.id.fin_lens_flag)

    private val m_impactRow = sectionContainer().findViewById<View>(R.id.impact_effect_row)
    private val m_impactIcon = sectionContainer().findViewById<ImageView>(R.id.impact_effect_icon)
    private val m_impactText = sectionContainer().findViewById<TextView>(R.id.impact_effect_text)

    /**
     * The last alignment and flag values applied to the views, or null if nothing has been seen
     * yet. Comparing against these skips redrawing when a record update leaves the values
     * unchanged.
     */
    private var m_impactAlignment: String? = null
    private var m_finLensAlignment: String? = null
    private var m_finLensFlag: String? = null

    /**
     * Stroke width for the row border, in pixels. The border takes the alignment
     * color.
     */
    private val m_strokeWidthInPx = L.getDimensionPixels(R.dimen.standart_inset)
    override fun init(args: Any?) {
    }

    /**
     * Both rows must be updated first, because the section's visibility is read from the rows'
     * visibility afterwards.
     */
    override fun onRecordChangedInUI(record: Record) {
        updateFinLensAlignment(record)
        updateImpactAlignment(record)
        showSection((m_impactRow.visibility == View.VISIBLE) || (m_finLensRow.visibility == View.VISIBLE))
    }

    /**
     * The row is hidden when the value is null or equal to "impact_no_settings". The value is then
     * mapped to LOW, MEDIUM or HIGH text. Any other string throws IllegalArgumentException after
     * it has already been stored in m_finLensAlignment.
     */
    private fun updateFinLensAlignment(record: Record) {
        val finLensAlign: String? = record.financialLensAlignment()
        if (BaseUtils.notEqual(finLensAlign, m_finLensAlignment)) {
            m_finLensAlignment = finLensAlign
            val visible = BaseUtils.isNotNull(finLensAlign) && BaseUtils.notEqual("impact_no_settings", finLensAlign)
            BaseUIUtil.visibleOrGone(m_finLensRow, visible)
            if (visible) {
                val strVal = when (finLensAlign) {
                    "finlens_low" -> R.string.LOW
                    "finlens_medium" -> R.string.MEDIUM
                    "finlens_high" -> R.string.HIGH
                    else -> throw  IllegalArgumentException("FinLens alignment ($finLensAlign) is unknown.")
                }
                m_finLensIcon.setImageDrawable(ServerIconManager.getIcon(m_finLensIcon.context, finLensAlign))
                updateTextAndIcons(
                    textId = R.string.FINLENS_FACTORS_ALIGNMENT,
                    valueId = strVal,
                    colorId = ServerIconManager.getColor(m_finLensRow.context, finLensAlign),
                    textView = m_finLensText,
                    container = m_finLensRow
                )
                // A new listener replaces the old one each time the value changes, and it reads
                // the conid from the record captured in this call.
                m_finLensRow.setOnClickListener {
                    BaseClient.instance().openUrl("${MobileTool.FIN_LENS.url()}/contract_details/${record.conidExchObj().conid()}", listOf<String>(FinLensDisplayRule.OPENED_FROM_CD.name()))
                }
            }
        }
        // The flag badge is checked apart from the alignment value, so its count still refreshes
        // when only the flags change. The count is the number of comma-separated entries, so
        // "a,b,c" shows "3".
        val flags: String? = record.financialLensFlags()
        if (BaseUtils.notEqual(flags, m_finLensFlag)) {
            m_finLensFlag = flags
            BaseUIUtil.visibleOrGone(m_finLensFlagsIcon, BaseUtils.isNotNull(flags))
            if (BaseUtils.isNotNull(flags)) {
                m_finLensFlagsIcon.setCount(flags!!.split(",").size.toString())
            }
        }
    }

    /**
     * Uses the same change check and hide rules as the financial lens row, but the mapping
     * differs: "impact_helping" shows HIGH, "impact_neutral" shows MEDIUM and "impact_hurting"
     * shows LOW.
     */
    private fun updateImpactAlignment(record: Record) {
        val impactAlign: String? = record.impactEffect()
        if (BaseUtils.notEqual(impactAlign, m_impactAlignment)) {
            m_impactAlignment = impactAlign
            val visible = BaseUtils.isNotNull(impactAlign) && BaseUtils.notEqual("impact_no_settings", impactAlign)
            BaseUIUtil.visibleOrGone(m_impactRow, visible)
            if (visible) {
                val strVal = when (impactAlign) {
                    "impact_neutral" -> R.string.MEDIUM
                    "impact_helping" -> R.string.HIGH
                    "impact_hurting" -> R.string.LOW
                    else -> throw  IllegalArgumentException("Impact value alignment ($impactAlign) is unknown.")
                }
                m_impactIcon.setImageDrawable(ServerIconManager.getIcon(m_impactIcon.context, impactAlign))
                updateTextAndIcons(
                    textId = R.string.IMPACT_VALUES_ALIGNMENT,
                    valueId = strVal,
                    colorId = ServerIconManager.getColor(m_impactIcon.context, impactAlign),
                    textView = m_impactText,
                    container = m_impactRow
                )
                // This link carries no display rule, unlike the financial lens link.
                m_impactRow.setOnClickListener {
                    BaseClient.instance().openUrl("${MobileTool.IMPACT_LENS.url()}/contract_details_info/${record.conidExchObj().conid()}")
                }
            }
        }
    }

    /**
     * Colors only the inserted value inside the formatted label. It needs the template text to
     * contain "{0}". For example, with a template "Alignment: {0}" and the value "HIGH", the index
     * is 11, so the span covers 11 to 15.
     */
    private fun updateTextAndIcons(
        textId: Int,
        valueId: Int,
        colorId: Int,
        textView: TextView,
        container: View
    ) {
        val positionalText = L.getString(textId)!!
        // The index comes from the raw template, so the span is placed correctly only if no text
        // before the placeholder changes its length when the label is formatted.
        val index = positionalText.indexOf("{0}")
        val impactAlignment = L.getString(valueId)
        val text = L.getString(textId, impactAlignment)
        val spannableString = SpannableString(text)
        spannableString.setSpan(ForegroundColorSpan(colorId), index, index + impactAlignment.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.text = spannableString
        // The row background must be a RippleDrawable with a GradientDrawable layer whose id is
        // background_stroke, or these casts throw.
        val drawable = container.background as RippleDrawable
        val strokeDrawable: GradientDrawable =
            drawable.findDrawableByLayerId(R.id.background_stroke) as GradientDrawable
        strokeDrawable.setStroke(m_strokeWidthInPx, colorId)
    }

    /**
     * Adds the lens fields to the base section's fields only for features the user is allowed, so
     * a disabled lens never gets its data and its row stays hidden.
     */
    override fun flags(): FlagsHolder {
        val flags = super.flags()
        val allowedRegions = Control.instance().allowedFeatures()
        if (allowedRegions.allowFinLens()) {
            flags.add(MktDataField.FINANCIAL_LENS_ALIGNMENT)
            flags.add(MktDataField.FINANCIAL_LENS_FLAGS)
        }
        if (allowedRegions.allowImpactLens()) {
            flags.add(MktDataField.IMPACT_EFFECT)
            flags.add(MktDataField.IMPACT_FLAG)
        }
        return flags
    }
}
