/*
 * Shows a user's recently searched contracts above a panel for one active contract. loadContracts
 * checks the subscription's recently searched list: a non-empty list is shown in a child
 * QuotesPredefinedFragment, and an empty one leads to onAllQuotesInvalidated, which clears the
 * list and shows a no-recents message. The ActiveQuoteWrapper exists only from
 * onViewCreatedGuarded to onDestroyGuarded and follows the fragment's resume and pause.
 * createSubscription passes two launch arguments to QuoteListContainerFragmentSubscription, which
 * calls updateActiveContract when its record changes.
 */
package com.lannelor.activity.selectcontract

import amc.persistent.QuotePersistentItem
import android.os.Bundle
import android.view.View
import com.lannelor.activity.quotes.QuotesPredefinedFragment
import com.lannelor.handydsa.R
import com.lannelor.impact.quotes.ImpactQuotesPredefinedFragment
import com.lannelor.impact.search.ImpactQueryContractSubscription
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable
import com.lannelor.shared.i18n.L
import com.lannelor.shared.util.BaseUIUtil
import control.Record

class QuoteListContainerFragment : BaseQuoteListContainerFragment() {
    /**
     * Null before the view is created and after destroy; every use goes through a safe call, so
     * lifecycle callbacks outside that window do nothing.
     */
    private var activeQuoteWrapper: ActiveQuoteWrapper? = null

    fun showNoRecents() {
        // The no-results view stays hidden while the active quote is shown
        m_noResults.visibility = if (activeQuoteWrapper?.isVisible == true) View.GONE else View.VISIBLE
        m_listLoading.visibility = View.GONE
        m_recentHeader.visibility = View.GONE
        m_noResultsText.setText(L.getString(R.string.NO_RECENT_SEARCHES))
        m_noResultsMessage.setText(L.getString(R.string.SEARCH_BY_SYMBOL_COMPANY_NAME_OR_ISIN))
        // Removes any listener set earlier, so tapping the message does nothing in the no-recents
        // state.
        m_noResultsMessage.setOnClickListener(null)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        activeQuoteWrapper = ActiveQuoteWrapper(view.findViewById(R.id.active_quote_container))
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        activeQuoteWrapper?.onResume()
    }

    override fun onPauseGuarded() {
        // The wrapper is paused before the base pause runs, which reverses the order used in
        // onResumeGuarded.
        activeQuoteWrapper?.onPause()
        super.onPauseGuarded()
    }

    override fun onDestroyGuarded() {
        // Drops the wrapper so the fragment no longer refers to it or its views after destruction.
        activeQuoteWrapper = null
        super.onDestroyGuarded()
    }

    /**
     * The cast throws ClassCastException if the subscription is not an
     * ImpactQueryContractSubscription, which createSubscription always returns.
     */
    override fun loadContracts(view: View) {
        (getOrCreateSubscription() as ImpactQueryContractSubscription).also { subscription ->
            if (subscription.recentlySearchedRecordList.isNotEmpty()) {
                showRecents()
                displayContractListFragment(subscription.recentlySearchedRecordList, true)
            } else {
                onAllQuotesInvalidated()
            }
        }
    }

    /**
     * Loading more does nothing, so the recents list shows only what the subscription already
     * holds.
     */
    override fun loadMore(filterText: String?, loadMoreListener: ImpactQuotesPredefinedFragment.ILoadMoreListener) = Unit

    /**
     * Builds the child list only when the subscription's recent list is non-empty and the host
     * activity is a BaseQueryContractActivity. The rows come from the records argument, not from
     * that list.
     */
    override fun displayContractListFragment(records: List<Record>, isReplace: Boolean) {
        (getOrCreateSubscription() as ImpactQueryContractSubscription).also { subscription ->
            if (subscription.recentlySearchedRecordList.isNotEmpty()) {
                (activity as? BaseQueryContractActivity)?.also {
                    // This non-local return leaves displayContractListFragment entirely, so no
                    // child is built while the activity is finishing.
                    if (it.isFinishing) return
                    m_listLoading.visibility = View.GONE
                    m_noResults.visibility = View.GONE
                    val fragment = QuotesPredefinedFragment()
                    val args = Bundle()
                    args.putParcelableArray(
                        "com.lannelor.quotes.contracts",
                        records.map { record -> ContractSelectedParcelable(QuotePersistentItem(record?.conidExchObj()).apply { updateFromRecord(record) }) }
                            .toTypedArray()
                    )
                    args.putString("com.lannelor.quotes.pageName", "")
                    args.putString("com.lannelor.layout_id", "RECENT_CONTRACTS")
                    args.putBoolean("com.lannelor.gfis_data_in_use", false)
                    // True if either the activity returns on exit or it has a redirect.
                    args.putBoolean("com.lannelor.selectcontract.redirect", it.returnOnExit || it.hasRedirect())
                    args.putBoolean("com.lannelor.show_logos", true)
                    args.putString(
                        "impact.search.industry_code",
                        this.subscription!!.m_selectedIndustry
                    )
                    fragment.arguments = args
                    fragment.setOnImpactQuotesPredefinedFragmentListener(this)

                    val transaction = childFragmentManager.beginTransaction()
                    transaction.replace(R.id.contract_list_fragment_frame, fragment)
                    // commitNow applies the replacement synchronously, so the new child is in
                    // place when this method returns.
                    transaction.commitNow()
                }
            }
        }
    }

    override fun onAllQuotesInvalidated() {
        removeContractListFragment()
        showNoRecents()
    }

    override fun onQuoteSelected(record: Record) = (activity as? QueryContractActivity)?.searchForContract(record) ?: Unit

    /**
     * Both values stay null when the fragment has no arguments. A null conidExch gives a
     * subscription with no active record.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): ImpactQueryContractSubscription {
        var requiredDerivativeSecType: String? = null
        var conidExch: String? = null
        arguments?.also { args ->
            requiredDerivativeSecType = args.getString("com.lannelor.selectcontract.required_derivative_sec_type")
            conidExch = args.getString("com.lannelor.activity.conidExchange")
        }
        return QuoteListContainerFragmentSubscription(key, allowIndustryFilter(), requiredDerivativeSecType, conidExch)
    }

    override fun allowIndustryFilter() = false

    override fun layoutRes() = R.layout.quote_list_container_fragment

    /**
     * Can be called from a non-UI thread, so the work is posted to the UI thread and skipped when
     * activityIfSafe is null.
     */
    fun updateActiveContract(record: Record) {
        BaseUIUtil.invokeInUiThreadIfNeeded {
            activityIfSafe?.also {
                activeQuoteWrapper?.update(record, this)
                // Hides the empty-state view only when the active quote is visible and no list
                // child is shown.
                if (activeQuoteWrapper?.isVisible == true && !hasListChildFragment()) {
                    m_noResults.visibility = View.GONE
                }
            }
        }
    }
}
