/*
 * Shows a predefined list of quotes as a table, with subscription creation, logo decisions and
 * list-click handling passed to QuotesPredefinedFragmentLogic. Scrolling to the last row asks the
 * host listener to load more rows for the industry code in the arguments. A single-use
 * ILoadMoreListener rebuilds the rows and then clears itself, so another request can start only
 * after the previous one has answered. Fragment arguments set the layout type, the subscription
 * key, the row padding and whether a row click returns the chosen contract to the activity. A
 * watchlist broadcast receiver lives from view creation to view destruction, and logo callbacks
 * live from attach to detach.
 */
package com.lannelor.impact.quotes

import amc.persistent.QuotePersistentItem
import amc.table.BaseTableRow

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.lannelor.activity.quotes.QuotesAdapter
import com.lannelor.activity.quotes.QuotesPredefinedFragmentLogic
import com.lannelor.activity.quotes.QuotesSearchSubscription
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.quotes.QuotePage
import com.lannelor.shared.activity.quotes.QuotesTableRow
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable
import com.lannelor.shared.i18n.L
import com.lannelor.shared.logos.CompanyLogoLoader
import com.lannelor.shared.ui.table.FixedColumnTableLayoutManager

import control.AllowedFeatures
import control.Control
import control.Record

class ImpactQuotesPredefinedFragment : ImpactQuotesFragment<QuotesSearchSubscription>() {
  /**
   * Set through setOnImpactQuotesPredefinedFragmentListener. While it is null, load-more requests
   * and invalidation notices are dropped.
   */
  private var m_fragmentListener : OnImpactQuotesPredefinedFragmentListener? = null
  interface IQueryContractActivity {
    fun exitActivity(csp : ContractSelectedParcelable)
  }
  interface IOnQuoteSelectedListener {
    fun onQuoteSelected(ri : Record)
  }

  interface OnImpactQuotesPredefinedFragmentListener : IOnQuoteSelectedListener {
    fun onAllQuotesInvalidated()
    fun loadMore(industryCode : String?, loadMoreListener: ILoadMoreListener)
  }

  /**
   * Non-null only while a load-more request is pending. It acts as a guard, so repeated scroll
   * events at the bottom do not send duplicate requests.
   */
  var m_loadMoreListener : ILoadMoreListener? = null

  interface ILoadMoreListener {
    fun dataRefreshed(recordList : List<*>)
  }

  private val m_logic = QuotesPredefinedFragmentLogic(this)

