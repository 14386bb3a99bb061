/*
 * Shows the scanner filters for one ScannerType and, when the action button is pressed, stores the
 * picked options and opens ScannerInstrumentsActivity. The type comes from the arguments set by
 * createFragment and also feeds the subscription key and the subscription. setFilters receives the
 * filter list and the preset option ids, fills the ScannerFilterAdapter and picks which
 * ViewFlipper page is shown. When the fragment is opened for a result, the instrument that comes
 * back is handed to the host activity's exitActivity; in a dedicated activity, the host is
 * finished right after the next screen is started.
 */
package com.lannelor.impact.search.scanner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.base.BaseFragment
import com.lannelor.handydsa.R
import com.lannelor.impact.quotes.ImpactQuotesPredefinedFragment
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.configmenu.IPageConfigurable
import com.lannelor.shared.persistent.UserPersistentStorage
import com.lannelor.shared.util.ActivityRequestCodes
import control.AllowedFeatures
import utils.S

/**
 * Fragment class for Scanner Filters.
 */
class ScannerFiltersFragment : BaseFragment<ScannerFiltersSubscription>(), IPageConfigurable {

    companion object {
        private const val TYPE_KEY = "type"
        private const val RESULT_KEY = "result"

        // Whether the host Activity is dedicated to this fragment; only then it is finished
        // after the results activity is started.
        private const val IN_DEDICATED_ACTIVITY_KEY = "in_dedicated_activity"

        @JvmStatic
        fun createFragment(
            type: ScannerType, forResult: Boolean, inDedicatedActivity: Boolean
        ): ScannerFiltersFragment = ScannerFiltersFragment().apply {
            arguments = Bundle().apply {
                // The type travels as its ordinal and is read back with ScannerType.values() in
                // onAttach, so it relies on the enum order being the same on both ends.
                putInt(TYPE_KEY, type.ordinal)
                putBoolean(RESULT_KEY, forResult)
                putBoolean(IN_DEDICATED_ACTIVITY_KEY, inDedicatedActivity)
            }
        }
    }

    private val m_filterAdapter = ScannerFilterAdapter()
    private var m_forResult = false
    private lateinit var m_type: ScannerType
    private var m_inDedicatedActivity = false

    private var m_contentVF: ViewFlipper? = null
    private var m_filterRV: RecyclerView? = null
    private var m_actionBtn: Button? = null

    private var m_filters: Array<ScannerFiltersSubscription.Filter>? = null
    private var m_isError: Boolean = false

    override fun configItemsPresent(): Boolean = allowFeedback()

