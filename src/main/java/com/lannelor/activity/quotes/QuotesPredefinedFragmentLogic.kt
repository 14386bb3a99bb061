/*
 * Holds the behaviour of `QuotesPredefinedFragment` that depends only on its arguments and
 * adapter. It decides whether to finish the activity after details open, and it subscribes to
 * company-logo downloads when logos are shown. It reuses or creates the quotes subscription. It
 * also filters row clicks before passing them to a callback.
 */
package com.lannelor.activity.quotes

import androidx.recyclerview.widget.RecyclerView
import com.lannelor.shared.activity.quotes.QuotesTableRow
import com.lannelor.shared.logos.CompanyLogoLoader
import control.Control
import ixrivik.BaseRemoteFileDownloader

class QuotesPredefinedFragmentLogic(val m_fragment: BaseQuotesFragment<*>) {
    /**
     * Any logo download, whatever its result, triggers a full redraw of the fragment's current
     * adapter, if one exists.
     */
    val m_companyLogoCallback = BaseRemoteFileDownloader.IRemoteFileDownloadCallback { _, _ ->
        m_fragment.currentAdapter?.notifyDataSetChanged()
    }
    var m_downloadLogos: Boolean = false

    fun finishActivityIfNeeded() {
        // Finishing is the default; only an explicit true for KEEP_ACTIVITY keeps the activity
        // open.
        if (!m_fragment.requireArguments().getBoolean("com.lannelor.quotes.KEEP_ACTIVITY", false)) {
            m_fragment.activity?.finish()
        }

    }

    fun registerLogoDownloadCallback() {
        // A missing "show_logos" argument reads as false, so the logo callback is not registered.
        m_downloadLogos = m_fragment.requireArguments().getBoolean("com.lannelor.show_logos")
        if (downloadLogos()) {
            CompanyLogoLoader.instance().registerCallback(m_companyLogoCallback)
        }

    }

    fun unregisterLogoDownloadCallback() {
        CompanyLogoLoader.instance().unregisterCallback(m_companyLogoCallback)
    }

    fun createSubscription(): QuotesSearchSubscription {
        // An existing subscription found by the fragment is reused; only when none is found is a
        // new one made with the fragment's key and layout id. Either way it is then initialised
        // with the current arguments.
        val result = m_fragment.locateSubscription() as QuotesSearchSubscription? ?: QuotesSearchSubscription(m_fragment.createSubscriptionKey(), m_fragment.arguments?.getString("com.lannelor.layout_id"))
        result.init(m_fragment.arguments)
        return result
    }

    fun onListItemClick(position: Int, adapter: RecyclerView.Adapter<*>, callback: (Int, RecyclerView.Adapter<*>)->Unit) {
        // The adapter must be a `QuotesAdapter`, or the cast throws.
        val item = (adapter as QuotesAdapter).getSortedRowItem(position) as QuotesTableRow?
        if (item == null) {
            return
        }
        // For example, when attribution is shown, a click on an auxiliary row is ignored; with
        // attribution off, every non-null row is forwarded.
        if (!Control.instance().allowedFeatures().showGfisAttribution() || !item.auxiliary()) {
            callback(position, adapter)
        }

    }

    fun downloadLogos(): Boolean {
        return m_downloadLogos
    }

    companion object
}
