/*
 * Specializes the portfolio symbol column for cash rows, showing a currency description and, when
 * showFlag is set, a currency flag image. For the total-value row, the description waits on an
 * asynchronous available-currencies request and then names the base currency; other rows use the
 * currency description directly. Flags come from FlagImageLoader: the holder remembers its symbol,
 * registers a download callback, requests the file and tries the cache. The callback is
 * unregistered once a cached bitmap is delivered.
 */
package com.lannelor.impact.portfolio

import android.view.View
import android.widget.TextView
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.beltevia.FlagImageLoader
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ContractDetailsUtils
import contract.Currency
import beltevia.AvailableCurrenciesDataManager
import portfolio.IPortfolioRow
import ixrivik.BaseRemoteFileDownloader

class ImpactPortfolioSymbolCashColumn(title:String, index:Int, val showFlag:Boolean): ImpactPortfolioSymbolColumn(title, index) {

    override fun createViewHolder(view: View): ViewHolder {
        return PortfolioCashContractDetailsViewHolder(view)
    }

    inner class PortfolioCashContractDetailsViewHolder(view:View) : PortfolioContractDetailsViewHolder(view) {

        private var m_flagSymbol: String? = null

        /**
         * Fires when a flag download finishes and retries the cached lookup when the file is this
         * row's flag.
         */
        val m_imageDownloadCallback:BaseRemoteFileDownloader.IRemoteFileDownloadCallback =
            BaseRemoteFileDownloader.IRemoteFileDownloadCallback { _, fileName ->
                val symbol = m_flagSymbol
                // The file name check keeps a recycled holder from reacting to downloads for a
                // symbol it no longer shows.
                if (symbol != null && fileName == FlagImageLoader.fileName(symbol)) {
                    setFlag(symbol)
                }
            }

        override fun setDescription(pRow:IPortfolioRow, descriptionTf: TextView) {
            val symbolStr = pRow.getSymbolStr()
            if(Currency.isTotalValue(symbolStr)) {
                // setupDescription posts its work to the UI thread, so this callback may run on
                // any thread.
                AvailableCurrenciesDataManager.INSTANCE.getOrRequestAvailableCurrenciesForBaseCurrency(object : AvailableCurrenciesDataManager.AvailableCurrencyCallback() {
                    override fun done(list: Any?) {
                        setupDescription(L.getString(R.string.IMPACT_BASE_CURRENCY_PORTFOLIO, AvailableCurrenciesDataManager.INSTANCE.baseCurrency()), descriptionTf, true)
                    }

                    override fun fail(message: String?) {
                    }
                })
            } else {
                setupDescription(ContractDetailsUtils.getCurrencyDescription(symbolStr), descriptionTf, true)
            }
        }

        override fun setIcons(pRow: IPortfolioRow) {
            val symbolStr = pRow.getSymbolStr()
            m_icons?.let {
                BaseUIUtil.visibleOrGone(it, true)
            }
            BaseUIUtil.visibleOrGone(m_currencyFlag, false)

            val totalValue = Currency.isTotalValue(symbolStr)

            m_icons?.let {
                BaseUIUtil.visibleOrGone(it, false)
            }
            BaseUIUtil.visibleOrGone(m_currencyFlag, !totalValue && showFlag)

            // The flag symbol is stored before the callback is registered, so a download that
            // finishes in between is still matched.
            if(!totalValue && showFlag) {
                m_flagSymbol = symbolStr
                FlagImageLoader.instance().registerCallback(m_imageDownloadCallback)
                FlagImageLoader.instance().downloadImage(FlagImageLoader.fileName(symbolStr))
                setFlag(symbolStr)
            } else {
                // Clearing the image stops a recycled cell from keeping an earlier row's flag.
                m_currencyFlag?.setImageDrawable(null)
            }
        }

        override fun symbolString(pRow: IPortfolioRow):CharSequence {
            return BaseUIUtil.getSymbolStringForCashRow(super.symbolString(pRow).toString())
        }

        fun setFlag(s:String) {
            val fileName = FlagImageLoader.fileName(s)
            // The flag view's hash code keys the cached lookup, falling back to 0 when there is no
            // flag view. Reaching the bitmap lambda ends the wait for the download, which is why
            // the callback is removed there.
            FlagImageLoader.instance().getCachedImage(fileName, m_currencyFlag?.hashCode()?:0) {
                m_currencyFlag?.setImageBitmap(it)
                FlagImageLoader.instance().unregisterCallback(m_imageDownloadCallback)
            }
        }
    }
}
