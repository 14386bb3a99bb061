/*
 * A LinearLayout widget that shows one leg of a swap trade: the position being sold or the
 * contract being bought, chosen by the swap_order XML attribute. It inflates its layout once in
 * the constructor. Callers then move it between select, loading, error and contract-display
 * states, and each state method sets the visibility of the same child sections. The two display
 * methods fill the title and subtitle, then hand off to displayContractData. That method writes
 * the symbol, company name, logo, price line and snapshot icon, and finally reveals the contract
 * and price sections.
 */
package com.lannelor.shared.orders.swap

import account.Account
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lannelor.shared.R
import com.lannelor.shared.activity.contractdetails.SnapshotDialog
import com.lannelor.shared.activity.orders.FractionalSizeUtils
import com.lannelor.shared.i18n.L
import com.lannelor.shared.logos.CompanyLogoLoader
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ImpactUtils
import com.connection.util.BaseUtils
import contract.SecType
import control.MktDataAvailability
import orders.OrderRulesResponse
import utils.inflate

/**
 * Built only through the XML-inflation constructor, so the swap_order attribute comes from the
 * layout that declares this view.
 */
class SwapOrderView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private lateinit var m_selectContract: View
    private lateinit var m_selectContractLabel: View
    private lateinit var m_loadingContract: View
    private lateinit var m_contract: View
    private lateinit var m_errorState: View
    private lateinit var m_companyLogo: ImageView
    private lateinit var m_symbol: TextView
    private lateinit var m_companyName: TextView
    private lateinit var m_title: TextView
    private lateinit var m_subTitle: TextView
    private lateinit var m_vdrSection: View
    private lateinit var m_priceLabel: TextView
    private lateinit var m_snapshotIcon: ImageView
    /**
     * Read once in initialize. Values other than 0 or 1 match no branch in the reset methods, so
     * the title and subtitle text would then stay as the layout set them.
     */
    private var m_swapOrderType = 0
    private lateinit var m_nonTaxableContainer: View

    init {
        initialize(context, attrs)
    }

    private fun initialize(context: Context, attrs: AttributeSet?) {
        val styledAttrs = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.SwapOrderView,
                0, 0)
        // Defaults to 0 when the attribute is absent, so an unconfigured view behaves as the sell
        // side.
        m_swapOrderType = styledAttrs.getInt(R.styleable.SwapOrderView_swap_order, 0)
        // The typed array is recycled only after the one value is read; reading from it after
        // recycle would not be valid.
        styledAttrs.recycle()

        // All child lookups below depend on this inflation having already run.
        inflate(R.layout.swap_trade_view, true)

        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL

        m_selectContract = findViewById(R.id.select_contract)
        m_selectContractLabel = findViewById(R.id.select_contract_label)
        m_loadingContract = findViewById(R.id.loading_contract)
        m_errorState = findViewById(R.id.error_state)
        m_contract = findViewById(R.id.contract_container)
        m_companyLogo = findViewById(R.id.company_logo)
        m_symbol = findViewById(R.id.symbol)
        m_companyName = findViewById(R.id.company_name)
        m_title = findViewById(R.id.title)
        m_subTitle = findViewById(R.id.subtitle)
        m_vdrSection = findViewById(R.id.vdr_section)
        // The price label and snapshot icon are looked up inside the price section, so their ids
        // only need to be unique within that section.
        m_priceLabel = m_vdrSection.findViewById<TextView>(R.id.price_label)
        m_snapshotIcon = m_vdrSection.findViewById(R.id.swap_snapshot_icon)
        m_nonTaxableContainer = findViewById(R.id.non_taxable_container)
        // Called last because it needs m_title, which is assigned just above.
        resetTitleText()
    }

    // swap order type: 0 = sell side, 1 = buy side
    private fun resetTitleText() {
        when (m_swapOrderType) {
            0 -> m_title.setText(R.string.SELL_ORDER_SHORT)
            1 -> m_title.setText(R.string.BUY)
        }
    }

    /**
     * A null type is treated as a non-fund. The colour reset at the end undoes the red that
     * setErrorState applies.
     */
    private fun resetSubtitleText(type: SecType?) {
        when (m_swapOrderType) {
            // For funds the subtitle is hidden; for other types it is made visible again.
            0 -> if (type == SecType.FUND) {
                m_subTitle.visibility = View.GONE
            } else {
                m_subTitle.setText(R.string.IMPACT_SELECT_POSITION)
                m_subTitle.visibility = View.VISIBLE
            }
            1 -> if (type == SecType.FUND) {
                m_subTitle.visibility = View.GONE
            } else {
                m_subTitle.setText(R.string.IMPACT_SELECT_STOCK)
                m_subTitle.visibility = View.VISIBLE
            }
        }
        m_subTitle.setTextColor(BaseUIUtil.getColorFromTheme(m_subTitle, R.attr.primary_text))
    }

    /**
     * The listener is not set on the root. It goes to the select, contract and error sections, so
     * a tap on the title or subtitle does nothing. The non-taxable container gets its own listener
     * elsewhere.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        m_selectContract.setOnClickListener(l)
        m_contract.setOnClickListener(l)
        m_errorState.setOnClickListener(l)
    }

    /**
     * Only these seven children follow the enabled flag. The logo, error section and price section
     * keep their own state.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        m_title.isEnabled = enabled
        m_subTitle.isEnabled = enabled
        m_symbol.isEnabled = enabled
        m_companyName.isEnabled = enabled
        m_selectContract.isEnabled = enabled
        m_contract.isEnabled = enabled
        m_selectContractLabel.isEnabled = enabled
    }

    fun setLoadingState(secType: SecType) {
        m_selectContract.visibility = View.GONE
        m_loadingContract.visibility = View.VISIBLE
        m_errorState.visibility = View.GONE
        m_contract.visibility = View.GONE
        m_vdrSection.visibility = View.GONE
        m_nonTaxableContainer.visibility = View.GONE
        resetSubtitleText(secType)
    }

    /**
     * The error text replaces the subtitle and is shown in red even if the type would hide it. A
     * null error leaves the subtitle empty. The title is left as it was.
     */
    fun setErrorState(error: String?) {
        m_selectContract.visibility = View.GONE
        m_loadingContract.visibility = View.GONE
        m_errorState.visibility = View.VISIBLE
        m_contract.visibility = View.GONE
        m_vdrSection.visibility = View.GONE
        m_nonTaxableContainer.visibility = View.GONE
        m_subTitle.text = error
        m_subTitle.setTextColor(BaseUIUtil.getColorFromTheme(m_subTitle, R.attr.fg_red_100))
        m_subTitle.visibility = View.VISIBLE
    }

    fun setSelectState(secType: SecType) {
        m_selectContract.visibility = View.VISIBLE
        m_loadingContract.visibility = View.GONE
        m_errorState.visibility = View.GONE
        m_contract.visibility = View.GONE
        m_vdrSection.visibility = View.GONE
        m_nonTaxableContainer.visibility = View.GONE
        resetSubtitleText(secType)
        // Restores the side's default title, which the display methods replace with a sell-all or
        // buy-amount title.
        resetTitleText()
    }

    /**
     * For a fund the title is left unchanged and the subtitle is hidden, although its text is
     * still set below.
     */
    fun displaySoldContractFromRecord(activity: Activity, recordData: SwapRecordData, orderRules: OrderRulesResponse) {
        val fund = isFund(recordData)
        if (!fund) {
            m_title.setText(R.string.IMPACT_SELL_ALL)
        } else {
            m_subTitle.visibility = View.GONE
        }
        val formattedPosition = recordData.formattedIndependentPosition
        // Shows the share count only when the formatted position is present; otherwise the
        // subtitle is cleared.
        m_subTitle.text = if (BaseUtils.isNotNull(formattedPosition)) L.getString(R.string.IMPACT_SWAP_SHARES, formattedPosition) else ""

        displayContractData(activity, recordData, orderRules)
    }

    /**
     * Changes only the title. The cash figure comes from the sold record's whole position, and
     * funds get the plain buy title instead.
     */
    fun displayCashEstimationInHeader(soldRecord: SwapRecordData, soldOrderRules: OrderRulesResponse, account: Account?) {
        val isFund = isFund(soldRecord)
        m_title.text = if (isFund) L.getString(R.string.BUY) else
            L.getString(R.string.IMPACT_BUY_AMOUNT,
                    FractionalSizeUtils.getIndependentPositionCashEstimate(soldRecord, soldRecord.independentPosition, soldOrderRules, account, false))
    }

    fun displayBoughtContractFromRecord(activity: Activity, account: Account?, targetRecord: SwapRecordData,
                                        targetOrderRules: OrderRulesResponse, soldRecord: SwapRecordData?,
                                        soldOrderRules: OrderRulesResponse?, isSell: Boolean) {
        var isNonTaxableOrder = false
        // The cash and share estimates need the sold record, its rules and isSell. If any is
        // missing, the title carries an empty amount and the subtitle is blank.
        if (soldRecord != null && soldOrderRules != null && isSell) {
            val isFund = isFund(soldRecord)
            m_title.text = if (isFund) L.getString(R.string.BUY) else
                L.getString(R.string.IMPACT_BUY_AMOUNT,
                        FractionalSizeUtils.getIndependentPositionCashEstimate(soldRecord, soldRecord.independentPosition, soldOrderRules, account, false))

            if (isFund) {
                m_subTitle.visibility = View.GONE
            }
            val position = soldRecord.independentPosition
            val size: Double
            if (BaseUtils.isNotNull(position) && !isFund) {
                // The sold position string is parsed to a number and turned into a size estimate
                // under the sold contract's rules. That size is then converted into a share
                // estimate for the target contract, so the subtitle predicts how many target
                // shares the sale buys.
                size = FractionalSizeUtils.calculateSizeEstimate(soldRecord, soldOrderRules, account, BaseUIUtil.parsePosition(position).toDouble(), false)
                val estimateFromCash = FractionalSizeUtils.getSharesEstimateFromCash(targetRecord, targetOrderRules, account, size, false)
                m_subTitle.text = L.getString(R.string.IMPACT_SWAP_SHARES, estimateFromCash)
            } else {
                m_subTitle.text = ""
            }

            // This is the only place the flag can become true, so a true value implies that
            // soldRecord was non-null.
            isNonTaxableOrder = SwapContractController.isNonTaxableOrder(soldRecord, targetRecord);
        } else {
            m_title.text = L.getString(R.string.IMPACT_BUY_AMOUNT, "")
            m_subTitle.text = ""
        }

        BaseUIUtil.visibleOrGone(m_nonTaxableContainer, isNonTaxableOrder)

        // The tooltip listener is attached only when the container is shown. A listener from an
        // earlier call stays on the hidden container.
        if (isNonTaxableOrder) {
            m_nonTaxableContainer.setOnClickListener {
                // The sold record's underlying names the position in the tooltip. If it is null,
                // the tap shows nothing.
                soldRecord?.let {
                    val symbol = it.underlying
                    if (symbol != null) {
                        showNonTaxableTooltip(symbol)
                    }
                }
            }
        }

        displayContractData(activity, targetRecord, targetOrderRules)
    }

    private fun displayContractData(activity: Activity, recordData: SwapRecordData, orderRules: OrderRulesResponse) {
        // Funds show the bare underlying. Other types get the display exchange appended only when
        // ImpactUtils decides the exchange should be shown.
        val symbol = if (isFund(recordData)) recordData.underlying else {
            val showExchange = ImpactUtils.showExchange(true, recordData.exchangeOrListingExchange, recordData.secType?.key(), orderRules.tradingCurrency(), null, recordData.directedExchange, recordData.conidExchObj?.isCombo ?: false)
            if (showExchange) {
                val exchange = BaseUIUtil.getExchangeForDisplay(activity, recordData.secType, recordData.conidExchObj, recordData.exchangeOrListingExchange, recordData.directedExchange)
                ImpactUtils.symbolExchangeSpannableForImpact(m_symbol.context, recordData.underlying, exchange)
            } else {
                recordData.underlying
            }
        }
        m_symbol.text = symbol
        m_companyName.text = recordData.companyName

        if (SecType.isStock(recordData.secType)) {
            m_companyLogo.visibility = View.VISIBLE
            // The logo is requested under this ImageView's hash code. post queues the result onto
            // the view's message queue, so the ImageView is updated on the UI thread whichever
            // thread runs the callback. A null bitmap falls back to the empty-company placeholder.
            CompanyLogoLoader.instance().getCachedLogo(recordData, SwapContractController.SWAP_COMPANY_LOGO_TYPE, m_companyLogo.hashCode()) { bm: Bitmap? ->
                post {
                    if (bm != null) {
                        m_companyLogo.setImageBitmap(BaseUIUtil.companyLogoSizer(bm, m_companyLogo))
                    } else {
                        m_companyLogo.setImageResource(R.drawable.logo_empty_company)
                    }
                }
            }
        } else {
            m_companyLogo.visibility = View.GONE
        }

        //display price data
        val mktDataShowMode = BaseUIUtil.getMktDataShowMode(
                recordData.mktDataAvailability, recordData.secType?.key(), recordData.exchangeOrListingExchange, recordData.halted, false
        )
        val currency = orderRules.tradingCurrency()
        // The last price is preferred and the mark price is the fallback. For example, with no
        // last price, a mark of 12.50 and currency USD, the result is "$12.50"; with EUR it is
        // "12.50 EUR"; with no currency it is "12.50".
        var price = if (BaseUtils.isNull(recordData.lastPrice)) BaseUtils.notNull(recordData.markPrice) else recordData.lastPrice

        if (BaseUtils.isNull(price)) {
            price = L.getString(R.string.N_A)
        } else {
            if (BaseUtils.equals("USD", currency)) {
                price = "$" + price
            } else if (BaseUtils.isNotNull(currency)) {
                price = "$price $currency"
            }
        }

        // The price part is forced left-to-right so the number and its currency sign or code keep
        // their order in right-to-left locales.
        m_priceLabel.text = TextUtils.concat(L.getString(R.string.IMPACT_PRICE_X), " ", BaseUIUtil.forceLTRTextDirection(
                BaseUIUtil.formatLastPriceIfNeeded(mktDataShowMode, price)
        ))

        val isIncompleteWithVdr = MktDataAvailability.isIncompleteWithVdr(recordData.mktDataAvailability)
        // The snapshot icon appears only when market data is incomplete with the price section or
        // available as snapshot or details. Tapping it opens a snapshot dialog for this contract
        // in the trading currency.
        if (isIncompleteWithVdr || MktDataAvailability.isSnapshotOrDetails(recordData.mktDataAvailability)) {
            m_snapshotIcon.setOnClickListener {
                SnapshotDialog.showDialog(
                        activity,
                        recordData.conidExch,
                        recordData.bboExchangeKeys, null, orderRules.tradingCurrency()
                )
            }
            m_snapshotIcon.visibility = View.VISIBLE
            m_snapshotIcon.contentDescription = L.getString(R.string.IMPACT_SNAPSHOT_DIALOG_TITLE, recordData.underlying)
        } else {
            m_snapshotIcon.visibility = View.GONE
        }

        // The sections are switched only after all content is written. The non-taxable container
        // is not touched here, so it keeps whatever the caller set.
        m_selectContract.visibility = View.GONE
        m_loadingContract.visibility = View.GONE
        m_errorState.visibility = View.GONE
        m_contract.visibility = View.VISIBLE
        m_vdrSection.visibility = View.VISIBLE
    }

    private fun showNonTaxableTooltip(symbol: String) {
        BaseUIUtil.showTextInPopup(m_nonTaxableContainer, L.getString(R.string.NON_TAXABLE_TOOLTIP_TEXT, symbol))
    }

    /**
     * Fund detection drives the hidden subtitles, the plain titles and the exchange-free symbol
     * used throughout this view.
     */
    private fun isFund(recordData: SwapRecordData) = recordData.secType == SecType.FUND

    companion object
}
