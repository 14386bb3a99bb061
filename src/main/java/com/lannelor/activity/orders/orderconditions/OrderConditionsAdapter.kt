/*
 * Drives a RecyclerView of order-condition rows. The rows come from an IConditionItem list that
 * ListAdapter holds and diffs with IConditionItemComparator. Each item's type id picks a view
 * holder in onCreateViewHolder, and the payload-aware onBindViewHolder casts the item to its
 * matching model and calls that holder's bind. Condition cells get the lighter bindMarketDataOnly
 * instead when the latest payload is MARKET_DATA. The holders are inner classes, so they share the
 * adapter's inflater, formats and listener; user actions go to IOrderConditionsAdapterListener
 * instead of editing the list here. The helpers at the end fill in the symbol, logo, delete
 * button, comparison selector and value input that several cell holders share.
 */
package com.lannelor.activity.orders.orderconditions

import android.content.Context
import android.graphics.Typeface
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextClock
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.logos.CompanyLogoLoader
import com.lannelor.shared.util.BaseUIUtil

import contract.ConidEx
import contract.SecType

import control.Control

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

import utils.OrderConditionsInputCell
import utils.OrderConditionsSelector
import utils.SharedUtils

/**
 * The item list belongs to ListAdapter and is replaced through its submitList. The comparator
 * decides which rows count as changed and which payload, if any, comes with a change. The
 * constructor context is used only to obtain the inflater.
 */
