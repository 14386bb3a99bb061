/*
 * A recycler adapter for the trade launchpad's recent items. It reuses the base adapter and adds a
 * view holder that shows an underlying symbol, an optional exchange, a market-data indicator and a
 * company logo. onCreateViewHolder inflates the item layout and hands this adapter to each holder.
 * updateFromRecord lets the base fill the row first, then overwrites the symbol text and sets the
 * logo.
 */
package com.lannelor.impact.dialogs.tradelaunchpad

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.lannelor.activity.portfolio.BaseRecentAdapter
import com.lannelor.activity.portfolio.BaseTradeLaunchpadFragment
import com.lannelor.activity.portfolio.BaseTradeLaunchpadSubscription
import com.lannelor.handydsa.R
import com.lannelor.shared.logos.CompanyLogoLoader
import com.lannelor.shared.util.AccessibilityUtils
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ImpactUtils
import com.connection.util.BaseUtils

import control.Record

import utils.inflate

class ImpactRecentAdapter(sub: BaseTradeLaunchpadSubscription, context: Context) : BaseRecentAdapter(sub, context) {

    class ImpactRecentViewHolder(itemView: View, adapter: ImpactRecentAdapter) : BaseRecentAdapter.BaseViewHolder(itemView, adapter) {
        @JvmField val m_companyLogo = itemView.findViewById<ImageView>(R.id.company_logo)
        @JvmField val m_mktDataIndicator = itemView.findViewById<ImageView>(R.id.mkt_data_indicator)

        init {
            // Each row is announced to accessibility services as a button.
            AccessibilityUtils.setButtonRole(itemView)
        }

        override fun applyMarketDataIndicator(record: Record) {
            // The flag is fixed to false and passed to both the show-mode lookup and its
            // description, so the icon and its spoken text agree.
            val isNotIb = false
            val showMode = BaseUIUtil.getMktDataShowMode(record, record.exchangeOrListingExchange, isNotIb)
            val drawableResId = BaseUIUtil.getMktDataIndicator(showMode)
            // A zero resource id means no indicator for this show mode, so the view is removed
            // from layout instead of showing an empty image.
            if (drawableResId == 0) {
                m_mktDataIndicator.visibility = View.GONE
            } else {
                m_mktDataIndicator.visibility = View.VISIBLE
                m_mktDataIndicator.setImageResource(drawableResId)
                m_mktDataIndicator.contentDescription = BaseUIUtil.getMktDataShowModeDescription(drawableResId, isNotIb)
            }
        }

        override fun updateFromRecord(record: Record) {
            // The base update runs first; anything it writes to m_symbol is overwritten below.
            super.updateFromRecord(record)
            // When the record has no contract details or no underlying, the symbol falls back to
            // an empty string instead of null.
            var undSym: String =  record.contractDetails()?.underlying() ?: ""
            if (ImpactUtils.showExchange(record)) {
                val exchange = BaseUIUtil.getExchangeForDisplay(m_symbol.context, record)
                m_symbol.text = ImpactUtils.symbolExchangeSpannableForImpact(m_symbol.context, undSym, exchange)
            } else {
                m_symbol.text = undSym
            }
            setCompanyLogo(record)
        }

        private fun setCompanyLogo(r: Record) {
            if (BaseUtils.isNotNull(r.underlying())) {
                // The logo is requested from the loader's cache with the recent-logo type and the
                // image view's hash code. The callback sets the bitmap, or the empty-company
                // placeholder when no bitmap comes back.
                CompanyLogoLoader.instance().getCachedLogo(
                    r,
                    BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE,
                    m_companyLogo.hashCode()
                ) { bitmap ->
                    if (bitmap != null) {
                        m_companyLogo.setImageBitmap(bitmap)
                    } else {
                        m_companyLogo.setImageResource(R.drawable.logo_empty_company)
                    }
                }
            } else {
                // A record without an underlying gets the placeholder directly with no loader
                // request, replacing any logo the recycled row showed before.
                m_companyLogo.setImageResource(R.drawable.logo_empty_company)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImpactRecentViewHolder {
        return ImpactRecentViewHolder(parent.inflate(R.layout.impact_trade_launchpad_recent_item), this)
    }

}
