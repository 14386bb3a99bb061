/*
 * Shows currency balances in one list, supported entries first and then unsupported ones, each
 * group sorted with CurrencyAdapter.CURRENCY_COMPARATOR. Loading data asks FlagImageLoader for the
 * flag of every currency. The adapter registers a callback that redraws the whole list on the main
 * thread each time a flag download finishes, so rows bound before their image existed get rebound.
 * onBindViewHolder turns a position into a balance and a supported flag and hands both to the
 * holder, which dims and disables unsupported rows and ignores their clicks. Subclasses are
 * expected to create the view holders.
 */
package com.lannelor.impact.converter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lannelor.activity.converter.CurrencyAdapter
import com.lannelor.handydsa.R
import com.lannelor.shared.beltevia.FlagImageLoader
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils

import beltevia.CurrencyBalance

import java.util.Collections

import ixrivik.BaseRemoteFileDownloader

abstract class ImpactConverterSelectorAdapter(
    context: Context?,
    supported: Collection<CurrencyBalance>, unsupported: Collection<CurrencyBalance>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Sorted copy of the supported balances; these fill positions 0 to size-1, and unsupported
     * entries follow them.
     */
    lateinit var m_itemListSupported: ArrayList<CurrencyBalance>
    lateinit var m_itemListUnsupported: ArrayList<CurrencyBalance>
    /**
     * Only read through clickListener(), which throws if this is still null, so setClickListener
     * must be called with a non-null listener first.
     */
    private var m_clickListener: ImpactConverterSelectorFragment.CurrencyClickListener? = null
    /**
     * Bound to the main looper so the download callback can post list refreshes from whatever
     * thread the downloader uses.
     */
    private val m_handler = Handler(Looper.getMainLooper())

    // Refreshes the list on the main thread once a flag image has been downloaded
    private val m_callback: BaseRemoteFileDownloader.IRemoteFileDownloadCallback =
        BaseRemoteFileDownloader.IRemoteFileDownloadCallback { _, _ ->
            m_handler.post {
                notifyDataSetChanged()
            }
        }

    fun clickListener(): ImpactConverterSelectorFragment.CurrencyClickListener {
        return m_clickListener!!
    }

    fun setClickListener(clickListener: ImpactConverterSelectorFragment.CurrencyClickListener?) {
        m_clickListener = clickListener
    }
    /**
     * Kotlin runs initializers in textual order, so this field and m_callback are set before the
     * init block below; moving init above them would register an uninitialised callback.
     */
    private val m_inflater: LayoutInflater = LayoutInflater.from(context)

    init {
        data(supported, unsupported)
        FlagImageLoader.instance().registerCallback(m_callback)
    }

    /**
     * Replaces both lists with sorted copies, so sorting never reorders the caller's collections,
     * and requests a flag for every balance on each call; it does not notify the adapter, so
     * callers other than the constructor must refresh the view themselves.
     */
    fun data(
        supported: Collection<CurrencyBalance>,
        unsupported: Collection<CurrencyBalance>
    ) {
        m_itemListSupported = ArrayList(supported)
        m_itemListUnsupported = ArrayList(unsupported)

        Collections.sort(m_itemListSupported, CurrencyAdapter.CURRENCY_COMPARATOR)
        Collections.sort(m_itemListUnsupported, CurrencyAdapter.CURRENCY_COMPARATOR)

        for (balance in m_itemListSupported) {
            val fileName = FlagImageLoader.fileName(balance.currencyName())
            FlagImageLoader.instance().downloadImage(fileName)
        }

        for (balance in m_itemListUnsupported) {
            val fileName = FlagImageLoader.fileName(balance.currencyName())
            FlagImageLoader.instance().downloadImage(fileName)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Throws ClassCastException if a subclass creates a holder that does not extend
        // BaseImpactConverterViewHolder.
        onBindViewHolder(holder as BaseImpactConverterViewHolder, position)
    }

    /**
     * With 3 supported and 2 unsupported balances, position 2 binds supported[2] as supported, and
     * position 4 binds unsupported[4 - 3] = unsupported[1] as unsupported. Any position past 5
     * leaves balance null and supported false, so the holder clears the row.
     */
    open fun onBindViewHolder(holder: BaseImpactConverterViewHolder, position: Int) {
        var balance: CurrencyBalance? = null
        var supported = false
        if (position < m_itemListSupported.size) {
            balance = m_itemListSupported[position]
            supported = true
        } else if (position < m_itemListSupported.size + m_itemListUnsupported.size) {
            balance = m_itemListUnsupported[position - m_itemListSupported.size]
        }
        holder.bind(balance, supported)

    }

    /**
     * Both groups together make up the count, matching the position mapping in onBindViewHolder.
     */
    override fun getItemCount(): Int {
        return m_itemListSupported.size + m_itemListUnsupported.size
    }

    fun inflater(): LayoutInflater {
        return m_inflater
    }

    /**
     * Default holder whose bind does nothing; subclasses override it to draw a row.
     */
    open class BaseImpactConverterViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        open fun bind(currency: CurrencyBalance?, supported: Boolean) {}
    }


    open class ImpactConverterViewHolder(itemView: View) :
        BaseImpactConverterViewHolder(itemView), View.OnClickListener {

        private val m_shortName: TextView
        private val m_longName: TextView
        private val m_flag: ImageView
        /**
         * Separate from the adapter's listener: it is set only through clickListener(...) below,
         * and without it clicks on this row do nothing.
         */
        private var m_clickListener: ImpactConverterSelectorFragment.CurrencyClickListener? = null
        private var m_currency: CurrencyBalance? = null
        private var m_supported = true

        init {
            m_flag = itemView.findViewById(R.id.flag)
            m_shortName = itemView.findViewById(R.id.short_name)
            m_longName = itemView.findViewById(R.id.long_name)
            itemView.setOnClickListener(this)
        }

        override fun bind(currency: CurrencyBalance?, supported: Boolean) {
            // Disabling the row view marks unsupported currencies as unavailable; onClick also
            // checks m_supported.
            itemView.isEnabled = supported
            m_currency = currency
            m_supported = supported
            if (currency != null) {
                m_shortName.text = currency.currencyName()
                val name = currency.currencyLongName()
                m_longName.text = name
                // The long name view is shown only when BaseUtils.isNotNull(name) holds and is
                // gone otherwise.
                BaseUIUtil.visibleOrGone(m_longName, BaseUtils.isNotNull(name))
                val fileName: String = FlagImageLoader.fileName(currency.currencyName())
                // If the flag is not cached yet, the row stays without it until a finished
                // download triggers notifyDataSetChanged and this bind runs again.
                FlagImageLoader.instance().getCachedImage(fileName, m_flag.hashCode()) { bitmap ->
                    m_flag.setImageBitmap(bitmap)
                }
                if (supported) {
                    m_flag.alpha = 1f
                } else {
                    // Unsupported currencies get their flag drawn at 40% opacity.
                    m_flag.alpha = .4f
                }
            } else {
                // A null balance blanks the texts and the image, so a recycled row does not keep
                // the previous currency.
                m_shortName.text = ""
                m_longName.text = ""
                m_flag.setImageDrawable(null)
            }
            m_shortName.isEnabled = supported
            m_longName.isEnabled = supported
        }

        override fun onClick(view: View) {
            // Clicks pass on only for supported rows with a listener set; m_currency may still be
            // null, and the listener must handle that.
            if (m_clickListener != null && m_supported) {
                m_clickListener!!.onCurrencyClick(m_currency)
            }
        }

        fun clickListener(clickListener: ImpactConverterSelectorFragment.CurrencyClickListener) {
            m_clickListener = clickListener
        }


    }
}