class OrderConditionsAdapter(context: Context, val listener: IOrderConditionsAdapterListener) :
    ListAdapter<IConditionItem, OrderConditionsAdapter.BaseOrderConditionsViewHolder>(IConditionItemComparator) {

    /**
     * Callbacks through which the host learns about taps and edits. Most of them carry the row's
     * conditionItemRefId so the host can find the condition it belongs to. The adapter never
     * alters the item models, so any change in the models has to come back as a new submitted
     * list.
     */
    interface IOrderConditionsAdapterListener {
        fun onRemoveConditionCell(refId: String, orderConditionsChanged: Boolean)
        fun onOrderConditionsSelectorParamsChanged(refId: String, params: OrderConditionsSelector.OrderConditionsSelectorParams)
        fun onOrderConditionsInputCellParamsChanged(refId: String, params: OrderConditionsInputCell.OrderConditionsInputCellParams)
        fun showDatePickerForItem(refId: String)
        fun showTimePickerForItem(refId: String)
        fun showPriceMethodSelectorBottomSheetForItem(refId: String)
        fun onAndItemClicked(refId: String)
        fun onOrItemClicked(refId: String)
        fun onSubmitIfCancelIfSelectionChanged(params: OrderConditionsSelector.OrderConditionsSelectorParams)
        fun onNonEditTextClicked()
        fun onAvailableConditionSelected(itemAdded: AvailableConditionItem, searchResultSelected: OrderConditionsToolSearchResultHolder?)
        fun onAllowExtHoursToggled()
    }

    /**
     * Built once from the constructor context and used by every holder, through
     * BaseOrderConditionsViewHolder, to inflate its layout.
     */
    val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Joins the locale's "MMM dd" pattern, the locale's short time pattern and a zone suffix. For
     * example, a locale whose short time pattern is "h:mm a" yields "MMM dd h:mm a zz". The
     * date/time cell's TextClock uses this one string for both its 12-hour and 24-hour formats.
     */
    val textClockPattern = SimpleDateFormat("MMM dd", Locale.getDefault()).toPattern() + " " +
            (DateFormat.getTimeInstance(DateFormat.SHORT) as SimpleDateFormat).toPattern() + " zz"
    /**
     * Localized short formatters used by the date/time cell to render the chosen LocalDate and
     * LocalTime values. They are created once, with the locale in effect when the adapter is
     * built.
     */
    val dateFormat: DateTimeFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)
    val timeFormat: DateTimeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)

    /**
     * Lets onBindViewHolder choose between a full rebind and a market-data-only refresh without
     * knowing the concrete cell class. All five condition-cell holders implement it.
     */
    interface IConditionCellViewHolder {
        fun bind(item: ConditionCellItem)
        fun bindMarketDataOnly(item: ConditionCellItem)
    }

    /**
     * The view type is the item's type id, so onCreateViewHolder receives the same id and can map
     * it back to a holder class.
     */
    override fun getItemViewType(position: Int): Int {
        return currentList[position].type().id
    }

    /**
     * Each ConditionItemType id maps to one holder class, and an id not listed falls back to the
     * header holder. The GFIS and modification-disclaimer holders only inflate a fixed layout and
     * have nothing to bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseOrderConditionsViewHolder {
        return when (viewType) {
            IConditionItem.ConditionItemType.HEADER.id -> ConditionHeaderViewHolder(parent)
            IConditionItem.ConditionItemType.GFIS_AD.id -> GFISViewHolder(parent)
            IConditionItem.ConditionItemType.MODIFICATION_DISCLAIMER.id -> ModificationDisclaimerViewHolder(parent)
            IConditionItem.ConditionItemType.ALLOW_EXT_HOURS.id -> AllowExtHoursViewHolder(parent)
            IConditionItem.ConditionItemType.INFO_BANNER.id -> InfoBannerViewHolder(parent)
            IConditionItem.ConditionItemType.AVAILABLE_CONDITION_ITEM.id -> AvailableConditionViewHolder(parent)
            IConditionItem.ConditionItemType.GROUP_VERTICAL_EDGE.id -> GroupVerticalEdgeViewHolder(parent)
            IConditionItem.ConditionItemType.AND_OR.id -> AndOrViewHolder(parent)
            IConditionItem.ConditionItemType.CONDITION_CELL_PRICE.id -> PriceConditionCellViewHolder(parent)
            IConditionItem.ConditionItemType.CONDITION_CELL_TOOL_WITH_LABEL.id -> ToolWithLabelConditionCellViewHolder(parent)
            IConditionItem.ConditionItemType.CONDITION_CELL_INSTRUMENT_TRADED.id -> InstrumentTradedConditionCellViewHolder(parent)
            IConditionItem.ConditionItemType.CONDITION_CELL_USER_METRICS.id -> UserMetricsConditionCellViewHolder(parent)
            IConditionItem.ConditionItemType.CONDITION_CELL_DATE_TIME.id -> DateTimeConditionCellViewHolder(parent)
            IConditionItem.ConditionItemType.PLACEHOLDER.id -> PlaceholderViewHolder(parent)
            else -> ConditionHeaderViewHolder(parent)
        }
    }

    /**
     * RecyclerView calls the three-argument overload. That overload is overridden below and does
     * all the work, so this abstract member only has to exist.
     */
    override fun onBindViewHolder(holder: BaseOrderConditionsViewHolder, position: Int) {
        // Do nothing, use the version that has a payloads param instead
    }

    override fun onBindViewHolder(
        holder: BaseOrderConditionsViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // The cast in each branch depends on getItemViewType and onCreateViewHolder having paired
        // this position's item type with this holder class. GFISViewHolder and
        // ModificationDisclaimerViewHolder match no branch and are left as inflated.
        val item = currentList[position]
        when {
            holder is ConditionHeaderViewHolder -> {
                holder.bind(item as ConditionHeaderItem)
            }
            holder is AllowExtHoursViewHolder -> {
                holder.bind(item as AllowExtHoursItem)
            }
            holder is InfoBannerViewHolder -> {
                holder.bind(item as InfoBannerItem)
            }
            holder is AvailableConditionViewHolder -> {
                holder.bind(item as AvailableConditionItem)
            }
            holder is GroupVerticalEdgeViewHolder -> {
                holder.bind(item as GroupVerticalEdgeItem)
            }
            holder is AndOrViewHolder -> {
                holder.bind(item as AndOrItem)
            }
            holder is PlaceholderViewHolder -> {
                holder.bind(item as PlaceholderItem)
            }
            holder is IConditionCellViewHolder -> {
                // Only the newest payload counts. Payloads of [MARKET_DATA] lead to
                // bindMarketDataOnly, while an empty list, which RecyclerView passes for a full
                // rebind, or any other payload leads to bind.
                val payload = payloads.lastOrNull()
                val bindMarketDataOnly = payload is ConditionCellChangePayloadType
                        && payload == ConditionCellChangePayloadType.MARKET_DATA
                if (bindMarketDataOnly) {
                    holder.bindMarketDataOnly(item as ConditionCellItem)
                } else {
                    holder.bind(item as ConditionCellItem)
                }
            }
        }
    }

    /**
     * Inflates the given layout without attaching it, since RecyclerView attaches item views
     * itself.
     */
    abstract inner class BaseOrderConditionsViewHolder(parent: ViewGroup, layoutId: Int) :
        RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false)) {
        init {
            // Every row reports a tap on its root view as a non-edit-text click. The child
            // listeners below repeat the same call because their clicks do not reach this root
            // listener.
            itemView.setOnClickListener {
                listener.onNonEditTextClicked()
            }
        }
    }

    inner class ConditionHeaderViewHolder(parent: ViewGroup) :
        BaseOrderConditionsViewHolder(parent, R.layout.order_conditions_header_item) {

        val submitIfCancelIfSelector: OrderConditionsSelector = itemView.findViewById(R.id.submitIfCancelIfSelector)
        val tvDesc1: TextView = itemView.findViewById(R.id.tvDesc1)
        val tvDesc2: TextView = itemView.findViewById(R.id.tvDesc2)

        fun bind(item: ConditionHeaderItem) {
            // In modify mode the first description switches to the post-submit modification
            // disclaimer.
            tvDesc1.text = L.getString(
                if (item.isModifyMode) {
                    R.string.CONDITIONAL_ORDERS_MODIFICATION_DISCLAIMER_POST_ORDER_SUBMIT
                } else {
                    R.string.ORDER_CONDITIONS_HEADER_DESC_1
                }
            )
            // The second description string holds HTML markup, which legacy mode turns into styled
            // text.
            tvDesc2.text = Html.fromHtml(
                L.getString(
                    if (item.isCancelOrder) {
                        R.string.ORDER_CONDITIONS_HEADER_DESC_2_CANCEL
                    } else {
                        R.string.ORDER_CONDITIONS_HEADER_DESC_2_SUBMIT
                    }
                ),
                Html.FROM_HTML_MODE_LEGACY
            )
            // The first option means submit and the second means cancel. The selector is locked in
            // modify mode, and also whenever conditional cancellation is not allowed.
            submitIfCancelIfSelector.bind(
                OrderConditionsSelector.OrderConditionsSelectorParams(
                    isFirstSelected = !item.isCancelOrder,
                    isEnabled = !item.isModifyMode && item.allowConditionalCancellation
                )
            )
            // Setting the listener again on each bind replaces the one from the previous bind, so
            // a recycled header never keeps an old callback.
            submitIfCancelIfSelector.setOnParamsChangedListener {
                listener.onNonEditTextClicked()
                listener.onSubmitIfCancelIfSelectionChanged(it)
            }
            submitIfCancelIfSelector.setOnClickListener {
                listener.onNonEditTextClicked()
            }
        }
    }

    inner class GFISViewHolder(parent: ViewGroup) :
        BaseOrderConditionsViewHolder(parent, R.layout.gfis_row_order_conditions)

    inner class ModificationDisclaimerViewHolder(parent: ViewGroup) :
        BaseOrderConditionsViewHolder(parent, R.layout.order_conditions_modification_disclaimer_item)

    inner class AvailableConditionViewHolder(parent: ViewGroup) :
        BaseOrderConditionsViewHolder(parent, R.layout.order_conditions_available_condition_item) {

        val ivAction: ImageView = itemView.findViewById(R.id.ivAction)
        val tvLabel: TextView = itemView.findViewById(R.id.tvLabel)
        val availableItemContainer: View = itemView.findViewById(R.id.availableItemContainer)
        val background2: View = itemView.findViewById(R.id.background2)

        /**
         * Tapping the row adds this available condition. The null second argument means the
         * selection did not come from a search result.
         */
        fun bind(item: AvailableConditionItem) {
            tvLabel.text = item.orderConditionType.availableConditionRowTitle()
            ivAction.setImageResource(item.orderConditionType.iconResId)
            availableItemContainer.setOnClickListener {
                listener.onNonEditTextClicked()
                listener.onAvailableConditionSelected(item, null)
            }
            // The background depends on the row's place in its run of rows. A lone row uses the
            // fully rounded background; with three rows, the first gets the top background, the
            // second the middle one and the third the bottom one.
            availableItemContainer.background = AppCompatResources.getDrawable(itemView.context,
                if (item.isFirst && item.isLast) {
                    R.drawable.available_order_conditions_item_background
                } else if (item.isFirst) {
                    R.drawable.available_order_conditions_top_item_background
                } else if (item.isLast) {
                    R.drawable.available_order_conditions_bottom_item_background
                } else {
                    R.drawable.available_order_conditions_middle_item_background
                }
            )
            // Grouped items show the second background and use width MATCH_CONSTRAINT. Ungrouped
            // items use MATCH_PARENT to fill the row.
            background2.visibility = if (item.groupId != null) View.VISIBLE else View.GONE
            (availableItemContainer.layoutParams as ConstraintLayout.LayoutParams).apply {
                // The width is changed in place on the existing ConstraintLayout params, so the
                // container has to remain a direct child of a ConstraintLayout.
                this.width = if (item.groupId != null) ConstraintLayout.LayoutParams.MATCH_CONSTRAINT else ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
    }

    inner class GroupVerticalEdgeViewHolder(parent: ViewGroup) :
        BaseOrderConditionsViewHolder(parent, R.layout.order_conditions_group_vertical_edge) {
        fun bind(item: GroupVerticalEdgeItem) {
            // One drawable serves both edges of a group: the top edge is drawn as is and the
            // bottom edge is the same view turned upside down.
            itemView.rotation = if (item.isTop) 0f else 180f
        }
    }

    inner class AndOrViewHolder(parent: ViewGroup) :
        BaseOrderConditionsViewHolder(parent, R.layout.order_conditions_and_or_item) {

        val tvAnd: TextView = itemView.findViewById(R.id.tvAnd)
        val tvOr: TextView = itemView.findViewById(R.id.tvOr)
        val bottomLine: View = itemView.findViewById(R.id.bottomLine)
        val background2: View = itemView.findViewById(R.id.background2)

        /**
         * Only one of tvAnd and tvOr is shown. That view gets the clicked styling, the modify-mode
         * dimming and the enabled state.
         */
        fun bind(item: AndOrItem) {
            setupVisibility(item.isAnd)
            setupAndOrTextView(if (item.isAnd) tvAnd else tvOr, item)
            bottomLine.visibility = if (item.isClicked) View.VISIBLE else View.GONE
            // The extra background appears only on AND rows, and the bottom line appears only once
            // the operator has been chosen.
            background2.visibility = if (item.isAnd) View.VISIBLE else View.GONE
            (if (item.isAnd) tvAnd else tvOr).apply {
                // In modify mode the operator is drawn at half opacity and disabled, so it cannot
                // be changed.
                this.alpha = if (item.isModifyMode) 0.5f else 1f
                this.isEnabled = !item.isModifyMode
            }
        }

        /**
         * Swaps which operator label is shown, giving the hidden label zero height.
         */
        fun setupVisibility(isAnd: Boolean) {
            if (isAnd) {
                setVisibleOrInvisibleWithZeroHeight(tvAnd, true)
                setVisibleOrInvisibleWithZeroHeight(tvOr, false)
            } else {
                setVisibleOrInvisibleWithZeroHeight(tvOr, true)
                setVisibleOrInvisibleWithZeroHeight(tvAnd, false)
            }
        }

        /**
         * Hidden labels become INVISIBLE rather than GONE and get a height of 0, so they add no
         * height while their width still counts in the layout. The parent has to be a
         * LinearLayout, because new LinearLayout params replace the view's params.
         */
        fun setVisibleOrInvisibleWithZeroHeight(view: TextView, visible: Boolean) {
            if (visible) {
                view.visibility = View.VISIBLE
                view.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            } else {
                view.visibility = View.INVISIBLE
                view.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    0
                )
            }
        }

        fun setupAndOrTextView(view: TextView, item: AndOrItem) {
            // A clicked operator gets a solid background tinted with the theme accent and inverse
            // text. An unclicked one keeps the ripple background, a cleared tint and primary text.
            view.background = AppCompatResources.getDrawable(itemView.context,
                if (item.isClicked) { R.drawable.order_conditions_and_or_background } else { R.drawable.order_conditions_and_or_ripple_background }
            )
            view.backgroundTintList = if (item.isClicked) {
                BaseUIUtil.getColorStateListFromTheme(itemView.context, R.attr.colorAccent)
            } else {
                null
            }
            // The AND or OR callback fires first and the non-edit-text notice after it; this is
            // the reverse of the order used by the other click handlers in this adapter.
            view.setOnClickListener {
                if (item.isAnd) {
                    listener.onAndItemClicked(item.conditionItemRefId)
                } else {
                    listener.onOrItemClicked(item.conditionItemRefId)
                }
                listener.onNonEditTextClicked()
            }
            // An operator that is already chosen stops taking clicks, so tapping it again does not
            // repeat the callback.
            view.isClickable = !item.isClicked
            view.setTextColor(BaseUIUtil.getColorFromTheme(itemView.context, if (item.isClicked) R.attr.fg_inverse else  R.attr.fg_primary))
        }
    }

    inner class AllowExtHoursViewHolder(parent: ViewGroup) :
        BaseOrderConditionsViewHolder(parent, R.layout.order_conditions_allow_ext_hours_item) {

        val swExtHours: SwitchCompat = itemView.findViewById(R.id.swExtHours)
        val tvExtHours: TextView = itemView.findViewById(R.id.tvExtHours)

        fun bind(item: AllowExtHoursItem) {
            // The ripple background appears only when extended hours are allowed, so a disabled
            // row shows no touch feedback.
            itemView.background = if (item.isAllowed) {
                AppCompatResources.getDrawable(
                    itemView.context,
                    BaseUIUtil.getDrawableFromTheme(itemView.context, R.attr.selectableItemBackground)
                )
            } else {
                null
            }
            // When toggling is allowed, the row flips the switch locally before telling the host.
            // The callback carries no value, so the host has to flip its own stored state to
            // match.
            if (item.isAllowed) {
                itemView.setOnClickListener {
                    listener.onNonEditTextClicked()
                    swExtHours.isChecked = !swExtHours.isChecked
                    listener.onAllowExtHoursToggled()
                }
            } else {
                itemView.setOnClickListener {
                    listener.onNonEditTextClicked()
                }
            }
            swExtHours.isEnabled = item.isAllowed
            tvExtHours.isEnabled = item.isAllowed
            // The checked state is reapplied from the model on every bind, so a recycled row drops
            // any toggle the host did not save.
            swExtHours.isChecked = item.isChecked
        }
    }

    inner class InfoBannerViewHolder(parent: ViewGroup) :
        BaseOrderConditionsViewHolder(parent, R.layout.order_conditions_info_banner_view_holder) {

        val tvInfo: TextView = itemView.findViewById(R.id.tvInfo)

        fun bind(item: InfoBannerItem) {
            tvInfo.text = item.text
        }
    }

    inner class PlaceholderViewHolder(parent: ViewGroup) :
        BaseOrderConditionsViewHolder(parent, R.layout.order_conditions_cell_item_placeholder) {

        val ivDelete: ImageView = itemView.findViewById(R.id.ivDelete)

        fun bind(item: PlaceholderItem) {
            // Removing a placeholder always reports that the order conditions changed.
            ivDelete.setOnClickListener {
                listener.onRemoveConditionCell(item.conditionItemRefId, true)
            }
        }
    }

    inner class ToolWithLabelConditionCellViewHolder(parent: ViewGroup) :
        BaseOrderConditionsViewHolder(parent, R.layout.order_conditions_cell_item_tool_with_label),
        IConditionCellViewHolder {

        val tvLabel: TextView = itemView.findViewById(R.id.tvLabel)
        val tvLabelSecondary: TextView = itemView.findViewById(R.id.tvLabelSecondary)
        val ivDelete: ImageView = itemView.findViewById(R.id.ivDelete)
        val tvInputCellLabel: TextView = itemView.findViewById(R.id.tvInputCellLabel)
        val orderConditionsSelector: OrderConditionsSelector = itemView.findViewById(R.id.orderConditionsSelector)
        val orderConditionsInputCell: OrderConditionsInputCell = itemView.findViewById(R.id.orderConditionsInputCell)
        val ivLogo: ImageView = itemView.findViewById(R.id.ivLogo)
        val tvExtPosHolder: TextView = itemView.findViewById(R.id.tvExtPosHolder)

        /**
         * The cell layouts share view ids. Views this cell type never uses are hidden once, here,
         * rather than on every bind.
         */
        init {
            itemView.findViewById<View>(R.id.textClock).visibility = View.GONE
            itemView.findViewById<View>(R.id.ivIcon).visibility = View.GONE
            itemView.findViewById<View>(R.id.ivIconRoundedBackground).visibility = View.GONE
        }

        /**
         * A full bind rebuilds every part of the cell: the symbol and exchange, the market-data
         * line, the logo, the delete button, the comparison selector, the value input and its
         * label.
         */
        override fun bind(item: ConditionCellItem) {
            val context = itemView.context
            bindLongSymbolAndExchange(tvLabel, item, context)
            tvLabelSecondary.text = item.conditionType.getMarketDataSpannable(
                item = item,
                context = context
            )
            // Without price-change animation, a logo missing from the cache is replaced by the
            // placeholder logo.
            bindLogo(ivLogo, item, animatePriceChange = false)
            bindDeleteButton(ivDelete, item)
            bindOrderConditionsSelector(orderConditionsSelector, item)
            bindOrderConditionsInputCell(orderConditionsInputCell, item)
            // The greater/less selector is shown only for condition types that report having one.
            orderConditionsSelector.visibility = if (!item.conditionType.hasGteLteSelector()) View.GONE else View.VISIBLE
            tvInputCellLabel.text = item.conditionType.conditionCellItemInputLabel()
            bindExtPosHolder(tvExtPosHolder, item)
        }

        /**
         * A market-data refresh updates only the quote-driven parts. The selector and the input
         * cell are left untouched, so a quote update never rebinds what the user is typing or
         * choosing.
         */
        override fun bindMarketDataOnly(item: ConditionCellItem) {
            val context = itemView.context
            bindLongSymbolAndExchange(tvLabel, item, context)
            tvLabelSecondary.text = item.conditionType.getMarketDataSpannable(
                item = item,
                context = context
            )
            bindLogo(ivLogo, item, animatePriceChange = true)
            bindExtPosHolder(tvExtPosHolder, item)
        }
    }

    inner class PriceConditionCellViewHolder(parent: ViewGroup) :
        BaseOrderConditionsViewHolder(parent, R.layout.order_conditions_cell_item_price),
        IConditionCellViewHolder {

        val tvPriceMethodSelector: TextView = itemView.findViewById(R.id.tvPriceMethodSelector)
        val ivPriceMethodSelector: ImageView = itemView.findViewById(R.id.ivPriceMethodSelector)
        val tvLabel: TextView = itemView.findViewById(R.id.tvLabel)
        val tvLabelSecondary: TextView = itemView.findViewById(R.id.tvLabelSecondary)
        val ivDelete: ImageView = itemView.findViewById(R.id.ivDelete)
        val orderConditionsSelector: OrderConditionsSelector = itemView.findViewById(R.id.orderConditionsSelector)
        val orderConditionsInputCell: OrderConditionsInputCell = itemView.findViewById(R.id.orderConditionsInputCell)
        val ivLogo: ImageView = itemView.findViewById(R.id.ivLogo)
        val tvExtPosHolder: TextView = itemView.findViewById(R.id.tvExtPosHolder)

        init {
            itemView.findViewById<View>(R.id.textClock).visibility = View.GONE
            itemView.findViewById<View>(R.id.ivIconRoundedBackground).visibility = View.GONE
            itemView.findViewById<View>(R.id.ivIcon).visibility = View.GONE
        }

        override fun bind(item: ConditionCellItem) {
            val context = itemView.context
            bindLongSymbolAndExchange(tvLabel, item, context)
            tvLabelSecondary.text = item.conditionType.getMarketDataSpannable(item, context)
            bindLogo(ivLogo, item, animatePriceChange = false)
            bindDeleteButton(ivDelete, item)
            bindOrderConditionsSelector(orderConditionsSelector, item)
            bindOrderConditionsInputCell(orderConditionsInputCell, item)
            // With no trigger method chosen, the selector label is empty.
            tvPriceMethodSelector.text = item.uiOrderConditionParam.triggerMethodId?.let { id ->
                PriceTriggerMethod.getById(id).displayName
            } ?: ""
            tvPriceMethodSelector.setOnClickListener {
                listener.showPriceMethodSelectorBottomSheetForItem(item.conditionItemRefId)
            }
            // In modify mode the trigger-method selector is dimmed and stops taking clicks; its
            // arrow icon is only dimmed.
            tvPriceMethodSelector.alpha = if (item.isModifyMode) 0.5f else 1f
            tvPriceMethodSelector.isClickable = !item.isModifyMode
            ivPriceMethodSelector.alpha = if (item.isModifyMode) 0.5f else 1f
            bindExtPosHolder(tvExtPosHolder, item)
        }

        override fun bindMarketDataOnly(item: ConditionCellItem) {
            val context = itemView.context
            bindLongSymbolAndExchange(tvLabel, item, context)
            tvLabelSecondary.text = item.conditionType.getMarketDataSpannable(item, context)
            // The unit is refreshed here because its source can be market data or the record's
            // currency, either of which can change between full binds.
            orderConditionsInputCell.setUnitText(getUnitString(item))
            bindLogo(ivLogo, item, animatePriceChange = true)
            bindExtPosHolder(tvExtPosHolder, item)
        }
    }

    inner class InstrumentTradedConditionCellViewHolder(parent: ViewGroup) :
        BaseOrderConditionsViewHolder(parent, R.layout.order_conditions_cell_item_instrument_traded),
        IConditionCellViewHolder {

        val tvLabel: TextView = itemView.findViewById(R.id.tvLabel)
        val tvLabelSecondary: TextView = itemView.findViewById(R.id.tvLabelSecondary)
        val ivDelete: ImageView = itemView.findViewById(R.id.ivDelete)
        val tvExchangeValue: TextView = itemView.findViewById(R.id.tvExchangeValue)
        val tvInstrumentTypeValue: TextView = itemView.findViewById(R.id.tvInstrumentTypeValue)
        val ivLogo: ImageView = itemView.findViewById(R.id.ivLogo)

        init {
            itemView.findViewById<View>(R.id.textClock).visibility = View.GONE
            itemView.findViewById<View>(R.id.ivIcon).visibility = View.GONE
            itemView.findViewById<View>(R.id.ivIconRoundedBackground).visibility = View.GONE
            // The style is set with a null typeface, so the label gets the default family in bold.
            tvLabel.setTypeface(null, Typeface.BOLD)
            itemView.findViewById<View>(R.id.tvExtPosHolder).visibility = View.GONE
        }

        override fun bind(item: ConditionCellItem) {
            val tradeExchange = item.uiOrderConditionParam.tradeExchange
            tvLabel.text = item.conditionType.conditionCellItemHeader()
            bindInstrumentTradedSymbolAndCompanyName(item)
            bindLogo(ivLogo, item, animatePriceChange = false)
            bindDeleteButton(ivDelete, item)
            // A null exchange and the literal "ANY" both show the localized "any" text.
            tvExchangeValue.text = if (tradeExchange != "ANY" && tradeExchange != null) {
                tradeExchange
            } else {
                L.getString(R.string.ANY_V2)
            }
            val tradeSecType = item.uiOrderConditionParam.tradeSecType
            // Other values are looked up through SecType.get and shown by their display name.
            tvInstrumentTypeValue.text = if (tradeSecType != "ANY" && tradeSecType != null) {
                SecType.get(tradeSecType).displayName()
            } else {
                L.getString(R.string.ANY_V2)
            }
        }

        override fun bindMarketDataOnly(item: ConditionCellItem) {
            // Without a condition contract there is no company name or logo to refresh, so the
            // market-data update is skipped.
            if (item.uiOrderConditionParam.conditionCondIdEx != null) {
                bindInstrumentTradedSymbolAndCompanyName(item)
                bindLogo(ivLogo, item, animatePriceChange = true)
            }
        }

        /**
         * Builds "symbol - company name", with the symbol in bold and enlarged. For symbol "ABC"
         * and company name "Foo Inc" the text is "ABC  - Foo Inc", with two spaces, because both
         * the template and the " - " prefix add one. Without a contract the name part is empty and
         * the text is just the symbol plus a space.
         */
        fun bindInstrumentTradedSymbolAndCompanyName(item: ConditionCellItem) {
            val conditionCondIdEx = item.uiOrderConditionParam.conditionCondIdEx
            val tradeSymbol = item.uiOrderConditionParam.tradeSymbol ?: ""
            val tradeCompanyName = conditionCondIdEx?.let {
                Control.instance().getRecord(conditionCondIdEx).companyName()
            }?.let {
                " - $it"
            } ?: ""
            val spannable = SpannableString("$tradeSymbol $tradeCompanyName")
            spannable.setSpan(StyleSpan(Typeface.BOLD), 0, tradeSymbol.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The size factor is the large text dimension divided by the medium one. For example,
            // 18 and 14 would enlarge the symbol by about 1.29 times relative to the view's
            // medium-sized text.
            spannable.setSpan(
                RelativeSizeSpan(
                    L.getDimension(R.dimen.order_conditions_large_text_size) /
                            L.getDimension(R.dimen.order_conditions_medium_text_size)
                ),
                0,
                tradeSymbol.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            tvLabelSecondary.text = spannable
        }
    }

    inner class UserMetricsConditionCellViewHolder(parent: ViewGroup) :
        BaseOrderConditionsViewHolder(parent, R.layout.order_conditions_cell_item_user_metrics),
        IConditionCellViewHolder {

        val tvLabel: TextView = itemView.findViewById(R.id.tvLabel)
        val tvLabelSecondary: TextView = itemView.findViewById(R.id.tvLabelSecondary)
        val ivDelete: ImageView = itemView.findViewById(R.id.ivDelete)
        val orderConditionsSelector: OrderConditionsSelector = itemView.findViewById(R.id.orderConditionsSelector)
        val orderConditionsInputCell: OrderConditionsInputCell = itemView.findViewById(R.id.orderConditionsInputCell)
        val tvUserMetricsInputCellHint: TextView = itemView.findViewById(R.id.tvUserMetricsInputCellHint)

        /**
         * This cell shows a chart icon in place of a company logo, and it hides the clock and the
         * ext-pos holder, which are never used here.
         */
        init {
            tvLabel.typeface = Typeface.create(tvLabel.typeface, Typeface.BOLD)
            itemView.findViewById<View>(R.id.textClock).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.ic_chart_bars_cropped)
            itemView.findViewById<View>(R.id.ivLogo).visibility = View.GONE
            itemView.findViewById<View>(R.id.tvExtPosHolder).visibility = View.GONE
        }

        override fun bind(item: ConditionCellItem) {
            tvLabel.text = item.conditionType.conditionCellItemHeader()
            tvLabelSecondary.text = item.conditionType.getMarketDataSpannable(
                item = item,
                context = itemView.context
            )
            bindDeleteButton(ivDelete, item)
            bindOrderConditionsSelector(orderConditionsSelector, item)
            bindOrderConditionsInputCell(orderConditionsInputCell, item)
            // The hint is shown only when the condition type supplies hint text.
            tvUserMetricsInputCellHint.visibility = if (item.conditionType.userMetricsHintText() != null) View.VISIBLE else View.GONE
            tvUserMetricsInputCellHint.text = item.conditionType.userMetricsHintText()
        }

        override fun bindMarketDataOnly(item: ConditionCellItem) {
            tvLabelSecondary.text = item.conditionType.getMarketDataSpannable(
                item = item,
                context = itemView.context
            )
            // The market-data refresh also renews the unit, because its source can change as new
            // data arrives.
            orderConditionsInputCell.setUnitText(getUnitString(item))
        }
    }

    inner class DateTimeConditionCellViewHolder(parent: ViewGroup) :
        BaseOrderConditionsViewHolder(parent, R.layout.order_conditions_cell_item_date_time),
        IConditionCellViewHolder {

        val tvLabel: TextView = itemView.findViewById(R.id.tvLabel)
        val textClock: TextClock = itemView.findViewById(R.id.textClock)
        val ivDelete: ImageView = itemView.findViewById(R.id.ivDelete)
        val orderConditionsSelector: OrderConditionsSelector = itemView.findViewById(R.id.orderConditionsSelector)
        val tvExchangeDate: TextView = itemView.findViewById(R.id.tvExchangeDate)
        val tvExchangeTime: TextView = itemView.findViewById(R.id.tvExchangeTime)

        init {
            tvLabel.typeface = Typeface.create(tvLabel.typeface, Typeface.BOLD)
            itemView.findViewById<View>(R.id.tvLabelSecondary).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.ic_clock_cropped)
            itemView.findViewById<View>(R.id.ivLogo).visibility = View.GONE
            itemView.findViewById<View>(R.id.tvExtPosHolder).visibility = View.GONE
            textClock.apply {
                // Both formats are set to the same pattern, so the clock looks the same whether or
                // not the device uses 24-hour time.
                this.format24Hour = textClockPattern
                this.format12Hour = textClockPattern
            }
        }

        override fun bind(item: ConditionCellItem) {
            tvLabel.text = item.conditionType.conditionCellItemHeader()
            // The clock runs in the contract's time zone, so it shows the current exchange time
            // next to the chosen date and time.
            textClock.timeZone = item.uiOrderConditionParam.contractTimeZoneString
            bindDeleteButton(ivDelete, item)
            bindOrderConditionsSelector(orderConditionsSelector, item)
            // An unset date or time gives null text, which leaves the field empty.
            val exchangeDate = item.uiOrderConditionParam.date?.format(dateFormat)
            val exchangeTime = item.uiOrderConditionParam.time?.format(timeFormat)
            tvExchangeDate.text = exchangeDate
            // Each field is marked as an error only when the cell is in error and that particular
            // field is unset. For example, with a date chosen and no time, only the time field
            // turns red.
            tvExchangeDate.background = AppCompatResources.getDrawable(itemView.context,
                if (item.isError && item.uiOrderConditionParam.date == null) {
                    R.drawable.order_conditions_input_cell_background_error
                } else {
                    R.drawable.order_conditions_input_cell_ripple_background
                }
            )
            // The date and time fields are not edited in place. Tapping one asks the host to open
            // a picker for this row.
            tvExchangeDate.setOnClickListener {
                listener.onNonEditTextClicked()
                listener.showDatePickerForItem(item.conditionItemRefId)
            }
            tvExchangeTime.text = exchangeTime
            tvExchangeTime.background = AppCompatResources.getDrawable(itemView.context,
                if (item.isError && item.uiOrderConditionParam.time == null) {
                    R.drawable.order_conditions_input_cell_background_error
                } else {
                    R.drawable.order_conditions_input_cell_ripple_background
                }
            )
            tvExchangeTime.setOnClickListener {
                listener.onNonEditTextClicked()
                listener.showTimePickerForItem(item.conditionItemRefId)
            }
        }

        override fun bindMarketDataOnly(item: ConditionCellItem) {
            // Do nothing here, Date/Time conditions do not use market data
        }
    }

    /**
     * Chooses the unit label by the condition type's source: the type's own unit string, the unit
     * carried by the market data, or the currency of the contract record. Any null result becomes
     * an empty string.
     */
    fun getUnitString(conditionCellItem: ConditionCellItem): String = when (conditionCellItem.conditionType.conditionUnitStringSource) {
        ConditionUnitStringSource.NORMAL -> conditionCellItem.conditionType.inputCellUnitString()
        ConditionUnitStringSource.MARKET_DATA -> conditionCellItem.marketDataParam.marketDataUnitString
        ConditionUnitStringSource.RECORD_CURRENCY -> Control.instance().getRecord(
            conditionCellItem.uiOrderConditionParam.conditionCondIdEx
        ).currency()
    } ?: ""

    /**
     * Delete is hidden in modify mode. Otherwise a tap reports the removal as a change to the
     * order conditions.
     */
    fun bindDeleteButton(view: ImageView, item: ConditionCellItem) {
        view.visibility = if (!item.isModifyMode) View.VISIBLE else View.GONE
        view.setOnClickListener {
            listener.onNonEditTextClicked()
            listener.onRemoveConditionCell(item.conditionItemRefId, true)
        }
    }

    /**
     * Binds the less/greater selector: a valueOp of "<=" selects the first option, and any other
     * value, null included, selects the second. The selector is disabled in modify mode.
     */
    fun bindOrderConditionsSelector(
        selector: OrderConditionsSelector,
        conditionCellItem: ConditionCellItem
    ) {
        // The old listener is cleared before binding. If bind notifies listeners, no callback can
        // then fire with the refId of the item this recycled holder showed before; the new
        // listener is attached only after bind.
        selector.setOnParamsChangedListener(null)
        selector.bind(
            OrderConditionsSelector.OrderConditionsSelectorParams(
                isFirstSelected = conditionCellItem.uiOrderConditionParam.valueOp == "<=",
                isEnabled = !conditionCellItem.isModifyMode
            )
        )
        selector.setOnParamsChangedListener {
            listener.onNonEditTextClicked()
            listener.onOrderConditionsSelectorParamsChanged(
                conditionCellItem.conditionItemRefId,
                it
            )
        }
        selector.setOnClickListener { listener.onNonEditTextClicked() }
    }

    fun bindOrderConditionsInputCell(
        cell: OrderConditionsInputCell,
        conditionCellItem: ConditionCellItem
    ) {
        // Edits in the input cell are reported with this row's refId, and the listener replaces
        // any left over from an earlier item.
        cell.setOnParamsChangedListener {
            listener.onOrderConditionsInputCellParamsChanged(
                conditionCellItem.conditionItemRefId,
                it
            )
        }
        val inputCellValueString = conditionCellItem.inputCellValueString
        val conditionPriceRuleResult = conditionCellItem.marketDataParam.conditionPriceRuleResult
        // The cell is marked as an error only when the item is in error and the condition type
        // reports the input as not filled; only an explicit false counts. The input type, input
        // filters and placeholder text all come from the condition type for the current
        // parameters.
        cell.bind(
            OrderConditionsInputCell.OrderConditionsInputCellParams(
                valueString = inputCellValueString ?: "",
                unitString = getUnitString(conditionCellItem),
                isError = conditionCellItem.isError
                        && conditionCellItem.conditionType.isInputCellFilled(conditionCellItem.uiOrderConditionParam) == false,
                inputType = conditionCellItem.conditionType.inputCellInputType(conditionCellItem.uiOrderConditionParam),
                orderRulesResponse = conditionPriceRuleResult?.orderRulesResponse,
                inputFilters = conditionCellItem.conditionType.getInputCellInputFilters(conditionCellItem.uiOrderConditionParam),
                placeHolderText = conditionCellItem.conditionType.inputCellPlaceHolderText(conditionCellItem.uiOrderConditionParam)
            )
        )
    }

    /**
     * Looks up the contract record through the Control singleton by the condition's contract id,
     * then formats its long symbol together with the exchange name shown for display.
     */
    fun bindLongSymbolAndExchange(
        tv: TextView,
        conditionCellItem: ConditionCellItem,
        context: Context
    ) {
        val record = Control.instance().getRecord(conditionCellItem.uiOrderConditionParam.conditionCondIdEx)
        tv.text = SharedUtils.getFormattedSymbolExchange(
            shortSymbol = SharedUtils.getLongSymbolFromRecord(record),
            exchange = BaseUIUtil.getExchangeForDisplay(context, record),
            context = context
        )
    }

    /**
     * Reads the record's ext-pos-holder value and leaves it to BaseUIUtil to show it on the given
     * label.
     */
    fun bindExtPosHolder(
        tvExtPosHolder: TextView,
        conditionCellItem: ConditionCellItem
    ) {
        val extPosHolder = Control.instance().getRecord(conditionCellItem.uiOrderConditionParam.conditionCondIdEx).extPosHolder()
        BaseUIUtil.updateExtPosHolder(tvExtPosHolder, extPosHolder)
    }

    /**
     * Sets the company logo for the condition's contract. The third argument passed to the loader
     * is the item id's hash.
     */
    fun bindLogo(ivLogo: ImageView, item: ConditionCellItem, animatePriceChange: Boolean) {
        val conidEx = item.uiOrderConditionParam.conditionCondIdEx
        // Without a contract id there is no logo to look up, so the placeholder logo is shown.
        if (conidEx == null) {
            ivLogo.setImageResource(R.drawable.logo_empty_company)
            return
        }
        val conidExObj = ConidEx(conidEx)
        val conidInt = conidExObj.conid()
        // On a market-data refresh the image changes only when a bitmap arrives, so the logo
        // already shown is never swapped for the placeholder.
        if (animatePriceChange) {
            CompanyLogoLoader.instance().getCachedLogoByConid(
                conidInt,
                LogoConditionCellMarketDataManager.LOGO_TYPE,
                item.id.hashCode()
            ) { bitmap ->
                if (bitmap != null) {
                    ivLogo.setImageBitmap(bitmap)
                }
            }
        } else {
            // The flag is set only if the loader calls back with a bitmap before it returns; if
            // that does not happen, the placeholder is drawn now and any later callback replaces
            // it with the logo.
            var loadedLogo = false
            CompanyLogoLoader.instance().getCachedLogoByConid(
                conidInt,
                LogoConditionCellMarketDataManager.LOGO_TYPE,
                item.id.hashCode()
            ) { bitmap ->
                if (bitmap != null) {
                    loadedLogo = true
                    ivLogo.setImageBitmap(bitmap)
                }
            }
            if (!loadedLogo) {
                ivLogo.setImageResource(R.drawable.logo_empty_company)
            }
        }
    }

}
