/*
 * Lists the currencies the user can convert from, as the FROM step of the converter workflow. The
 * subscription supplies the supported and unsupported source lists plus the target currency.
 * adapter() builds the adapter and refreshAdapter() reloads it in place. Rows are a supported
 * header, or a "no supported currencies" row, then supported items, then an unsupported header and
 * unsupported items. Picking a row records the source currency and asks the activity to load the
 * next workflow step.
 */
package com.lannelor.impact.converter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lannelor.handydsa.R
import com.lannelor.shared.beltevia.FlagImageLoader
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.component.LinkTextView
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.FAQUtils

import beltevia.CurrencyBalance

import utils.NumberUtils

class ImpactConverterFromFragment : ImpactConverterSelectorFragment<ImpactConverterFromFragment.RecyclerViewAdapter>() {

    override fun type() = ImpactConverterBaseFragment.Type.FROM

    /**
     * Does nothing when the host is not an ImpactCurrencyConverterActivity.
     */
    override fun onCurrencySelected(currency: CurrencyBalance) {
        (activity as? ImpactCurrencyConverterActivity)?.let {
            it.subscription.fromCurrency(currency)
            it.loadWorkflowElementFragment()
        }
    }

    /**
     * Keeps the adapter in m_adapter, so this must run before refreshAdapter, which reads that
     * lateinit field.
     */
    override fun adapter(subs: ImpactConverterSubscription): RecyclerViewAdapter {
        m_adapter = RecyclerViewAdapter(context, subs.fromCurrenciesSupported(), subs.fromCurrenciesUnsupported())
        m_adapter.addToCurrency(subs.toCurrency())
        m_adapter.setClickListener(m_clickListener)
        return m_adapter
    }

    override fun refreshAdapter(subs: ImpactConverterSubscription) {
        // Replaces both lists and the target currency, then redraws every row, because the row
        // layout depends on the list sizes.
        m_adapter.data(subs.fromCurrenciesSupported(), subs.fromCurrenciesUnsupported())
        m_adapter.addToCurrency(subs.toCurrency())
        m_adapter.notifyDataSetChanged()
    }

    override fun layoutManager(): RecyclerView.LayoutManager {
        return LinearLayoutManager(context)
    }

    private lateinit var m_adapter: RecyclerViewAdapter

    override fun title(): String {
        return L.getString(R.string.IMPACT_CONVERT_FROM_WHICH)
    }

