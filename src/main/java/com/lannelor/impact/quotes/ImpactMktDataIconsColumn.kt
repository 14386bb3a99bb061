/*
 * Defines a start-aligned icon column that shows up to three images per row: the record's impact
 * effect, its impact flag, and a market-data mode indicator. The view holder caches the last
 * record it showed and the last effect, flag and indicator resource it drew. Because of that
 * cache, each update redraws only the images whose input changed. When any image changes, or the
 * row has no record, the holder asks the parent layout to drop its cached measurement, if the
 * parent supports that. reset must clear the cache together with the images, because every change
 * check compares against those cached values.
 */
package com.lannelor.impact.quotes

import amc.table.BaseQuotesTableRow
import amc.table.BaseTableRow

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.shared.columnchooser.ServerIconManager
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.component.IMeasureCacheInvalidate
import com.lannelor.shared.ui.table.Column
import com.lannelor.shared.ui.table.MktDataColumn
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.util.BaseUIUtil

import control.AbstractRecord
import control.Record

import mktdata.MktDataField

class ImpactMktDataIconsColumn : MktDataColumn("no", 95, Gravity.START, R.id.COLUMN_0, "") {
    /**
     * Both impact fields are requested because the holder reads the effect and the flag from the
     * same record.
     */
    override fun getMktDataField() = arrayOf(MktDataField.IMPACT_EFFECT, MktDataField.IMPACT_FLAG)

    override fun obtainRecordValue(aRecord: AbstractRecord) = (aRecord as Record).impactEffect()

    /**
     * Supplies the flag icon name and, like obtainRecordValue, casts to Record.
     */
    fun obtainSecondRecordValue(aRecord: AbstractRecord) = (aRecord as Record).impactFlag()

    override fun createViewHolder(aView: View?): ViewHolder = IconViewHolder(aView, this)

    override fun setupHeader(aView: TextView?) {
        if (aView != null) {
            aView.text = shortTitle()
            aView.gravity = align()
        }
    }

    open class IconViewHolder(view: View?, val column: Column) : ViewHolder(view) {
        /**
         * Record bound at the previous update; a different record triggers a reset.
         */
        var m_lastRecord: AbstractRecord? = null
        /**
         * Starts as an empty string rather than null, so a first null value still counts as a
         * change and hides the image.
         */
        var m_lastEffect: String? = ""
        var m_lastFlag: String? = ""
        /**
         * -1 marks that no indicator has been drawn; resolved drawable ids are compared against
         * it.
         */
        var m_lastModeRes = -1

        val m_mktDataIndicator: ImageView? = view?.findViewById(R.id.mkt_data_indicator)
        val m_impactFlag: ImageView? = view?.findViewById(R.id.impact_flag)
        val m_impactEffect: ImageView? = view?.findViewById(R.id.impact_effect)

        /**
         * Holds the indicator's parent only when it implements IMeasureCacheInvalidate; otherwise
         * it is null and re-measuring is skipped.
         */
        val m_parent: IMeasureCacheInvalidate? = (if (m_mktDataIndicator != null){
                                                       m_mktDataIndicator.parent
                                                   } else {
                                                       null
                                                   }) as? IMeasureCacheInvalidate




        override fun update(row: BaseTableRow?) {
            val record = MktDataColumn.getTableRowRecord(row)
            if (record != null) {
                // true once anything shown in the cell has changed, so the parent re-measures
                var isBlankRecord = record != m_lastRecord
                 // A new record starts from a blank cell, so each setter below sees its value as
                 // changed and redraws.
                 if (isBlankRecord) reset()
                 // The setter is called before the OR, so all three setters run even once the flag
                 // is already true.
                 isBlankRecord  = setImpactEffect((column as ImpactMktDataIconsColumn).obtainRecordValue(record)) || isBlankRecord
                 isBlankRecord  = setImpactFlag((column as ImpactMktDataIconsColumn).obtainSecondRecordValue(record)) || isBlankRecord
                 // The row is cast to BaseQuotesTableRow; the mode comes from its record and the
                 // quote's exchange or listing exchange.
                 isBlankRecord  = setMktDataIcons(BaseUIUtil.getMktDataShowMode((row as BaseQuotesTableRow).record(), row.quoteItem().getExchangeOrListingExchange(), true)) || isBlankRecord
                 if (isBlankRecord) {
                     m_parent?.invalidateMeasureCache()
                 }
            } else {
                // With no record, all images are hidden and the parent always re-measures.
                reset()
                m_parent?.invalidateMeasureCache()
            }
            // Stored even when null, so the next non-null record counts as new.
            m_lastRecord = record
        }


        fun reset() {
            m_lastEffect = ""
            m_lastFlag = ""
            m_lastModeRes = -1

            m_impactEffect?.setImageDrawable(null)
            m_impactEffect?.visibility = View.GONE
            m_impactFlag?.setImageDrawable(null)
            m_impactFlag?.visibility = View.GONE
            m_mktDataIndicator?.setImageDrawable(null)
            m_mktDataIndicator?.visibility = View.GONE
        }

        fun setImpactEffect(aImpactEffect: String?): Boolean {
            if (aImpactEffect != m_lastEffect) {
                // The block ends in an assignment and so yields Unit, so ?.let returns true only
                // when the image view exists; with no view, the cache is left unchanged and false
                // is returned.
                m_impactEffect?.let {
                    val icon = if (aImpactEffect == null) {
                        null
                    } else {
                        ServerIconManager.getIcon(it.context,
                                                  if (aImpactEffect == "impact_neutral") "impact_neutral_small" else aImpactEffect)
                    }
                    it.setImageDrawable(icon)
                    // A null icon, from a null value or from a failed lookup, hides the image.
                    it.visibility = if (icon == null) View.GONE else View.VISIBLE
                    m_lastEffect = aImpactEffect
                } ?.let { return true }
            }
            return false
        }

        fun setImpactFlag(aImpactFlag: String?): Boolean {
            if (aImpactFlag != m_lastFlag) {
                m_impactFlag?.let {
                    val icon = if (aImpactFlag == null) {
                        null
                    } else {
                        ServerIconManager.getIcon(it.context, aImpactFlag)
                    }
                    it.setImageDrawable(icon)
                    it.visibility = if (icon == null) View.GONE else View.VISIBLE
                    m_lastFlag = aImpactFlag
                } ?.let { return true }
            }
            return false
        }

        /**
         * Compares the resolved drawable id rather than the raw mode, so modes mapping to the same
         * drawable cause no redraw. Unlike the other setters, it returns true on a change even
         * when the image view is missing.
         */
        fun setMktDataIcons(aMktDataShowMode: Int) : Boolean {
            val modeIcon = BaseUIUtil.getMktDataIndicator(aMktDataShowMode)
            if (modeIcon != m_lastModeRes) {
                m_lastModeRes = modeIcon
                // Ids of zero or below mean there is no indicator to show.
                if (modeIcon <= 0) {
                    m_mktDataIndicator?.setImageDrawable(null)
                    m_mktDataIndicator?.visibility = View.GONE
                } else {
                    m_mktDataIndicator?.setImageDrawable(L.getDrawable(modeIcon))
                    // The description is set only when an icon is shown and is left unchanged when
                    // the indicator is hidden.
                    m_mktDataIndicator?.contentDescription = L.getString(BaseUIUtil.getImpactMktDataIndicatorDescription(aMktDataShowMode))
                    m_mktDataIndicator?.visibility = View.VISIBLE
                }
                m_lastModeRes = modeIcon
                return true
            }
            return false
        }
    }
}
