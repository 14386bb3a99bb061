/*
 * Base screen for choosing a contract from a quote list. It inflates a layout that a subclass
 * supplies, finds a recent header, a loading view and a no-results panel, and asks the subclass to
 * load contracts each time it resumes. The top-companies and popular-companies result methods
 * either pass a non-empty list to displayContractListFragment or hide the loading view and show
 * the no-results panel with a message. The subscription is built from allowIndustryFilter and an
 * optional derivative security type argument. Coming back from the lens settings screen, which the
 * no-results message can open, sets the subscription's m_forceLoad flag.
 */
package com.lannelor.activity.selectcontract

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lannelor.activity.base.BaseFragment
import com.lannelor.activity.base.BaseFragmentLogic
import com.lannelor.handydsa.R
import com.lannelor.impact.quotes.ImpactQuotesPredefinedFragment
import com.lannelor.impact.search.ImpactQueryContractSubscription
import com.lannelor.impact.search.IndustryAdapter
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.util.ActivityRequestCodes
import com.lannelor.shared.util.BaseUIUtil
import com.google.android.material.snackbar.Snackbar

import control.Record

import org.json.JSONException

import utils.S

abstract class BaseQuoteListContainerFragment
    : BaseFragment<ImpactQueryContractSubscription>(),
    ImpactQuotesPredefinedFragment.OnImpactQuotesPredefinedFragmentListener {

    // The lateinit views are assigned in onViewCreatedGuarded, and reading one before that throws
    // UninitializedPropertyAccessException.
    lateinit var m_recentHeader : TextView
    lateinit var m_listLoading : View
    lateinit var m_noResults : View
    // This view and m_noResultsMessage are looked up inside m_noResults, not in the whole fragment
    // view.
    lateinit var m_noResultsText : TextView
    lateinit var m_noResultsMessage : TextView
    // Stays MAGENTA until onAttachGuarded reads the theme accent. It colours the clickable part of
    // the preference-not-set message.
    private var m_accentColor = Color.MAGENTA

    abstract override fun loadMore(text: String?, listener: ImpactQuotesPredefinedFragment.ILoadMoreListener)
    abstract override fun onAllQuotesInvalidated()
    abstract override fun onQuoteSelected(quote: Record)

    abstract fun layoutRes(): Int
    // Called with loadMore false whenever the top or popular list is non-empty.
    abstract fun displayContractListFragment(contracts: List<Record>, loadMore: Boolean)
    abstract fun allowIndustryFilter(): Boolean
    // Runs on every resume with the fragment's root view, so it must cope with being called many
    // times.
    abstract fun loadContracts(view: View)

    // Only allowUnBindAtOnSaveInstanceState is changed; it returns true. The rest of
    // BaseFragmentLogic is inherited as is.
    override fun createFragmentLogic() = object : BaseFragmentLogic(this) {
        override fun allowUnBindAtOnSaveInstanceState(): Boolean = true
    }

    override fun onAttachGuarded(context: Context) {
        super.onAttachGuarded(context)
        m_accentColor = BaseUIUtil.getColorFromTheme(context, R.attr.colorAccent)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // The value of this property read is thrown away; only the access itself matters here.
        orCreateSubscription
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?,
                                     savedInstanceState: Bundle?): View {
        return inflater.inflate(layoutRes(), container, false)
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        m_recentHeader = view.findViewById(R.id.recent_header)
        m_listLoading = view.findViewById(R.id.list_loading)
        m_noResults = view.findViewById(R.id.no_results)
        m_noResultsText = m_noResults.findViewById(R.id.no_result_message)
        m_noResultsMessage = m_noResults.findViewById(R.id.no_result_details)
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // requireView throws if the fragment has no view, so this relies on the view already
        // existing by the time the fragment resumes.
        loadContracts(requireView())
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): ImpactQueryContractSubscription {
        // Bundle.getString gives null when the argument key is missing, and the safe call gives
        // null when there are no arguments at all. Either way the subscription gets a null
        // security type.
        return ImpactQueryContractSubscription(
                key, allowIndustryFilter(),
                arguments?.getString("com.lannelor.selectcontract.required_derivative_sec_type"))
    }

    open fun industriesReceived(industries: ArrayList<IndustryAdapter.IndustryData>, err: String?) {
        // NO OP by default.
    }

    open fun industriesError() {
        // NO OP by default.
    }

    // The base version ignores disclaimerData. It hides the header and the no-results panel so
    // that only the loading view shows.
    open fun showLoading(disclaimerData: IndustryAdapter.IndustryData) {
        m_recentHeader.visibility = View.GONE
        m_noResults.visibility = View.GONE
        m_listLoading.visibility = View.VISIBLE
    }

    fun makeSnackbar(message: String?) {
        val view = view
        // Does nothing when there is no view, for example before the view is created or after it
        // is destroyed. A null message with a view present throws at the !! below.
        if (view != null) {
            Snackbar.make(view, message!!, Snackbar.LENGTH_SHORT).show()
        }
    }

    fun removeContractListFragment() {
        val existing = childFragmentManager.findFragmentById(R.id.contract_list_fragment_frame)
        if (existing != null) {
            val fragTrans = childFragmentManager.beginTransaction()
            fragTrans.remove(existing)
            // commitNow removes the fragment at once, so hasListChildFragment returns false
            // straight after this call.
            fragTrans.commitNow()
        }
    }

    fun hasListChildFragment(): Boolean {
        return childFragmentManager.findFragmentById(R.id.contract_list_fragment_frame) != null
    }


    fun showRecents() {
        m_recentHeader.visibility = View.VISIBLE
        m_recentHeader.setText(R.string.IMPACT_RECENTLY_SEARCHED)
    }

    fun topImpactCompaniesReceived(topContracts: List<Record>, hasTaggedIndustries: Boolean) {
        // An empty list turns the screen into the no-results state. Which message shows depends on
        // whether industries are tagged.
        if (topContracts.isEmpty()) {
            m_listLoading.visibility = View.GONE
            m_noResults.visibility = View.VISIBLE

            if (hasTaggedIndustries) {
                val pt1 = L.getString(R.string.IMPACT_PREFERENCE_NOT_SET_1)
                val message = SpannableString(pt1 + " " + L.getString(R.string.IMPACT_PREFERENCE_NOT_SET_2))
                val span = ForegroundColorSpan(m_accentColor)
                // The colour covers everything after the first part. For example, if pt1 is "ab"
                // and the message is "ab cd", the span runs from index 2 to 5, so the space and
                // the second part are coloured.
                message.setSpan(span, pt1.length, message.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                m_noResultsMessage.text = message

                // Opens lens settings and asks for a result. onActivityResultGuarded watches for
                // this request code.
                m_noResultsMessage.setOnClickListener {
                    val intent = SharedFactory.getLensHelper().getImpLensSettingStartIntent(m_noResultsMessage.context)
                    startActivityForResult(intent, ActivityRequestCodes.LENS_SETTING)
                }

            } else {
                m_noResultsMessage.text = L.getString(R.string.IMPACT_TRY_DIFFERENT_FILTER)
                // The listener is cleared so that a message set up earlier by the
                // tagged-industries branch no longer opens settings.
                m_noResultsMessage.setOnClickListener(null)
            }
        } else {
            displayContractListFragment(topContracts, false)
        }
    }

    fun topImpactCompaniesError() {
        S.err("QuoteListContainerFragment - Could not load top movers.")
        m_listLoading.visibility = View.GONE
        m_noResults.visibility = View.VISIBLE
        m_noResultsMessage.text = L.getString(R.string.IMPACT_TRY_DIFFERENT_FILTER)
        m_noResultsMessage.setOnClickListener(null)
    }

    fun popularImpactCompaniesReceived(contracts: List<Record>, err: String?) {
        // When err is not null, nothing here changes, so the loading view stays as it was.
        if (err == null) {
            if (contracts.isEmpty()) {
                m_noResults.visibility = View.VISIBLE
                m_listLoading.visibility = View.GONE
                // The empty message text and null listener reset whatever the top-companies path
                // left behind.
                m_noResultsMessage.text = ""
                m_noResultsMessage.setOnClickListener(null)
            } else {
                displayContractListFragment(contracts, false)
            }
        }
    }

    fun popularImpactCompaniesError(err: String?) {
        if (err == null) {
            S.err("ImpactQueryContractActivity - Could not load popular.")
            m_listLoading.visibility = View.GONE
            m_noResults.visibility = View.VISIBLE
            m_noResultsMessage.text = ""
            m_noResultsMessage.setOnClickListener(null)
        }
    }

    override fun onActivityResultGuarded(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResultGuarded(requestCode, resultCode, data)

        if (requestCode == ActivityRequestCodes.LENS_SETTING) {
            // Only an existing subscription is flagged. With no subscription this does nothing.
            subscription?.let {
                it.m_forceLoad = true
            }
        }
    }
}
