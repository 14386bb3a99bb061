/*
 * Extends BaseRecentAdapter to optionally cap the number of visible rows and to bind each Record
 * into a row. A row shows the symbol, exchange, last price, a tinted change badge, a market data
 * indicator and a company logo. Each TwsRecentViewHolder looks up its theme tints and child views
 * once, when it is constructed. updateFromRecord then runs the base binding before filling the
 * extra fields and calling setChangeAppearance and setCompanyLogo. Logo bitmaps are kept in the
 * adapter-level logos map, keyed by underlying, so a rebound row can reuse one without asking
 * CompanyLogoLoader again.
 */
package com.lannelor.activity.tradelaunchpad

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lannelor.activity.portfolio.BaseRecentAdapter
import com.lannelor.activity.portfolio.BaseTradeLaunchpadFragment
import com.lannelor.activity.portfolio.BaseTradeLaunchpadSubscription
import com.lannelor.handydsa.R
import com.lannelor.shared.logos.CompanyLogoLoader
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils
import control.MktDataAvailability
import control.Record
import utils.inflate

class TwsRecentAdapter(
    sub: BaseTradeLaunchpadSubscription,
    context: Context,
) : BaseRecentAdapter(
        sub,
        context,
    ) {
    /**
     * Optional upper bound on visible rows; null means no cap.
     */
    var maxItemsCount: Int? = null

    /**
     * Bitmap cache shared by all view holders through the outer adapter, keyed by underlying; this
     * class only adds entries.
     */
    val logos = mutableMapOf<String, Bitmap>()

    /**
     * Shows the smaller of the cap and the base count. For example, a cap of 5 with 12 base items
     * shows 5, and with 3 base items shows 3.
     */
    override fun getItemCount(): Int = maxItemsCount?.let { minOf(it, super.getItemCount()) } ?: super.getItemCount()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): TwsRecentAdapter.TwsRecentViewHolder =
        TwsRecentViewHolder(
            parent.inflate(R.layout.tws_trade_launchpad_recent_item),
            this,
        )

    inner class TwsRecentViewHolder(
        contentView: View,
        adapter: TwsRecentAdapter,
    ) : BaseViewHolder(
            contentView,
            adapter,
        ) {
        // Tint lists are resolved from the theme once per holder, so each bind only assigns them.
        private val m_positive10: ColorStateList = BaseUIUtil.getColorStateListFromTheme(contentView.context, R.attr.positive_10)
        private val m_negative10: ColorStateList = BaseUIUtil.getColorStateListFromTheme(contentView.context, R.attr.negative_10)

        private val m_frozenUp10: ColorStateList = BaseUIUtil.getColorStateListFromTheme(contentView.context, R.attr.frozen_up_10)
        private val m_frozenDown10: ColorStateList = BaseUIUtil.getColorStateListFromTheme(contentView.context, R.attr.frozen_down_10)

        private val m_exchange: TextView = contentView.findViewById(R.id.exchange)

        private val m_lastPrice: TextView = contentView.findViewById(R.id.last_price)
        private val m_companyLogo: ImageView = contentView.findViewById(R.id.company_logo)
        private val m_mktDataIndicator: ImageView = contentView.findViewById(R.id.mkt_data_indicator)

        override fun applyMarketDataIndicator(record: Record) {
            val mktDataIndicator =
                BaseUIUtil.getMktDataIndicator(
                    BaseUIUtil.getMktDataShowMode(record, record.exchangeOrListingExchange, false)
                )
            // A zero resource id means there is no indicator, so the icon is hidden instead of
            // being set.
            if (mktDataIndicator == 0) {
                m_mktDataIndicator.visibility = View.GONE
            } else {
                m_mktDataIndicator.visibility = View.VISIBLE
                m_mktDataIndicator.setImageResource(mktDataIndicator)
            }
        }

        override fun updateFromRecord(record: Record) {
            // The base binding runs first, so the symbol text set below takes precedence over
            // anything the base wrote.
            super.updateFromRecord(record)

            // Falls back to an empty string when the contract details or their underlying are
            // null.
            m_symbol.text = record.contractDetails()?.underlying() ?: ""
            val exchangeOrListingExchange = record.exchangeOrListingExchange
            m_exchange.text = exchangeOrListingExchange
            // The exchange label collapses when the value fails BaseUtils.isNotNull, freeing its
            // space in the row.
            m_exchange.visibility = if (BaseUtils.isNotNull(exchangeOrListingExchange)) View.VISIBLE else View.GONE

            m_lastPrice.text = TradeLaunchpadUtils.lastPrice(record)

            setChangeAppearance(record)

            setCompanyLogo(record)
        }

        override fun changeText(record: Record): String? = TradeLaunchpadUtils.changeTextWithHalted(record)

        private fun setChangeAppearance(record: Record) {
            // Show mode 5 takes precedence over the change value. The badge is forced visible with
            // the negative tint and text colour, whatever changePercent holds.
            if (BaseUIUtil.getMktDataShowMode(record, record.exchangeOrListingExchange, false) == 5) {
                m_change.visibility = View.VISIBLE
                m_change.backgroundTintList = m_negative10
                m_change.setTextColor(BaseUIUtil.getColorFromTheme(m_change.context, R.attr.negative))
            } else {
                val marketValue = record.changePercent()
                if (BaseUIUtil.isNotNumeric(marketValue)) {
                    // INVISIBLE rather than GONE keeps the badge's space, so the row layout does
                    // not shift when a numeric value arrives.
                    m_change.visibility = View.INVISIBLE
                } else {
                    m_change.visibility = View.VISIBLE
                    m_change.backgroundTintList =
                        when {
                            // Frozen availability selects the frozen tints. In both branches a
                            // down value gets the down tint and any other value gets the up tint.
                            MktDataAvailability.isFrozen(record.mktDataAvailability()) -> {
                                when {
                                    BaseUIUtil.isMarketValueDown(marketValue) -> m_frozenDown10
                                    else -> m_frozenUp10
                                }
                            }

                            else -> {
                                when {
                                    BaseUIUtil.isMarketValueDown(marketValue) -> m_negative10
                                    else -> m_positive10
                                }
                            }
                        }
                }
            }
        }

        private fun setCompanyLogo(record: Record) {
            val underlying = record.underlying()
            if (BaseUtils.isNotNull(underlying)) {
                // A bitmap already cached for this underlying is shown, and the early return skips
                // the loader.
                this@TwsRecentAdapter.logos[underlying]?.let {
                    m_companyLogo.setImageBitmap(it)
                    return
                }

                // Otherwise the loader is asked for a cached logo, tagged with the image view's
                // hashCode. The callback stores a non-null result in the shared map and shows it,
                // or falls back to the empty-company drawable.
                CompanyLogoLoader
                    .instance()
                    .getCachedLogo(
                        record,
                        BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE,
                        m_companyLogo.hashCode(),
                    ) { logo ->
                        if (logo != null) {
                            // The !! is required because the isNotNull check does not smart-cast
                            // underlying for the compiler.
                            this@TwsRecentAdapter.logos[underlying!!] = logo
                            m_companyLogo.setImageBitmap(logo)
                        } else {
                            m_companyLogo.setImageResource(R.drawable.logo_empty_company)
                        }
                    }
            } else {
                // Records without an underlying get the placeholder, so a recycled row does not
                // keep a previous record's logo.
                m_companyLogo.setImageResource(R.drawable.logo_empty_company)
            }
        }
    }
}
