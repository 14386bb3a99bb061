/*
 * Drives a tappable exchange label and the bottom sheet used to pick an exchange. update stores
 * the current exchange and the list of choices, and shows the current name in the label. A click
 * on the root view opens ExchangeSelectorDialogFragment, passing both values through its arguments
 * Bundle. Tapping a row sends the row's label text as a local broadcast under LB_CAST_ACTION and
 * closes the sheet, so a receiver added through registerBroadCastReceiver gets the choice. Call
 * update before the view can be clicked: the click handler does nothing while the list is null,
 * and it reads the lateinit currentExchange.
 */
package com.lannelor.impact.options

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils
import utils.S

internal class ExchangeSelectorLogic(private val componentRootView: View, private val childFragmentManager: FragmentManager) {

    /**
     * A null or empty list turns the click into a no-op, so the sheet never opens with nothing to
     * show.
     */
    var exchNamesList: List<String>? = null
    /**
     * This is read on every click that finds a non-empty list, so it must be set (normally by
     * update) before exchNamesList is filled.
     */
    lateinit var currentExchange: String
    /**
     * This is looked up once, on the first update, and reused afterwards.
     */
    private var labelField: TextView? = null

    init {
        componentRootView.setOnClickListener {
            exchNamesList?.let {
                if (it.size > 0) {
                    val dialog = ExchangeSelectorDialogFragment()
                    val args = Bundle()
                    // Copied into an ArrayList because putStringArrayList takes that type.
                    args.putStringArrayList(EXCH_LIST_KEY, ArrayList(it))
                    args.putString(CURRENT_EXCH_KEY, currentExchange)
                    dialog.arguments = args
                    dialog.show(childFragmentManager, BOTTOM_SHEET_TAG)
                }
            }
        }
    }

    /**
     * Receivers get an Intent whose SELECTED_EXCH_KEY extra holds the tapped row's text; pair each
     * call with unregisterBroadCaseReceiver using the same receiver.
     */
    fun registerBroadCastReceiver(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(componentRootView.context)
                .registerReceiver(receiver, IntentFilter(LB_CAST_ACTION))
    }

    fun unregisterBroadCaseReceiver(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(componentRootView.context).unregisterReceiver(receiver)
    }

    fun update(curExch: String, exchangesList: List<String>) {
        exchNamesList = exchangesList
        currentExchange = curExch
        if (labelField == null)
            labelField = componentRootView.findViewById(R.id.exchangeTextPrimary)
        labelField?.let {
            it.text = curExch
        }
    }

    fun updateVisibility(show: Boolean) {
        val isShown = componentRootView.visibility == View.VISIBLE
        // Visibility changes only when the current state differs from the wanted one. For example,
        // shown and show=false gives true xor false = true, so the view is hidden. An INVISIBLE
        // view counts as not shown, so show=false leaves it INVISIBLE.
        if (isShown xor show) {
            BaseUIUtil.visibleOrGone(componentRootView, show)
        }
    }

    //----------------------------------------------------------------------------------------------------
    class ExchangeSelectorDialogFragment : TwsBottomSheetDialogFragment() {
        var exchangesListView: RecyclerView? = null

        override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            return inflater.inflate(R.layout.impact_exchange_selector_bottom_sheet, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            exchangesListView = view.findViewById(R.id.exchangesList)
            exchangesListView?.let {
                // Missing arguments fall back to an empty list and an empty current name, so the
                // sheet shows no rows or marks none as selected.
                val exchangeNames = arguments?.getStringArrayList(EXCH_LIST_KEY) ?: ArrayList<String>()
                val exchange = arguments?.getString(CURRENT_EXCH_KEY) ?: ""
                it.adapter = ExchangeListAdapter(exchangeNames, exchange)
            }
        }

        inner class ExchangeListAdapter(val exchangesNames: List<String>, val currentExchange: String) : RecyclerView.Adapter<ExchangeListItemViewHolder>() {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExchangeListItemViewHolder {
                val view = layoutInflater.inflate(R.layout.impact_exchange_row, parent, false)
                return ExchangeListItemViewHolder(view)
            }

            override fun onBindViewHolder(holder: ExchangeListItemViewHolder, position: Int) {
                val exchangeName = exchangesNames.get(position)
                // The same label text is later sent in the click broadcast and checked by
                // isSmartExchangeRow, so it must be set first.
                holder.exchangeLabel?.let { it.text = exchangeName }
                val isSelected = BaseUtils.equals(exchangeName, currentExchange)
                holder.markSelected(isSelected)
                // The hint is shown for a SMART row and hidden otherwise, so a recycled holder does
                // not keep a hint from an earlier row.
                holder.markSmartIfNeeded()
            }

            override fun getItemCount() = exchangesNames.size
        }


        inner class ExchangeListItemViewHolder(containerView: View) : RecyclerView.ViewHolder(containerView) {
            var exchangeLabel: TextView? = null
            var selectedMark: ImageView? = null
            var smartRoutingHint: TextView? = null

            init {
                exchangeLabel = containerView.findViewById(R.id.exchange_label)
                selectedMark = containerView.findViewById(R.id.selected)
                smartRoutingHint = containerView.findViewById(R.id.smartRoutingHint)

                itemView.setOnClickListener {
                    val intent = Intent(LB_CAST_ACTION)
                    // The extra is the displayed label text as a CharSequence, not the string from
                    // the adapter's list.
                    intent.putExtra(SELECTED_EXCH_KEY, exchangeLabel?.text);
                    LocalBroadcastManager.getInstance(it.context).sendBroadcast(intent)
                    // Allowing state loss lets the sheet be dismissed even after the host's state
                    // has been saved.
                    dismissAllowingStateLoss()
                }
            }

            fun markSelected(select: Boolean) {
                BaseUIUtil.visibleOrGone(this.selectedMark, select);
                // Setting itemView.isSelected lets state-based backgrounds follow the checkmark,
                // and it resets both when a holder is recycled.
                itemView.isSelected = select
            }

            fun markSmartIfNeeded() {
                if (isSmartExchangeRow) {
                    smartRoutingHint?.let {
                        it.text = Html.fromHtml(L.getString(R.string.IB_SMART_ROUTING_HINT))
                        it.visibility = View.VISIBLE
                    }
                } else {
                    smartRoutingHint?.visibility = View.GONE
                }
            }

            /**
             * This is derived from the label text and ignores case, so a row labelled "smart" also
             * counts as SMART.
             */
            val isSmartExchangeRow: Boolean
                get() {
                    return S.equalsIgnoreCase(exchangeLabel?.text?.toString(), SMART_EXCHANGE_NAME)
                }
        }
    }

    /**
     * These keys tie together the click handler, the sheet's arguments and the selection
     * broadcast.
     */
    companion object {
        const val BOTTOM_SHEET_TAG = "ExchangeSelectorBottomSheet"
        internal const val EXCH_LIST_KEY = "ExchangesList"
        internal const val CURRENT_EXCH_KEY = "CurrentExchange"
        internal const val LB_CAST_ACTION = "EXCHANGE_SELECTED_ACTION"
        val SELECTED_EXCH_KEY = "SelectedExchange"
        val SMART_EXCHANGE_NAME = "SMART"
    }
}
