/*
 * Shows a ribbon of portfolio metrics in a RecyclerView, with one of three cell layouts per
 * element: regular label and value cells, funds-on-hold cells, and a combined NLV and PnL cell.
 * Each element's type id serves as the view type, so onCreateViewHolder inflates the matching
 * holder and onBindViewHolder casts the element to the class that holder expects. Submitted lists
 * are diffed with RibbonElementComparator. Blank values are shown as "-". Taps on regular cells
 * that have no annotation, or that are placeholders, are forwarded to the listener.
 */
package com.lannelor.activity.account

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.lannelor.handydsa.R
import com.lannelor.shared.util.BaseUIUtil

import utils.SharedUtils

class PortfolioRibbonDropDownAdapter(
    context: Context,
    val listener: IPortfolioRibbonAdapterListener
) : ListAdapter<IRibbonElement, PortfolioRibbonDropDownAdapter.BaseRibbonElementViewHolder>(RibbonElementComparator) {

    interface IPortfolioRibbonAdapterListener {
        /**
         * Called only from regular cells whose container is still not clickable after the
         * annotation setup, or which are placeholders.
         */
        fun onNotAnnotatedItemClicked()
    }

    /**
     * Built once from the constructor context and shared by every inner holder class when it
     * inflates its layout.
     */
    val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onBindViewHolder(holder: BaseRibbonElementViewHolder, position: Int) {
        // The casts below hold because each holder was created from this same element's type id in
        // getItemViewType.
        val ribbonElement = getItem(position)

        if (holder is RibbonFundsOnHoldElementViewHolder)
            holder.bind(ribbonElement as RibbonFundsOnHoldElement)
        else if (holder is RibbonElementViewHolder)
            holder.bind(ribbonElement as RibbonElement)
        else if (holder is RibbonNLVAndPnlMetricsViewHolder) {
            holder.bind(ribbonElement as RibbonNlvAndPnlMetricsElement)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Holders are reused only among elements that share this id, so a holder never gets an
        // element of a different type.
        return currentList[position].type().id
    }

    /**
     * An unrecognised id falls back to the regular cell layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRibbonElementViewHolder {
        return when (viewType) {
            IRibbonElement.RibbonElementType.REGULAR.id -> RibbonElementViewHolder(parent)
            IRibbonElement.RibbonElementType.FUNDS_ON_HOLD.id -> RibbonFundsOnHoldElementViewHolder(parent)
            IRibbonElement.RibbonElementType.NLV_AND_PNL_METRICS.id -> RibbonNLVAndPnlMetricsViewHolder(parent)
            else -> RibbonElementViewHolder(parent)
        }
    }

    /**
     * Each subclass passes its own layout, which is inflated with attachToRoot false because
     * RecyclerView attaches the view itself.
     */
    abstract inner class BaseRibbonElementViewHolder(parent: ViewGroup, @LayoutRes layoutId: Int) :
        RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false))

    inner class RibbonElementViewHolder(parent: ViewGroup) :
        BaseRibbonElementViewHolder(parent, R.layout.portfolio_ribbon_cell) {
        val tvLabel: TextView = itemView.findViewById(R.id.tvLabel)
        val ivComplianceAnnotation: ImageView = itemView.findViewById(R.id.ivComplianceAnnotation)
        val tvValue: TextView = itemView.findViewById(R.id.tvValue)

        fun bind(ribbonElement: RibbonElement) {
            // Alpha 0 hides a placeholder but keeps its space in the ribbon.
            itemView.alpha = if (ribbonElement.isPlaceHolder) 0.0f else 1.0f
            tvLabel.text = ribbonElement.portfolioRibbonData.label
            tvValue.text = formatRegularRibbonValue(ribbonElement.value)
            SharedUtils.setupAnnotationIconWithClickableContainer(
                ivComplianceAnnotation,
                itemView, ribbonElement.accountAnnotateData
            )

            // Cells left non-clickable by the annotation setup (or placeholders) get no ripple and report clicks to the listener
            val noAnnotation = !itemView.isClickable || ribbonElement.isPlaceHolder
            // Only annotated cells get the theme's selectableItemBackground ripple. Unannotated
            // cells have their background cleared, which also removes any ripple left over from a
            // reused view.
            itemView.background = if (noAnnotation) null
            else AppCompatResources.getDrawable(
                itemView.context,
                BaseUIUtil.getDrawableFromTheme(itemView.context, R.attr.selectableItemBackground)
            )

            // This must come after noAnnotation is computed, because that value reads isClickable
            // before the cell is forced to be clickable here.
            if (noAnnotation) {
                itemView.isClickable = true
                itemView.setOnClickListener {
                    listener.onNotAnnotatedItemClicked()
                }
            }
        }
    }

    inner class RibbonFundsOnHoldElementViewHolder(parent: ViewGroup) :
        BaseRibbonElementViewHolder(parent, R.layout.portfolio_ribbon_funds_on_hold_cell) {
        val ivComplianceAnnotation: ImageView = itemView.findViewById(R.id.ivComplianceAnnotation)
        val tvValue: TextView = itemView.findViewById(R.id.tvValue)
        /**
         * This cell has no label view, so only the value and the annotation icon are bound.
         */
        fun bind(ribbonElement: RibbonFundsOnHoldElement) {
            tvValue.text = formatRegularRibbonValue(ribbonElement.value)
            SharedUtils.setupAnnotationIconWithClickableContainer(
                ivComplianceAnnotation,
                itemView, ribbonElement.accountAnnotateData
            )
        }
    }

    inner class RibbonNLVAndPnlMetricsViewHolder(parent: ViewGroup) :
        BaseRibbonElementViewHolder(
            parent,
            R.layout.portfolio_ribbon_nlv_and_pnl_list_element
        ) {
        var nlvContainer: ViewGroup = itemView.findViewById(R.id.nlvContainer)
        var tvNLV: TextView = itemView.findViewById(R.id.tvNLV)
        var ivNLVDetails: ImageView = itemView.findViewById(R.id.ivNLVDetails)
        var tvDailyPnlAndPerc: TextView = itemView.findViewById(R.id.tvDailyPnlAndPerc)
        var tvUnrealizedValue: TextView = itemView.findViewById(R.id.tvUnrealizedValue)
        var tvRealizedValue: TextView = itemView.findViewById(R.id.tvRealizedValue)

        fun bind(ribbonElement: RibbonNlvAndPnlMetricsElement) {
            tvNLV.text = ribbonElement.nlvValue
            // Posting the layout request makes tvNLV measure again on a later frame, after the new
            // text has been applied.
            tvNLV.post {
                tvNLV.requestLayout()
            }
            // Only the NLV container carries the annotation click. The PnL views are not part of
            // it.
            SharedUtils.setupAnnotationIconWithClickableContainer(
                ivNLVDetails,
                nlvContainer, ribbonElement.nlvAccountAnnotateData
            )

            // The daily PnL amount and its percentage are combined into a single styled text.
            tvDailyPnlAndPerc.text =
                SharedUtils.getDailyPnlAndPercSpannable(
                    itemView.context,
                    ribbonElement.dailyPnlValue,
                    ribbonElement.dailyPnlPercValue
                )

            tvRealizedValue.apply {
                text =
                    formatRegularRibbonValue(ribbonElement.realizedPnlPercValue)
                // The colour is taken from the value string itself, so realized and unrealized
                // figures can differ in colour.
                setTextColor(
                    BaseUIUtil.getMarketTextColor(
                        ribbonElement.realizedPnlPercValue, itemView.context
                    )
                )
            }
            tvUnrealizedValue.apply {
                text =
                    formatRegularRibbonValue(ribbonElement.unrealizedPnlPercValue)
                setTextColor(
                    BaseUIUtil.getMarketTextColor(
                        ribbonElement.unrealizedPnlPercValue,
                        itemView.context
                    )
                )
            }
        }
    }

    /**
     * A value that is empty or only whitespace, such as "  ", becomes "-", while "0" stays as "0".
     * The value passed in must not be null.
     */
    fun formatRegularRibbonValue(value: String) = if (value.trim().isEmpty()) "-" else value

}
