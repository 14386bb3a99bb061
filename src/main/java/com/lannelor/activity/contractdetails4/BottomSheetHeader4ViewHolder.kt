/*
 * Shows the bottom-sheet header for a contract: position P&L, unrealized P&L, average price,
 * market value and order counts. inflate binds the views and hides every optional group.
 * setOrderData and setPositionMktData then reveal groups according to the TitleMode and fill them
 * from view-model data. Tapping the P&L panel switches between percent and currency amounts, saves
 * the choice to user storage and redraws from the view model's current LiveData values. The
 * m_showPnlPerc flag is shared state: it is read from storage at construction and consulted by
 * every pnlText call.
 */
package com.lannelor.activity.contractdetails4

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment

import com.lannelor.activity.contractdetails.BottomSheetToHeaderViewModel.OrderData
import com.lannelor.activity.contractdetails.BottomSheetToHeaderViewModel.PositionMktData
import com.lannelor.activity.contractdetails.BottomSheetToHeaderViewModel.TitleMode
import com.lannelor.activity.contractdetails4.section.orders.ContractDetails4OrderColumn
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.IUserPersistentStorage
import com.lannelor.shared.persistent.UserPersistentStorage
import com.lannelor.shared.ui.table.AdjustableTextView
import com.lannelor.shared.ui.table.PriceRenderer
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils

import utils.SharedUtils