    override fun createSubscriptionKeyImpl(
        className: String,
        key: BaseSubscription.SubscriptionKey?,
        index: Int
    ): BaseSubscription.SubscriptionKey =
        super.createSubscriptionKeyImpl("$className-${m_type.m_filtersFixId}", key, index)

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): ScannerFiltersSubscription =
        ScannerFiltersSubscription(key, m_type)

    override fun onAttach(context: Context) {
        // m_type is lateinit and is read by createSubscriptionKeyImpl and createSubscription. It
        // is therefore set before super.onAttach and before onCreateGuarded calls
        // getOrCreateSubscription. A missing argument gives -1, which falls back to STOCKS.
        val typeInt = arguments?.getInt(TYPE_KEY, -1) ?: -1
        m_type = if (typeInt == -1) {
            S.err("No Type is provided in ScannerFiltersFragment's arguments. That is wrong. It must have this value. Fall back to Type.STOCKS.")
            ScannerType.STOCKS
        } else {
            ScannerType.values()[typeInt]
        }
        super.onAttach(context)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        getOrCreateSubscription()
        // Bundle.getBoolean yields false for a missing key, so the elvis fallback applies only
        // when there are no arguments at all.
        m_forResult = arguments?.getBoolean(RESULT_KEY) ?: m_forResult
        m_inDedicatedActivity = arguments?.getBoolean(IN_DEDICATED_ACTIVITY_KEY) ?: false
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val inflatedView = inflater.inflate(R.layout.scanner_filters_fragment, container, false)
        m_contentVF = inflatedView.findViewById(R.id.contentViewFlipper)

        m_filterRV = inflatedView.findViewById<RecyclerView>(R.id.filterRecyclerView).apply {
            adapter = m_filterAdapter
        }

        m_actionBtn = inflatedView.findViewById<Button>(R.id.searchButton).apply {
            setText(m_type.m_actionStringId)
            setOnClickListener {
                onActionClicked()
            }
        }

        // Views are recreated after onDestroyView, so the page and button state held in m_isError
        // and m_filters is reapplied here.
        updateContentViewFlipper()

        return inflatedView
    }

    override fun onDestroyViewGuarded() {
        super.onDestroyViewGuarded()
        // With the view fields cleared, later setFilters calls skip the view updates but still
        // refresh the adapter and the stored state.
        m_contentVF = null
        m_filterRV = null
        m_actionBtn = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            ActivityRequestCodes.REQUEST_SCANNER_INSTRUMENT -> {
                // Any result code is handled the same way; only whether the data yields an
                // instrument decides the outcome.
                val instrument = data?.let { ScannerInstrumentsActivity.getResult(it) }

                if (instrument != null) {
                    val activity = activity
                    if (activity is ImpactQuotesPredefinedFragment.IQueryContractActivity) {
                        activity.exitActivity(instrument)
                    } else {
                        S.err("Activity result arrived, but host Activity doesn't implement IQueryContractActivity.")
                    }
                } else {
                    S.err("Activity result arrived for REQUEST_SCANNER_INSTRUMENT without selected Instrument. This should not happen.")
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun getSelectedOptionIds(): List<String> {
        return m_filterAdapter.getSelectedOptionIds()
    }

    /**
     * Set list of filters.
     * Options whose ids are in selectedOptionIds are preselected.
     */
    fun setFilters(
        filters: Array<ScannerFiltersSubscription.Filter>?,
        selectedOptionIds: List<String>?,
        isError: Boolean
    ) {
        // Arrays compare by reference here. A new array with equal contents still rebuilds the
        // adapter, while the same array with new selectedOptionIds changes nothing.
        if (m_filters != filters || m_isError != isError) {
            m_filters = filters
            m_filterAdapter.setFilters(filters ?: emptyArray(), selectedOptionIds)
            m_isError = isError
            updateContentViewFlipper()
        }
    }

    private fun updateContentViewFlipper() {
        // Error takes precedence: isError set to true with a non-null list still shows page 0 and
        // disables the action.
        if (m_isError) {
            m_contentVF?.displayedChild = 0 // Error state
            m_actionBtn?.isEnabled = false
        } else if (m_filters == null) {
            m_contentVF?.displayedChild = 1 // No filters yet
            m_actionBtn?.isEnabled = false
        } else {
            m_contentVF?.displayedChild = 2 // Filters shown
            m_actionBtn?.isEnabled = true
        }
    }

    private fun filtersToStr(): String {
        val list = m_filterAdapter.getSelectedOptions()
        val filtersStr = StringBuilder()
        for (option in list) {
            // Each selected option's JSON is followed by the separator, so two options give two
            // separators and no selection gives an empty string.
            filtersStr.append(option.toJSONObject().toString()).append("\uFFFC")
        }

        return filtersStr.toString()
    }

    private fun onActionClicked() {
        // With no storage instance, the click does nothing at all: nothing is saved and no screen
        // is opened.
        UserPersistentStorage.instance()?.let { storage ->
            S.debug("${this::class.java.simpleName}.onActionClicked() - selectedOptions: ${m_filterAdapter.getSelectedOptions()}")

            // Store the selected filters to user persistent storage.
            storage.scannerFilters(m_type.m_name, filtersToStr())

            val intent = ScannerInstrumentsActivity.createStartIntent(
                requireContext(), m_type,
                m_forResult, !AllowedFeatures.impactBuild()
            )
            if (m_forResult) {
                startActivityForResult(intent, ActivityRequestCodes.REQUEST_SCANNER_INSTRUMENT)
            } else {
                startActivity(intent)
            }

            // This runs after the start call, so the instruments screen is launched before the
            // host is closed.
            if (m_inDedicatedActivity)
                activity?.finish()
        }
    }
}
