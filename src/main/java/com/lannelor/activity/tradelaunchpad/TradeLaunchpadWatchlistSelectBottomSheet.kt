/*
 * Lists the locally stored watchlist pages in a bottom sheet and shows the current choice in the
 * accent color. The choice is found by comparing each page's pageIdOrName with the stored trade
 * launchpad watchlist. Tapping a row stores that page's pageIdOrName, posts it to the parent
 * fragment manager under REQUEST_ID in the WATCHLIST_NAME bundle key, and dismisses the sheet.
 */
package com.lannelor.activity.tradelaunchpad

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import fenlemex.IWatchListData
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.quotes.QuotePageType
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr
import com.lannelor.shared.persistent.IUserPersistentStorage
import com.lannelor.shared.persistent.UserPersistentStorage
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils
import utils.inflate

class TradeLaunchpadWatchlistSelectBottomSheet : TwsBottomSheetDialogFragment() {
    companion object {
        /**
         * A listener on the parent fragment manager must use this request key and WATCHLIST_NAME
         * to read the chosen page.
         */
        const val REQUEST_ID = "WATCHLIST_SELECT"
        const val WATCHLIST_NAME = "WATCHLIST_NAME"
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.tws_trade_launchpad_watchlist_select_bottom_sheet, container, false).also {
            init(it)
        }
    }

    private fun init(view: View) {
        val recyclerView: RecyclerView = view.findViewById(R.id.recycler)
        val wls = WatchlistToCcpStorageMgr.getPagesFromLocalStorage(QuotePageType.WATCHLIST) as List<IWatchListData>
        val persistentStorage: IUserPersistentStorage? = UserPersistentStorage.instance()
        val selectedWatchlistName: String? = persistentStorage?.selectedTradeLaunchpadWatchlist()
        // With no pages, no adapter is set and the list stays empty.
        if (wls.size > 0) {
            // The fallback is the first page's pageName, while rows are compared by pageIdOrName,
            // so that page is highlighted only when the two values are equal.
            recyclerView.adapter = Adapter(wls, selectedWatchlistName ?: wls[0].pageName())
        }
    }

    inner class Adapter(
        private val watchlists: List<IWatchListData>,
        private val selectedPage: String
    ) : RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent.inflate(R.layout.tws_trade_launchpad_watchlist_item))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val watchlistData = watchlists[position]
            holder.bind(watchlistData, BaseUtils.equals(watchlistData.pageIdOrName(), selectedPage))
        }

        override fun getItemCount(): Int {
            return watchlists.count()
        }
    }

    /**
     * Inner, so the click handler can reach the sheet's parentFragmentManager and dismiss.
     */
    inner class ViewHolder(content: View) : RecyclerView.ViewHolder(content) {
        private val text: TextView = content.findViewById(R.id.text)
        /**
         * Both colors are read once per holder and reused on every bind.
         */
        private val accentColor: Int = BaseUIUtil.getAccentTextColor(content)
        private val primaryColor: Int = content.context.let { context ->
            BaseUIUtil.getColorFromTheme(context, R.attr.primary_text)
        }

        fun bind(data: IWatchListData, isSelected: Boolean) {
            text.text = data.pageName()
            text.setTextColor(if (isSelected) {
                accentColor
            } else {
                primaryColor
            })
            // The listener is replaced on each bind, so a recycled row reports its current page.
            itemView.setOnClickListener {
                val selectedWatchlistName = data.pageIdOrName()
                val persistentStorage: IUserPersistentStorage? = UserPersistentStorage.instance()
                // Storage is written before the result is posted, so a receiver that reloads from
                // storage, as updateCurrentWL does, sees the new choice.
                persistentStorage?.selectedTradeLaunchpadWatchlist(selectedWatchlistName)
                parentFragmentManager.setFragmentResult(REQUEST_ID, bundleOf(WATCHLIST_NAME to selectedWatchlistName))
                dismiss()
            }
        }
    }
}
