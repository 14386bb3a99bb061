/*
 * Drives a card showing one selected quote: symbol with exchange, external position holder,
 * company name and logo. It stays hidden until update fills it from a Record and wires a click to
 * the listener. Logos are read from CompanyLogoLoader's cache and downloaded at most once per
 * contract key. The download callback, registered between onResume and onPause, redraws the
 * current record's logo.
 */
package com.lannelor.activity.selectcontract

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lannelor.activity.portfolio.BaseTradeLaunchpadFragment
import com.lannelor.handydsa.R
import com.lannelor.impact.quotes.ImpactQuotesPredefinedFragment
import com.lannelor.shared.logos.CompanyLogoLoader
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ImpactUtils
import com.connection.util.BaseUtils
import contract.ConidEx
import control.Record
import ixrivik.BaseRemoteFileDownloader
import utils.S
import utils.SharedUtils

class ActiveQuoteWrapper(private val view: View) {
    private val activeQuote: View
    private val icon: ImageView
    private val symbol: TextView
    private val extPositionHolder: TextView
    private val description: TextView

    /**
     * Contract keys (conidExch) whose logo download was already requested. Entries are only added,
     * so a key is requested once for the wrapper's lifetime.
     */
    private val logoRequested: MutableMap<String, Boolean>
    private var record: Record? = null; private set

    private val companyLogoCallback: BaseRemoteFileDownloader.IRemoteFileDownloadCallback
    init {
        activeQuote = view.findViewById(R.id.active_quote)
        icon = view.findViewById(R.id.icon)
        symbol = view.findViewById(R.id.SYMBOL)
        extPositionHolder = view.findViewById(R.id.ext_pos_holder)
        description = view.findViewById(R.id.DESCRIPTION)
        logoRequested = HashMap()
        // Ignores the download result and rereads the cache for the record shown now, on the UI
        // thread, so a finished download for any contract refreshes the card. Nothing happens
        // before the first update.
        companyLogoCallback = BaseRemoteFileDownloader.IRemoteFileDownloadCallback { result, error -> record?.let { record -> BaseUIUtil.invokeInUiThreadIfNeeded {
            updateCompanyLogo(record.conidExchObj())
        } } }
        view.visibility = View.GONE
    }
    fun onResume() { CompanyLogoLoader.instance().registerCallback(companyLogoCallback)}
    fun onPause() { CompanyLogoLoader.instance().unregisterCallback(companyLogoCallback)}

    fun update(record: Record, listener: ImpactQuotesPredefinedFragment.IOnQuoteSelectedListener) {
        this.record = record
        view.visibility = View.VISIBLE
        val shortSymbol = SharedUtils.getShortSymbol(record)
        val exchange: CharSequence = BaseUIUtil.getExchangeForDisplay(view.context, record.secTypeObj(), record.conidExchObj().exchange(), record.listingExch(), record.directedExchange())
        symbol.text = ImpactUtils.symbolExchangeSpannableForImpact(view.context, shortSymbol, exchange)
        BaseUIUtil.updateExtPosHolder(extPositionHolder, record.extPosHolder())
        description.text = record.companyName()
        // Replaced on each update, and the lambda captures this call's record.
        activeQuote.setOnClickListener {
            listener.onQuoteSelected(record)
        }
        val ce = record.conidExchObj()
        updateCompanyLogo(ce)
        // Request the logo download only once per contract
        if (BaseUtils.isNotNull(record.underlying())) {
            // A key not yet in the map yields null, which is unboxed with the default false, so
            // the first time a contract appears it triggers the request.
            if (!S.safeUnbox(logoRequested[record.conidExch()], false)) {
                CompanyLogoLoader.instance().downloadLogo(record, BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE)
                logoRequested[record.conidExch()] = true
            }
        }
    }

    val isVisible: Boolean
        get() {
            return view.visibility == View.VISIBLE
        }

    private fun updateCompanyLogo(ce: ConidEx) {
        // A null conid shows the empty-company placeholder. Otherwise the card shows the cached
        // logo, or the placeholder when the cache yields no bitmap.
        if (!BaseUtils.isNull(ce.conid())) {
            CompanyLogoLoader.instance().getCachedLogoByConid(
                ce.conid(), CompanyLogoLoader.CompanyLogoType.WHITE, icon.hashCode()) { bitmap ->
                if (bitmap != null ) icon.setImageBitmap(bitmap)
                else icon.setImageResource(R.drawable.logo_empty_company)
            }
        } else {
            icon.setImageResource(R.drawable.logo_empty_company)
        }
    }

}
