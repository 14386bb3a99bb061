/*
 * A ConstraintLayout that shows an order preview: the account, order type, prices, time in force,
 * estimated amounts and a directed-routing note. The constructor inflates the layout and binds
 * every view field before any display method can run. Callers use displayOrderDetails for a
 * regular order and displaySwapDetails for a swap, passing an OrderPreviewSubscription. Both
 * routes fill the header label, then call displayOrderData and displayPreviewData.
 * displayPreviewData shows either a list built from JSON order data or three fixed amount fields.
 * Only the regular route updates the directed-exchange panel.
 */
package com.lannelor.shared.orders.preview

import account.AllocationDataHolder

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.lannelor.shared.R
import com.lannelor.shared.activity.orders.OrderDataParcelable
import com.lannelor.shared.activity.orders.OrderPreviewWrapper
import com.lannelor.shared.i18n.L
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils

import orders.OrderRulesResponse
import orders.OrderTypeToken
import orders.TimeInForceToken
import orders.preview.OrderPreviewMessage

import utils.S
import utils.inflate

class OrderPreviewDetailView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    /**
     * These lateinit views are bound in initialize during construction, so each id looked up there
     * must exist in order_preview_order_detail, or findViewById returns null and the assignment
     * fails.
     */
    lateinit var m_orderDetailsLabel: TextView
    lateinit var m_accountValue: TextView
    lateinit var m_orderTypeValue: TextView
    lateinit var m_limitPriceLabel: TextView
    lateinit var m_limitPriceValue: TextView
    lateinit var m_stopPriceLabel: TextView
    lateinit var m_stopPriceValue: TextView
    lateinit var m_tifValue: TextView
    lateinit var m_jsonPreviewPanel: RecyclerView


    lateinit var m_traditionalPreviewPanel: View
    lateinit var m_amountValue: TextView
    lateinit var m_commissionLabel: TextView
    lateinit var m_commissionValue: TextView
    lateinit var m_totalValue: TextView

    lateinit var m_directedExchangePanel: View
    lateinit var m_directedExchangeText: TextView


    init {
        initialize()
    }

    fun modifyVisibility(THISisSwapPreviewDialog: Boolean) {
    }

    private fun initialize() {
        // Passing true attaches the inflated layout to this view, so findViewById below searches
        // within it.
        inflate(R.layout.order_preview_order_detail, true)
        m_orderDetailsLabel = findViewById(R.id.order_details_label)
        m_accountValue = findViewById(R.id.account_value)
        m_orderTypeValue = findViewById(R.id.order_type_value)
        m_limitPriceLabel = findViewById(R.id.limit_price_label)
        m_limitPriceValue = findViewById(R.id.limit_price_value)
        m_stopPriceLabel = findViewById(R.id.stop_price_label)
        m_stopPriceValue = findViewById(R.id.stop_price_value)
        m_tifValue = findViewById(R.id.time_in_force_value)
        m_jsonPreviewPanel = findViewById(R.id.jsonPreviewDataPanel)
        m_traditionalPreviewPanel = findViewById(R.id.traditionalPreviewDataPanel)
        m_amountValue = findViewById(R.id.amount_value)
        m_commissionLabel = findViewById(R.id.commission_label)
        m_commissionValue = findViewById(R.id.commission_value)
        m_totalValue = findViewById(R.id.total_value)
        m_directedExchangePanel = findViewById(R.id.directed_exchange_panel)
        m_directedExchangeText = findViewById(R.id.directed_exchange_text)
    }

    /**
     * A swap takes its header from the preview response rather than from header params, and this
     * route leaves the directed-exchange panel in whatever state it was already in.
     */
    fun displaySwapDetails(subscription: OrderPreviewSubscription) {
        modifyVisibility(true)
        displaySwapHeader(subscription.orderData, subscription.orderPreview)
        displayOrderData(subscription.orderData, subscription.orderRules)
        val previewData = subscription.orderPreview
        displayPreviewData(previewData, subscription.zeroCommission(), subscription.isSwap)
    }

    fun displaySwapHeader(
        orderData: OrderDataParcelable?,
        orderPreview: OrderPreviewMessage.OrderPreviewMessageResponse?,
    ) {
        // The label is changed only when both arguments and swapHeader() are non-null, otherwise
        // it keeps its earlier text.
        if (orderData != null && orderPreview != null) {
            val swapDescription = orderPreview.swapHeader()
            if (swapDescription != null) {
                m_orderDetailsLabel.text = swapDescription
            }
        }
    }

    fun displayOrderDetails(preview: OrderPreviewSubscription) {
        modifyVisibility(false)
        displayOrderData(preview.orderData, preview.orderRules)

        val headerParams = preview.orderPreviewHeaderParams
        // Without header params the label keeps its earlier text.
        if (headerParams != null) {
            headerParams.buildOrderPreviewDescription(preview.orderRules, preview.record(), context)
                .let { m_orderDetailsLabel.text = it }
        }
        val previewData = preview.orderPreview
        displayPreviewData(previewData, preview.zeroCommission(), preview.isSwap)

        // A null record leaves the directed-exchange panel visibility as it was, and only a
        // non-null record shows or hides it.
        preview.record().let { record ->
            if (record != null) {
                if (BaseUtils.isNotNull(record.directedExchange())) {
                    m_directedExchangePanel.visibility = VISIBLE
                    m_directedExchangeText.text = L.getString(
                        R.string.ORDER_WILL_BE_DIRECTLY_ROUTED,
                        BaseUIUtil.getDirectedExchangeForDetailedWarning(
                            record.directedExchange(), record.usOvernightTrading()
                        )
                    )
                } else {
                    m_directedExchangePanel.visibility = GONE
                }
            }
        }
    }

    fun displayPreviewData(response: OrderPreviewMessage.OrderPreviewMessageResponse?, zeroCommission: Boolean?, isSwap: Boolean) {
        // Only an explicit true selects the fees-only label, so null and false both show the
        // commission-and-fees label.
        m_commissionLabel.text = L.getString(if (zeroCommission == true) R.string.FEES_ESTIMATED else R.string.COMMISSION_AND_FEES_ESTIMATED)
        // JSON order data gets a list view, otherwise the amount/commission/total fields are used
        val orderData = response?.jsonOrderData()
        // The two panels are toggled as a pair, so exactly one of them is visible after each call.
        if (null != orderData) {
            m_traditionalPreviewPanel.visibility = View.GONE
            m_jsonPreviewPanel.visibility = VISIBLE
            val context = m_jsonPreviewPanel.context
            m_jsonPreviewPanel.adapter = OrderPreviewWrapper.OrderDataAdapter(context, orderData, isSwap)
        } else {
            m_jsonPreviewPanel.visibility = View.GONE
            m_traditionalPreviewPanel.visibility = VISIBLE
            val amount = response?.amount()
            if (amount != null) {
                // The amount list must hold exactly three entries, in the order amount,
                // commission, total. Any other size leaves the three fields showing their earlier
                // text. A non-String entry makes the cast throw ClassCastException.
                if (amount.size == 3) {
                    val amountDisplay = amount[0] as String
                    val commissionDisplay = amount[1] as String
                    val totalDisplay = amount[2] as String
                    m_amountValue.text = amountDisplay
                    m_commissionValue.text = commissionDisplay
                    m_totalValue.text = totalDisplay
                }
            }
        }
    }

    fun displayOrderData(orderData: OrderDataParcelable?, orderRules: OrderRulesResponse?) {
        if (orderData != null) {
            // The account string is first looked up as an allocation id and then as an account
            // name. If neither lookup matches, the raw string is shown.
            var account = AllocationDataHolder.findAccountByAllocId(orderData.account)
            if (account == null) {
                account = AllocationDataHolder.findAccountByName(orderData.account)
            }
            m_accountValue.text = account?.name ?: orderData.account

            val orderTypeToken = OrderTypeToken.getByKey(orderData.orderType)
            m_orderTypeValue.text = orderTypeToken.displayName()

            displayLimitPrice(orderData, orderTypeToken)
            displayStopPrice(orderData, orderTypeToken)
            displayTimeInForce(orderData)
        } else {
            // For null order data, dashes are shown, but the limit and stop price rows keep their
            // earlier text and visibility.
            m_accountValue.text = "-"
            m_orderTypeValue.text = "-"
            m_tifValue.text = "-"
        }
    }

    fun displayTimeInForce(orderData: OrderDataParcelable) {
        var tifText = TimeInForceToken.getByKey(orderData.tif, false).displayName()
        // For example, outsideRTH "true" produces the time-in-force display name, a comma, and the
        // extended-hours string. Any other non-null value produces the display name alone, and a
        // null value throws.
        if (orderData.outsideRTH!!.toBoolean()) {
            tifText += ", " + L.getString(R.string.IMPACT_EXTENDED_HOURS)
        }
        m_tifValue.text = tifText
    }

    fun displayLimitPrice(orderData: OrderDataParcelable, orderTypeToken: OrderTypeToken) {
        val price = orderData.lmtPrice
        val visible = (orderTypeToken.supportsLimitPrice() &&
                BaseUtils.isNotNull(price) &&
                !S.isNull(price!!.toDoubleOrNull()))
        // The text is cleared when the row is hidden, so a price from an earlier order is not left
        // in a gone view.
        m_limitPriceValue.text = if (visible) price else ""
        BaseUIUtil.visibleOrGone(visible, m_limitPriceValue, m_limitPriceLabel)
    }

    fun displayStopPrice(orderData: OrderDataParcelable, orderTypeToken: OrderTypeToken) {
        val price = orderData.stopPrice
        // Follows the same visibility rule as displayLimitPrice, applied to the stop price and
        // supportsStopPrice.
        val visible  = (orderTypeToken.supportsStopPrice() &&
                BaseUtils.isNotNull(price) &&
                !S.isNull(price!!.toDoubleOrNull()))
        m_stopPriceValue.text = if (visible) price else ""
        BaseUIUtil.visibleOrGone(visible, m_stopPriceValue, m_stopPriceLabel)
    }
}
