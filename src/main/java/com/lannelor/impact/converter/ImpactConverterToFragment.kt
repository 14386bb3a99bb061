/*
 * Drives the "to" step of a currency converter workflow: it lists the subscription's supported and
 * unsupported target currencies in a grid and records the user's pick. adapter() builds the
 * adapter from the subscription and keeps it in m_adapter. refreshAdapter() and the span lookup
 * later reuse that adapter. Choosing a currency stores it on the hosting activity's subscription
 * and moves the workflow on. When both lists are empty, the adapter shows one placeholder cell
 * that spans the whole row instead of currency cells.
 */
package com.lannelor.impact.converter

import account.Account
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.util.BaseUIUtil
import control.Control
import beltevia.CurrencyBalance

class ImpactConverterToFragment : ImpactConverterSelectorFragment<ImpactConverterToFragment.RecyclerViewAdapter>() {

    override fun type(): Type {
        return Type.TO
    }

    /**
     * Does nothing unless hosted by ImpactCurrencyConverterActivity; the target currency is set on
     * the subscription before the next workflow fragment is loaded.
     */
    override fun onCurrencySelected(currency: CurrencyBalance) {
        if (activity is ImpactCurrencyConverterActivity) {
            (activity as ImpactCurrencyConverterActivity).getSubscription().toCurrency(currency)
            (activity as ImpactCurrencyConverterActivity).loadWorkflowElementFragment()
        }
    }

    /**
     * Assigned only in adapter(); refreshAdapter() and getSpanSize() read it, so calling them
     * before adapter() throws UninitializedPropertyAccessException.
     */
    private lateinit var m_adapter: RecyclerViewAdapter

    override fun adapter(subs: ImpactConverterSubscription): RecyclerViewAdapter {
        val context = context
        val listSupported = subs.toCurrenciesSupported()
        val listUnsupported = subs.toCurrenciesUnsupported()
        m_adapter = RecyclerViewAdapter(context, listSupported, listUnsupported)
        m_adapter.setClickListener(m_clickListener)
        return m_adapter
    }

    override fun refreshAdapter(subs: ImpactConverterSubscription) {
        val listSupported = subs.toCurrenciesSupported()
        val listUnsupported = subs.toCurrenciesUnsupported()
        // Replaces both lists and redraws everything, since notifyDataSetChanged() gives no
        // per-item change information.
        m_adapter.data(listSupported, listUnsupported)
        m_adapter.notifyDataSetChanged()
    }

    override fun layoutManager(): RecyclerView.LayoutManager {
        // The column count must match the span returned for the placeholder below and the divisor
        // used for item height in onCreateViewHolder().
        val gl: GridLayoutManager = GridLayoutManager(context, if (BaseUIUtil.isPortraitMode(context)) 2 else 3)
        gl.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // the placeholder item spans the whole row
                return if (!m_adapter.hasElement()) {
                    if (BaseUIUtil.isPortraitMode(context)) 2 else 3
                } else {
                    1
                }
            }
        }
        return gl
    }

    override fun title(): String {
        return L.getString(R.string.IMPACT_CURRENCY_I_WANT)
    }


    /**
     * Extends the shared selector adapter with a placeholder view type that is used when both
     * currency lists are empty.
     */
    class RecyclerViewAdapter internal constructor(private val m_context: Context?, supported: Collection<CurrencyBalance>,
                                                   unsupported: Collection<CurrencyBalance>) : ImpactConverterSelectorAdapter(m_context, supported, unsupported) {


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseImpactConverterViewHolder {
            val holder: BaseImpactConverterViewHolder

            when (viewType) {
                VIEW_TYPE_NORMAL -> {
                    val view = inflater().inflate(R.layout.impact_converter_to_item, parent, false)
                    // Makes cells roughly square: with a parent 1080 px wide in portrait and
                    // impact_m resolving to 24 px, the height is 1080 / 2 - 24 = 516 px.
                    val height = parent.measuredWidth / (if (BaseUIUtil.isPortraitMode(m_context)) 2 else 3) - L.getDimensionPixels(R.dimen.impact_m)
                    view.layoutParams.height = height
                    holder = ImpactConverterViewHolder(view)
                    holder.clickListener(clickListener())
                }
                VIEW_TYPE_PLACE_HOLDER -> {
                    val view = inflater().inflate(R.layout.impact_converter_to_no_supported, parent, false)
                    holder = ViewHolder(view)
                }
                else -> throw IllegalArgumentException("ImpactConverterToFragment.onCreateViewHolder() is called with an unknown viewType = $viewType")
            }
            return holder
        }

        override fun getItemCount(): Int {
            // Keeps at least one row so the placeholder can be shown; when there is data, the
            // count is unchanged from the base adapter.
            return maxOf(super.getItemCount(), 1)
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == 0 && !hasElement()) VIEW_TYPE_PLACE_HOLDER else VIEW_TYPE_NORMAL
        }

        /**
         * An empty supported list alone does not trigger the placeholder; both lists must be
         * empty.
         */
        fun hasElement(): Boolean {
            return m_itemListSupported.size > 0 || m_itemListUnsupported.size > 0
        }

        companion object {
            private const val VIEW_TYPE_NORMAL = 0
            private const val VIEW_TYPE_PLACE_HOLDER = 1
        }


        class ViewHolder internal constructor(itemView: View) : BaseImpactConverterViewHolder(itemView) {
            private val m_text: TextView = itemView.findViewById(R.id.text)

            /**
             * Ignores balance and selection. The no-currency text appears only for an allocation
             * account that is not the all group; otherwise the cell is blank. The !! throws if no
             * account is set.
             */
            override fun bind(balance: CurrencyBalance?, selected: Boolean) {
                val account = Control.instance().account()!!
                m_text.text = if (!Account.isAllGroup(account) && Account.isAccountAllocation(account)) L.getString(R.string.IMPACT_CONVERTER_NO_CURRENCY) else ""
            }

        }
    }

}