class BottomSheetHeader4ViewHolder(
    parentFragment: Fragment,
    listener: BottomSheetHeaderViewHolder.IBottomSheet4HeaderViewHolderListener
) : BottomSheetHeaderViewHolder(parentFragment, listener) {
    /**
     * True shows P&L as percentages; it stays false when no user storage instance exists.
     */
    private var m_showPnlPerc = false
    private var m_pnlPanel: View? = null
    private var m_pnlText: TextView? = null
    private var m_upnlText: TextView? = null
    private var m_avgPrice: AdjustableTextView? = null
    private var m_orderText: TextView? = null
    private var m_orderIndicator: ImageView? = null
    private var m_mktValueText: TextView? = null

    init {
        val userPersistor: IUserPersistentStorage? = UserPersistentStorage.instance()
        m_showPnlPerc = userPersistor?.quoteDetailsShowPnlPerc() ?: false
    }

    override fun viewResId(): Int {
        return R.layout.contract_details_4_bottom_sheet_header
    }

    override fun orderRowResId() = R.layout.contract_details_4_order_row

    override fun orderRowHolder(view: View?) = ContractDetails4OrderColumn.ContractOrderViewHolder(view, false)

    override fun inflate(parent: ViewGroup): View {
        val view = super.inflate(parent)
        m_pnlPanel = view.findViewById(R.id.pnl_panel)
        m_pnlText = view.findViewById(R.id.pnl)
        m_upnlText = view.findViewById(R.id.upnl)
        m_avgPrice = view.findViewById(R.id.avg_price)
        m_orderText = view.findViewById(R.id.orders)
        m_orderIndicator = view.findViewById(R.id.order_indicator)
        m_mktValueText = view.findViewById(R.id.mkt_value)
        // Every optional group starts hidden, and the setters make it visible later once mode and
        // data allow it.
        m_pnlPanel?.visibility = View.GONE
        m_avgPrice?.visibility = View.GONE
        m_orderText?.visibility = View.GONE
        m_orderIndicator?.visibility = View.GONE
        m_mktValueText?.visibility = View.GONE
        // The toggle happens only when storage is available, so the displayed mode and the saved
        // preference never diverge.
        m_pnlPanel?.setOnClickListener {
            val userPersistor: IUserPersistentStorage? = UserPersistentStorage.instance()
            userPersistor?.let {
                m_showPnlPerc = m_showPnlPerc.not()
                userPersistor.quoteDetailsShowPnlPerc(m_showPnlPerc)
                setPositionMktData(m_viewModel.titleModeLiveData.value, m_viewModel.positionMktLiveData.value)
            }
        }
        return view
    }

    override fun setOrderData(mode: TitleMode?, data: OrderData?) {
        data?.let {
            // The order text and the order indicator exclude each other: the text needs
            // RELATED_POSITIONS or ORDERS mode, and the indicator needs any other mode.
            val showOrdersRelated = mode == TitleMode.RELATED_POSITIONS || mode == TitleMode.ORDERS
            m_orderText?.let {
                it.visibility = if (showOrdersRelated.and(data.orders > 0)) View.VISIBLE else {
                    View.GONE
                }
                // The text is rebuilt even when the view is hidden.
                setOrderText(data, it)
            }

            m_orderIndicator?.let {
                // For example, 2 filled and 0 cancellable orders shows the checked icon, while 2
                // filled and 1 cancellable shows the pending icon.
                if (showOrdersRelated.not().and(data.filledOrders + data.cancellableOrders > 0)) {
                    val checked = data.cancellableOrders < 1
                    it.visibility = View.VISIBLE
                    it.setImageResource(orderIconRes(checked))
                    it.imageTintList = ColorStateList
                        .valueOf(BaseUIUtil.getColorFromTheme(it.context, R.attr.primary_text))
                }
                else it.visibility = View.GONE
            }
        }
    }

    override fun ordersText() = L.getString(R.string.ORDERS)

    override fun setPositionMktData(mode: TitleMode?, data: PositionMktData?) {
        // Returns before inflate has bound the views, because m_pnlText is still null then.
        val context = m_pnlText?.context ?: return
        // Visibility follows the mode even when data is null, in which case the old texts are
        // kept.
        val showPosition = mode == TitleMode.POSITION || mode == TitleMode.PARTITIONED_POSITION
        m_pnlPanel?.visibility = if (showPosition) View.VISIBLE else View.GONE
        m_avgPrice?.visibility = if (showPosition) View.VISIBLE else View.GONE
        m_mktValueText?.visibility = if (showPosition) View.VISIBLE else View.GONE
        data?.let { data ->
            m_pnlText?.text = pnlText(data, context, true)
            m_upnlText?.text = pnlText(data, context, false)

            m_avgPrice?.let {
               it.pips(PriceRenderer.pips(data.avgPrice, data.priceRenderingHint))
               it.setText (L.getString(R.string.AVG_PRICE) + ": " + BaseUtils.notNull(data.avgPrice))
            }

            val mktValStr = SharedUtils.getFormattedCurrencySymbolAndAmount(data.currency, data.mktValue)
            // A null formatted value clears the text; otherwise it is wrapped in parentheses, for
            // example "(…)".
            m_mktValueText?.text= if (BaseUtils.isNull(mktValStr)) "" else "($mktValStr)"
        }
    }

    /**
     * Picks one of four strings by daily and m_showPnlPerc: daily with percent gives pnlPerc,
     * unrealized with percent gives uPnlPerc, and the amount modes give pnlStr or uPnlStr. For
     * example, m_showPnlPerc = true with daily = false uses uPnlPerc. A null value renders as an
     * empty string with no spans.
     */
    private fun pnlText(data: PositionMktData, context: Context, daily: Boolean): CharSequence {
        val pnl = if (m_showPnlPerc) {
            if (daily) data.pnlPerc else data.uPnlPerc
        } else {
            if (daily) data.pnlStr else data.uPnlStr
        }
        val currency = data.currency

        val pnlText: CharSequence = pnl?.let {
            // Percent strings are shown as they are, and only amounts are formatted with the
            // currency symbol.
            val pnlStr: CharSequence = if (m_showPnlPerc) it else {
                SharedUtils.getFormattedCurrencySymbolAndAmount(currency, it, true)
            }
            // The raw pnl string, not the formatted text, is passed along to choose the colors.
            val spannable = if (daily) applyDailyPnlSpannable(pnlStr, it, data.displayMode, context)
            else applyUnrealizedPnlSpannable(pnlStr, it, data.displayMode, context)

            // The whole text turns italic when the values involve a base-value conversion.
            spannable.setSpan(
                StyleSpan(if (data.hasBaseValueConversion) Typeface.ITALIC else Typeface.NORMAL),
                0, spannable.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            spannable
        } ?: ""

        return pnlText
    }

    /**
     * Unrealized P&L gets a foreground color from getForegroundColor plus a background chosen from
     * the display mode over transparent black.
     */
    private fun applyUnrealizedPnlSpannable(
        pnlText: CharSequence,
        pnl: String,
        displayMode: Int,
        context: Context
    ): SpannableString {
        val spannable = SpannableString(pnlText)
        spannable.setSpan(
            ForegroundColorSpan(
                BottomSheetHeaderViewHolder.getForegroundColor(
                    displayMode, pnl, context, true
                )
            ),
            0, spannable.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )

        spannable.setSpan(
            BackgroundColorSpan(
                BaseUIUtil.getShowModeBgColor(
                    displayMode, L.getColor(R.color.transparent_black),
                    true,
                    context
                )
            ),
            0, spannable.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        return spannable
    }

    /**
     * Daily P&L uses the color from getForegroundColor as its background span, with no foreground
     * span.
     */
    private fun applyDailyPnlSpannable(
        pnlText: CharSequence,
        pnl: String,
        displayMode: Int,
        context: Context
    ): SpannableString {
        val spannable = SpannableString(pnlText)
        spannable.setSpan(
            BackgroundColorSpan(
                getForegroundColor(
                    displayMode, pnl, context, true
                )
            ),
            0, spannable.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        return spannable
    }

    /**
     * Builds text such as "[1] 3 FILLED [2] 1 OPEN" and then replaces each marker with a tinted
     * icon. With 0 filled and 0 cancellable orders the result is an empty string.
     */
    private fun setOrderText(data: OrderData, view: TextView) {
        // "[1]" and "[2]" mark where the filled and open order icons are drawn
        val filledOrderIcon = "[1]"
        val openOrderIcon = "[2]"
        val totText = with(data) {
            val totStr = if (filledOrders > 0) {
                if (cancellableOrders > 0) {
                   "$filledOrderIcon $filledOrders ${L.getString(R.string.FILLED_)} " +
                           "$openOrderIcon $cancellableOrders ${L.getString(R.string.OPEN)}"
                }
                else {
                    "$filledOrderIcon $filledOrders ${L.getString(R.string.FILLED_)}"
                }
            }
            else {
                if (cancellableOrders > 0) {
                    "$openOrderIcon $cancellableOrders ${L.getString(R.string.OPEN)}"
                }
                else {
                    ""
                }
            }

            totStr
        }

        // A marker found means the icon spans are needed; with no marker the plain text is set.
        val filledIndex = totText.indexOf("[1]")
        val openIconIndex = totText.indexOf("[2]")
        if (filledIndex > -1 || openIconIndex > -1) {
            val ssBuilder = SpannableString(totText)
            if (filledIndex > -1) {
                // The span covers exactly the three characters of the marker, so the icon draws in
                // place of "[1]".
                ssBuilder.setSpan(
                    orderIconSpan(
                        view.context, view, orderIconRes(true), R.attr.primary_text
                    ), filledIndex, filledIndex + filledOrderIcon.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            if (openIconIndex > -1) {
                ssBuilder.setSpan(
                    orderIconSpan(
                        view.context, view, orderIconRes(false), R.attr.primary_text
                    ), openIconIndex, openIconIndex + openOrderIcon.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            view.text = ssBuilder
        }
        else {
            view.text = totText
        }
    }

    private fun orderIconSpan(context: Context, view: TextView, res: Int, attrId: Int): ImageSpan {
        // The drawable is tinted with the theme color resolved from attrId.
        val drawable = AppCompatResources.getDrawable(context, res)!!
        val color = BaseUIUtil.getColorFromTheme(context, attrId)
        DrawableCompat.setTint(drawable, color)

        val textSize = view.textSize.toInt()
        // The icon is a square whose side equals the TextView's text size in pixels, so it lines
        // up with the text on the baseline.
        drawable.setBounds(0, 0, textSize, textSize)
        return ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE)
    }

    /**
     * The checked icon stands for filled orders, and the pending icon stands for open or
     * cancellable ones.
     */
    private fun orderIconRes(checked: Boolean) = if (checked) R.drawable.ic_checked else {
        R.drawable.ic_orders_pending
    }
}