    class RecyclerViewAdapter(context: Context?, supported: Collection<CurrencyBalance>, unsupported: Collection<CurrencyBalance>) :
            ImpactConverterSelectorAdapter(context, supported, unsupported) {

        /**
         * Shown at position 0 when there are no supported entries. It is bound with the target
         * currency, so it shows that currency's flag and name.
         */
        class NoSupportedViewHolder(itemView: View) : BaseImpactConverterViewHolder(itemView) {

            val m_flag: ImageView = itemView.findViewById(R.id.flag)
            val m_text: TextView = itemView.findViewById(R.id.text)

            override fun bind(balance: CurrencyBalance?, enable: Boolean) {
                super.bind(balance, enable)
                // The flag is skipped when there is no name, but the text is still set, with a
                // null argument.
                balance?.currencyName()?.let {
                    FlagImageLoader.instance().getCachedImage(FlagImageLoader.fileName(it), m_flag.hashCode()) {
                        m_flag.setImageBitmap(it)
                    }
                }
                m_text.text = L.getString(R.string.IMPACT_YOU_DONT_HAVE_ANY_CURRENCIES, balance?.currencyName())
            }
        }

        class ViewHolder(itemView: View) : ImpactConverterViewHolder(itemView) {
            private val m_balance: TextView = itemView.findViewById(R.id.balance)

            override fun bind(baseCurrencyBalance: CurrencyBalance?, enable: Boolean) {
                super.bind(baseCurrencyBalance, enable)

                // A null balance clears the text, so a recycled row shows no stale amount.
                baseCurrencyBalance?.let {
                    m_balance.text = NumberUtils.CASH_BALANCE_FORMATTER.format(it.balance())
                    m_balance.isEnabled = enable
                } ?: let {
                    m_balance.text = ""
                }
            }
        }

        /**
         * The target currency. The unsupported header and the no-supported row read it at bind
         * time, so addToCurrency must come before notifying.
         */
        private var m_toCurrency: CurrencyBalance ?= null

        fun addToCurrency(currencyBalance: CurrencyBalance?) {
            m_toCurrency = currencyBalance
        }

        /**
         * View types: 0 supported header, 1 unsupported header, 2 no-supported row, 3 currency
         * item.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseImpactConverterViewHolder {
            return when (viewType) {
                0 -> {
                    val view = inflater().inflate(R.layout.impact_converter_header_supported, parent, false)
                    BaseImpactConverterViewHolder(view)
                }
                1 -> {
                    val view = inflater().inflate(R.layout.impact_converter_header_unsupported, parent, false)
                    val linkTextView = view.findViewById<LinkTextView>(R.id.unsupported_label)
                    // The header text is built on every bind, so a later change of the target
                    // currency reaches an existing header.
                    linkTextView.linkClickCallback(fun() {
                        FAQUtils.openFaq("fxconv_pairs", R.string.FX_CONV_SUPPORTED_PAIRS)
                    }, true)
                    BaseImpactConverterViewHolder(view)
                }
                2 -> {
                    val view = inflater().inflate(R.layout.impact_converter_from_no_supported, parent, false)
                    NoSupportedViewHolder(view)
                }
                3 -> {
                    val view = inflater().inflate(R.layout.impact_converter_from_item, parent, false)
                    val viewHolder = ViewHolder(view)
                    // Only currency items get the click listener, so headers and the no-supported
                    // row do not select anything.
                    viewHolder.clickListener(clickListener())
                    viewHolder
                }
                else -> {
                    throw IllegalArgumentException("ImpactConverterFromFragment.onCreateViewHolder() is called with an unknown viewType = $viewType")
                }
            }
        }

        override fun onBindViewHolder(holder: BaseImpactConverterViewHolder, position: Int) {
            val viewHolderType = getItemViewType(position)

            when (viewHolderType) {
                0 -> {
                    // the supported header has nothing to bind
                }
                1 -> {
                    val linkTextView = holder.itemView.findViewById<LinkTextView>(R.id.unsupported_label)
                    linkTextView.setText(BaseUIUtil.convertToStyledText(L.getString(R.string.IMPACT_UNSUPPORTED_LABEL_WITH_LINK, m_toCurrency?.currencyName())), TextView.BufferType.SPANNABLE)
                    linkTextView.stripUnderLines()
                }
                2 -> {
                    // With no target currency, the row is left unbound.
                    m_toCurrency?.let {
                        holder.bind(it, false)
                    }
                }
                3 -> {
                    // Skips one header row before the unsupported header and two after it. With 3
                    // supported entries, rows 1 to 3 map to entries 0 to 2, row 4 is the
                    // unsupported header, and rows 5 and 6 map to entries 3 and 4.
                    val itemPosition = position - (if (position > m_itemListSupported.size + 1) 2 else 1)
                    super.onBindViewHolder(holder, itemPosition)
                }
                else -> {
                    throw IllegalArgumentException("ImpactConverterFromFragment.onBindViewHolder() is called with an unknown viewType = $viewHolderType")
                }
            }
        }

        /**
         * Adds one row at position 0, either a header or the no-supported row, plus the
         * unsupported header only when unsupported entries exist.
         */
        override fun getItemCount() = super.getItemCount() + if (m_itemListUnsupported.size > 0) 2 else 1

        /**
         * Position 0 is a header or the no-supported row, and position 1 + supported size is the
         * unsupported header. With no supported entries, position 1 is the unsupported header.
         */
        override fun getItemViewType(position: Int): Int {
            return when {
                position == 0 -> {
                    if (m_itemListSupported.size > 0) 0 else 2
                }
                position == 1 + m_itemListSupported.size -> {
                    1
                }
                else -> {
                    3
                }
            }
        }
    }
}