  private val m_quotePageScrollListener = object : RecyclerView.OnScrollListener() {
    override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
      val manager = rv.layoutManager
      if (manager is FixedColumnTableLayoutManager) {
        // A zero-based index. With 20 rows, a last visible row of 19 gives 19 + 1 == 20, which
        // triggers a request.
        val lastVisibleItemPosition = manager.lastVisibleRow()
        currentAdapter?.let { adapter->
          adapter.rows()?.let { rows ->
            // Request more data once the last row becomes visible
            if (lastVisibleItemPosition + 1 == rows.size) {
              if (m_loadMoreListener == null) {
                // Paging happens only when the host activity implements IQueryContractActivity.
                // Other hosts never load more rows.
                when (activity) {
                  is IQueryContractActivity -> {
                    m_loadMoreListener = object : ILoadMoreListener {
                      override fun dataRefreshed(recordList : List<*>) {
                        val pu : MutableList<QuotePersistentItem> = mutableListOf()
                        for(rmo in recordList) {
                          // Each element is cast to Record. The persistent item is keyed by its
                          // conidExchObj and then filled from the same record.
                          val record = (rmo as Record?)
                          val conidEx = record?.conidExchObj()
                          val p = QuotePersistentItem(conidEx)
                          p.updateFromRecord(record)
                          // Logos are fetched per record only when the logic allows it, in the
                          // white variant.
                          if(m_logic.downloadLogos()) {
                            CompanyLogoLoader.instance().downloadLogo(
                                record,
                                CompanyLogoLoader.CompanyLogoType.WHITE
                            )
                          }
                          pu.add(p)
                        }
                        // The rows are replaced, not appended, so the adapter ends up showing
                        // exactly the records in the returned list.
                        currentAdapter?.replaceRows(pu)

                        // Clearing the guard lets the next scroll to the end start a new request.
                        m_loadMoreListener = null
                      }
                    }
                    // The industry code comes from the arguments and may be null. The listener
                    // passed here is the one just created.
                    m_fragmentListener?.loadMore(arguments?.getString("impact.search.industry_code"), m_loadMoreListener!!)
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  override fun quotePageScrollListener() : RecyclerView.OnScrollListener? {
    return m_quotePageScrollListener
  }

  private val m_broadcastReceiver : ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver = object : ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver() {

    // Overridden to suppress the base receiver's snackbar.
    override fun makeSnackbar(text : String) {
      // Do nothing - no snackbar is shown on this page
    }

    override fun onWatchlistChanged(message : String) {
      super.onWatchlistChanged(message)

      // Redraws every row so that watchlist markers reflect the change.
      currentAdapter?.notifyDataSetChanged()
    }
  }

  override fun layoutId(): Int = R.layout.impact_quotes_predefined

  override fun includeAllContractsInQd() = false

  override fun addConfigureToToolbar() {
    // do nothing
  }

  /**
   * An explicit layout id argument wins. Otherwise the default depends on whether the globalTrader
   * feature is allowed.
   */
  override fun layoutType(): String {
    return requireArguments().getString(
        "com.lannelor.layout_id",
        if (AllowedFeatures.globalTrader()) "GLOBAL_SEARCH_CONTRACTS_RECENT" else "IMPACT_SEARCH_CONTRACTS_RECENT"
    )
  }

  override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
    super.onViewCreatedGuarded(view, savedInstanceState)
    // Registered once the view exists. It is paired with the unregistration in
    // onDestroyViewGuarded.
    m_broadcastReceiver.registerReceiver(LocalBroadcastManager.getInstance(requireActivity()))
  }

  override fun onDestroyViewGuarded() {
    // Unregistered before the base teardown, while the activity is still reachable through
    // requireActivity.
    m_broadcastReceiver.unregisterReceiver(LocalBroadcastManager.getInstance(requireActivity()))
    super.onDestroyViewGuarded()
  }

  override fun createSpecificSubscriptionKey(): Boolean = false
  override fun onCreateViewGuarded(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return super.onCreateViewGuarded(inflater, container, savedInstanceState)
  }

  override fun createSubscription(
      key: BaseSubscription.SubscriptionKey,
      vararg x: Any?
  ): QuotesSearchSubscription {
    // The key and the extra arguments are ignored, and the logic builds the subscription.
    return m_logic.createSubscription()
  }

  override fun createSubscriptionKeyImpl(
      className: String,
      baseKey: BaseSubscription.SubscriptionKey?,
      rowCnt: Int
  ): BaseSubscription.SubscriptionKey {
    // Appending the layout type keeps keys separate per layout, for example the class name
    // followed by IMPACT_SEARCH_CONTRACTS_RECENT.
    val className2: String = className + layoutType()
    return super.createSubscriptionKeyImpl(className2, baseKey, rowCnt)
  }

  override fun createQuotesAdapter(
      quotesPage: QuotePage,
      conidExchRemove: Boolean
  ): QuotesAdapter {
    // Captured here so that getRowEndPadding can choose its padding from the layout argument.
    val layoutType: String? = requireArguments().getString("com.lannelor.layout_id")
    return object : QuotesAdapter(
        this,
        quotesPage,
        conidExchRemove,
        m_tableRowListener,
        quotesSubscription(),
        R.layout.predefined_quote_row,
        R.layout.predefined_quote_row_fake,
        R.layout.impact_table_header_row,
        arguments?.getString("com.lannelor.layout_id")
    ) {
      override fun getRowItemViewType(row: BaseTableRow): Int = getRowItemViewType(row as QuotesTableRow?)
      // Every row uses view type 3, whatever its content.
      override fun getRowItemViewType(row: QuotesTableRow?): Int {
        return 3
      }

      override fun addFakeRow() {
        // The fake row, which uses predefined_quote_row_fake, is added only when the GFIS
        // attribution feature is allowed.
        if (Control.instance().allowedFeatures().showGfisAttribution()) {
          super.addFakeRow()
        }
      }

      // The two options layouts get impact_m end padding, and every other layout keeps the base
      // padding.
      override fun getRowEndPadding(): Int =
        when (layoutType) {
          "IMPACT_SEARCH_CONTRACTS_RECENT_OPTIONS", "MOST_ACTIVE_OPTIONS" -> L.getDimensionPixels(
              R.dimen.impact_m
          )
          else -> {
            super.getRowEndPadding()
          }
        }

    }
  }



  override fun contractRowClicked(
      row: QuotesTableRow?,
      adapter: QuotesAdapter?,
      viewType: Int
  ) {
    // In redirect mode the chosen contract goes back to the activity with its quote item and
    // position context request, and the default handling is skipped. If the activity does not
    // implement IQueryContractActivity, the click does nothing.
    if (requireArguments().getBoolean(
            "com.lannelor.selectcontract.redirect",
            false
        )
    ) {
      when (activity) {
        is IQueryContractActivity -> (activity as IQueryContractActivity).exitActivity(
            ContractSelectedParcelable(
                row?.quoteItem(),
                row?.getRecord()?.positionContextRequest()
            )
        )
      }
      return
    }
    super.contractRowClicked(row, adapter, viewType)
  }

  override fun openContractDetails(adapter: QuotesAdapter?, row: QuotesTableRow?, hasOptions: Boolean) {
    super.openContractDetails(adapter, row, hasOptions)
    // Runs after the base has opened the details, so the logic can close the host activity
    // afterwards.
    m_logic.finishActivityIfNeeded()
  }

  override fun onListItemClick(
      position: Int,
      adapter: RecyclerView.Adapter<*>
  ) {
    // The logic decides whether the base handling runs, and reaches it through onListItemClickInt.
    m_logic.onListItemClick(position, adapter) {
      position, adapter -> onListItemClickInt(position, adapter)
    }
  }

  /**
   * Gives the logic's callback a way to reach the base-class click handling.
   */
  fun onListItemClickInt(position: Int, adapter: RecyclerView.Adapter<*>) {
    super.onListItemClick(position, adapter)
  }

  /**
   * Forwards the notice to the host listener, if one is set.
   */
  fun onAllQuotesInvalidated() {
    m_fragmentListener?.onAllQuotesInvalidated()
  }

  override fun onAttachGuarded(context: Context) {
    // Registered before the base attach runs, and removed in onDetach.
    m_logic.registerLogoDownloadCallback()
    super.onAttachGuarded(context)
  }

  override fun onDetach() {
    m_logic.unregisterLogoDownloadCallback()
    super.onDetach()
  }

  /**
   * Sets the listener notified by this fragment
   */
  fun setOnImpactQuotesPredefinedFragmentListener(fragmentListener: OnImpactQuotesPredefinedFragmentListener?) {
    m_fragmentListener = fragmentListener
  }
}
