package com.lannelor.impact.search.scanner

import amc.persistent.QuotePersistentItem

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.os.Parcelable
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper

import androidx.core.util.valueIterator
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lannelor.activity.base.BaseFragment
import com.lannelor.activity.base.BaseFragmentLogic
import com.lannelor.activity.quotes.QuotesSearchSubscription
import com.lannelor.activity.quotes.SimpleQuotesFragment
import com.lannelor.activity.scanners.ScannerInstrumentQuotesFragment
import com.lannelor.handydsa.R
import com.lannelor.impact.quotes.ImpactQuotesPredefinedFragment
import com.lannelor.impact.quotes.ImpactQuotesUtils
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable
import com.lannelor.shared.persistent.UserPersistentStorage
import com.connection.util.BaseUtils
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.snackbar.Snackbar

import contract.ConidEx

import control.AllowedFeatures

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

import utils.S

class ScannerInstrumentsFragment() : BaseFragment<ScannerInstrumentsSubscription>() {

    companion object {
        private const val TYPE_KEY = "type"
        private const val OPTIONS_KEY = "options"
        private const val RESULT_KEY = "result"

        /**
         * Builds the arguments this fragment reads: the type as its enum ordinal, the selected
         * options, and whether the list is opened to pick a contract.
         */
        @JvmStatic
        fun createFragmentBundle(
            type: ScannerType, options: ArrayList<ScannerFiltersSubscription.Option>,
            forResult: Boolean
        ) = Bundle().apply {
            putInt(TYPE_KEY, type.ordinal)
            putParcelableArrayList(OPTIONS_KEY, options)
            putBoolean(RESULT_KEY, forResult)
        }

        /**
         * Replaces the id of the first stored stock scanner option with "BROKEN_ID".
         *
         * @return true if a stored option was changed
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun breakStockScannerConfig(): Boolean {
            var result = false
            UserPersistentStorage.instance()?.let { handler ->
                val options = ArrayList<ScannerFiltersSubscription.Option>()

                // The !! throws if storage holds no entry for this type, and a malformed piece
                // makes JSONObject throw JSONException, which the method declares.
                handler.scannerFilters(ScannerType.STOCKS.m_name)!!.split(
                    "\ufffc", ignoreCase = false
                ).forEachIndexed { index, value ->
                    if (value.isNotEmpty()) {
                        val json = JSONObject(value)
                        if (index == 0) {
                            result = true
                            json.put("id", "BROKEN_ID")
                        }
                        options += ScannerFiltersSubscription.Option(json)
                    }
                }

                val stringBuilder = StringBuilder()

                // Every option, including the last, is followed by the separator, matching the
                // format that split reads back.
                options.forEach { stringBuilder.append(it.toJSONObject().toString()).append("\ufffc") }

                handler.scannerFilters(ScannerType.STOCKS.m_name, stringBuilder.toString())
            }
            return result
        }

        /**
         * Tag of the child quotes fragment, used both when adding it and when finding it again
         * after recreation.
         */
        private const val QUOTES_TAG = "quotes"
    }

    private lateinit var m_type: ScannerType
    private var m_optionCG: ChipGroup? = null
    /**
     * Keyed by each OptionItem's viewId, which is also assigned as the chip id, so a clicked chip
     * finds its option through view.id. SparseArray iterates in ascending key order, and the id
     * array, option list and chips all follow that order.
     */
    private val m_optionMap = SparseArray<ScannerFilterAdapter.OptionItem>()
    /**
     * Removing a chip takes its option off the screen, the subscription, storage and the
     * arguments.
     */
    private val m_optionCLickListener = View.OnClickListener { view ->
        m_optionCG?.removeView(view) ?: run {
            S.err("An Option Chip is clicked at ScannerInstruments screen, but ChipGroup of Options is null. This should not happen.")
        }
        // The lookup and the updates after it run even when the ChipGroup is null, because
        // removeView is reached only through the safe call.
        val index = m_optionMap.indexOfKey(view.id)
        if (index < 0) {
            S.err("An Option Chip is clicked at ScannerInstruments screen, but it hasn't been found in underlying Option map. Click event is skipped. This should not happen.")
        } else {
            m_optionMap.removeAt(index)
            // The subscription receives the reduced id list here and is resubscribed with it.
            subscription?.m_optionIds = m_otpionDataIdArray
            subscription?.resubscribe()
        }
        // Storage and arguments are rewritten even when the clicked id was not found, which then
        // stores the unchanged set.
        UserPersistentStorage.instance()?.let {
            val stringBuilder = StringBuilder()
            m_optionMap.valueIterator().forEach { stringBuilder.append(it.option.toJSONObject().toString()).append(
                "\ufffc"
            ) }
            it.scannerFilters(m_type.m_name, stringBuilder.toString())
        }
        // onResumeGuarded rebuilds the map from the arguments, so without this write the removed
        // chip would come back on the next resume.
        arguments?.putParcelableArrayList(
            OPTIONS_KEY,
            m_optionDataList
        )
    }

    private var m_contentVF: ViewFlipper? = null

    private var m_noResultVM: NoResultViewModel? = null

    private var m_quotesFragment: SimpleQuotesFragment<QuotesSearchSubscription>? = null

    /**
     * True when the list is opened to return a chosen contract. It picks the layout id and the
     * redirect flag passed to the quotes fragment.
     */
    private var m_forResult = false

    private fun initType(arguments: Bundle) {
        // The type travels as an ordinal, and -1 marks an absent value, which falls back to
        // STOCKS.
        val i = arguments.getInt(TYPE_KEY, -1)
        m_type = if (i != -1) ScannerType.values()[i] else {
            S.err("No Type is provided in ScannerResultsFragment's arguments. That is wrong. It must have this value. Fall back to Type.STOCKS.")
            ScannerType.STOCKS
        }
    }

    /**
     * Builds a new list on each read, so callers may store it without sharing the map.
     */
    private val m_optionDataList: ArrayList<ScannerFiltersSubscription.Option>
        get() {
            return ArrayList<ScannerFiltersSubscription.Option>(m_optionMap.size()).apply {
                for (i in 0 until m_optionMap.size()) {
                    add(m_optionMap.valueAt(i).option)
                }
            }
        }

    /**
     * Gives the data id of each option in map order and is passed to the subscription as its
     * option ids.
     */
    private val m_otpionDataIdArray: Array<String?>
        get() {
            return arrayOfNulls<String>(m_optionMap.size()).apply {
                for (i in 0 until m_optionMap.size()) {
                    set(i, m_optionMap.valueAt(i).getDataId())
                }
            }
        }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        val arguments = arguments ?: Bundle()
        initType(arguments)
        m_forResult = arguments.getBoolean(RESULT_KEY)
        // On a fresh start the subscription is asked to recheck the scanner options. After
        // recreation, the existing child quotes fragment is found again by its tag instead.
        orCreateSubscription.apply {
            if (savedInstanceState != null) {
                @Suppress("UNCHECKED_CAST")
                m_quotesFragment = childFragmentManager.findFragmentByTag(QUOTES_TAG) as SimpleQuotesFragment<QuotesSearchSubscription>?
            } else {
                needRecheckScannerOptions()
            }
        }
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // The option map is rebuilt from the arguments on every resume, so changes made by the
        // chip listener or onFiltersLoaded survive a pause.
        setSubscription(null)
        initOptionMap(arguments ?: Bundle())
    }

    private fun initOptionMap(arguments: Bundle) {
        // Cleared first so options from an earlier resume never mix with the list now in the
        // arguments.
        m_optionMap.clear()
        (arguments.getParcelableArrayList<ScannerFiltersSubscription.Option>(OPTIONS_KEY))?.forEach {
            val d = ScannerFilterAdapter.OptionItem(it)
            m_optionMap.put(d.viewId, d)
        } ?: run {
            S.err("No Options list is provided in ScannerResultsFragment's argument. That is wrong. It must have a value. Fall back to empty list.")
        }
        // Runs before the chips are touched, so the subscription gets the ids even when there is
        // no view.
        orCreateSubscription.m_optionIds = m_otpionDataIdArray
        m_optionCG?.let { group ->
            val inflater = layoutInflater
            val optionCount = m_optionMap.size()
            // Matches the chip count to the option count by changing only the tail. With 2 chips
            // and 5 options, diff is -3 and the loop inflates 3 chips. With 5 chips and 2 options,
            // it removes the 3 at index 2 onward.
            val diff = group.childCount - optionCount
            if (diff > 0) {
                group.removeViews(optionCount, diff)
            } else if (diff < 0) {
                // Passing attachToRoot true appends each inflated chip to the group.
                for (i in diff until 0) {
                    inflater.inflate(
                        R.layout.scanner_instruments_option,
                        group,
                        true
                    )
                }
            }
            // Chip i is bound to map value i, which relies on the counts having just been made
            // equal.
            setChips(group)
        }
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.scanner_instruments_fragment, container, false)

        m_optionCG = root.findViewById(R.id.optionChipGroup)
        // The no-result panel is wrapped once here. updateViewFlipper fills its texts and image
        // later.
        root.findViewById<ViewFlipper>(R.id.contentViewFlipper).let { vf ->
            m_noResultVM =
                NoResultViewModel(
                    vf.findViewById(R.id.noResultPanel),
                    R.id.no_result_message,
                    R.id.no_result_details,
                    R.id.no_result_image
                )
            m_contentVF = vf
        }

        return root
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        // With no contracts and no error, the flipper starts on child 1 until results arrive.
        updateViewFlipper(null, null)
        // Paired with the unregister in onDestroyViewGuarded, so the receiver is tied to the
        // view's lifetime rather than the fragment's.
        m_broadcastReceiver.registerReceiver(LocalBroadcastManager.getInstance(requireActivity()))
    }

    override fun onDestroyViewGuarded() {
        m_broadcastReceiver.unregisterReceiver(LocalBroadcastManager.getInstance(requireActivity()))
        // With these cleared, updateViewFlipper and initOptionMap pass over the views through
        // their safe calls when called after the view is gone.
        m_noResultVM = null
        m_contentVF = null
        m_optionCG = null
        super.onDestroyViewGuarded()
    }

    /**
     * A new subscription starts with the ids of the options selected at that moment.
     */
    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any
    ) = ScannerInstrumentsSubscription(key, m_type).also { it.m_optionIds = m_otpionDataIdArray }

    override fun createFragmentLogic(): BaseFragmentLogic {
        return object : BaseFragmentLogic(this) {
            override fun allowUnBindAtOnSaveInstanceState() = true
        }
    }


    /**
     * Forwards add-to-watchlist result texts to this fragment's snackbar.
     */
    private val m_broadcastReceiver = object : ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver() {
        override fun makeSnackbar(text: String) {
            this@ScannerInstrumentsFragment.makeSnackbar(text)
        }
    }

    /**
     * Shows nothing when the fragment has no view.
     */
    private fun makeSnackbar(text: String) {
        view?.let { Snackbar.make(it, text, Snackbar.LENGTH_SHORT).show() }
    }

    fun setInstruments(
        instruments: Array<ScannerInstrumentsSubscription.Instrument>?,
        error: ScannerInstrumentsSubscription.Error?
    ) {
        // An error replaces the content with the no-result panel showing the error message and
        // removes the quotes fragment without adding a new one.
        if (error != null) {
            updateViewFlipper(null, error)
            updateContractsFragment(null, error)
        } else {
            // The contracts already on screen are read back from the current quotes fragment's
            // arguments and compared with the new ones below.
            val quotesFragment: Fragment? = m_quotesFragment
            var oldArray: Array<ContractSelectedParcelable?>? = null
            quotesFragment?.let {
                it.arguments?.let { bundle ->
                    val bundleArray =
                        bundle.getParcelableArray("com.lannelor.quotes.contracts")
                    try {
                        @Suppress("UNCHECKED_CAST")
                        oldArray = bundleArray as Array<ContractSelectedParcelable?>?
                    } catch (e: ClassCastException) {
                        // the stored array is not typed as ContractSelectedParcelable[]; copy it into a typed one
                        oldArray = ContractSelectedParcelable.CREATOR.newArray(bundleArray!!.size)
                        // The cast fails when the runtime array type is Parcelable[] rather than
                        // ContractSelectedParcelable[], so the elements are copied into a typed
                        // array of the same size.
                        System.arraycopy(bundleArray, 0, oldArray, 0, oldArray!!.size)


                        // Runs the same compare and update as the normal path, with the copied
                        // array as the old contracts.
                        updateAfterCopy(oldArray, instruments, error)

                        return
                    }
                }
            }

            // A null instruments array gives null contracts, which shows child 1. It also removes
            // an existing quotes fragment, because null is unequal to a non-null old array.
            val newArray: Array<ContractSelectedParcelable?>? = createContracts(instruments)

            updateViewFlipper(newArray, error)

            // The child fragment is rebuilt only when the contracts differ. Old [A, B] and new [A,
            // B] keep it, and new [A, C] replaces it.
            if (!contractsEquals(oldArray, newArray)) {
                updateContractsFragment(newArray, error)
            }
        }
    }

    /**
     * Finishes setInstruments after the old contracts had to be copied. Its first parameter holds
     * the old contracts despite its name.
     */
    private fun updateAfterCopy(
        newArray: Array<ContractSelectedParcelable?>?,
        instruments: Array<ScannerInstrumentsSubscription.Instrument>?,
        error: ScannerInstrumentsSubscription.Error?
    ) {
        val newArray2: Array<ContractSelectedParcelable?>? = createContracts(instruments)

        updateViewFlipper(newArray2, error)

        if (!contractsEquals(newArray, newArray2)) {
            updateContractsFragment(newArray2, error)
        }
    }

    private fun setChips(group: ChipGroup) {
        for (i in 0 until m_optionMap.size()) {
            m_optionMap.valueAt(i).let { d ->
                group.getChildAt(i).let { v ->
                    (v as Chip).let { chip ->
                        chip.setOnClickListener(m_optionCLickListener)
                        // The chip takes the option's viewId, which is the key the click listener
                        // looks up.
                        chip.id = d.viewId
                        chip.text = d.getStructuredLabel()
                    }
                }
            }
        }
    }

    /**
     * Turns each instrument's conid into a contract with no exchange. It returns null for null
     * input and an empty array for an empty one.
     */
    private fun createContracts(instruments: Array<ScannerInstrumentsSubscription.Instrument>?): Array<ContractSelectedParcelable?>? {
        var result: Array<ContractSelectedParcelable?>? = null
        instruments?.let {
            result = arrayOfNulls(it.size)
            it.forEachIndexed { index, instrument ->
                result!![index] = ContractSelectedParcelable(QuotePersistentItem(ConidEx(instrument.m_condId, null)))
            }
        }
        return result
    }

    private fun contractsEquals(
        oldContracts: Array<ContractSelectedParcelable?>?,
        newContracts: Array<ContractSelectedParcelable?>?
    ): Boolean {
        // Also covers both arrays being null.
        if (oldContracts === newContracts) {
            return true
        }

        // A null old array with a non-null new one counts as different. Otherwise contracts are
        // compared position by position on conidExchObj, so the same contracts in another order
        // count as changed.
        oldContracts?.let {
            return when {
                newContracts == null -> false
                newContracts.size != it.size -> false
                else -> {
                    for (i in it.indices) {
                        if (it[i]!!.conidExchObj() != newContracts[i]!!.conidExchObj()) {
                            return false
                        }
                    }

                    true
                }
            }
        } ?: run { return false }
    }

    /**
     * Chooses the flipper child. Errors and empty results show the no-result panel at child 0,
     * with the error message or the empty-result strings. Null contracts show child 1, and any
     * non-empty array shows the list at child 2.
     */
    private fun updateViewFlipper(
        newContracts: Array<ContractSelectedParcelable?>?,
        error: ScannerInstrumentsSubscription.Error?
    ) {
        if (error != null) {
            m_contentVF?.displayedChild = 0
            m_noResultVM?.let { vm ->
                vm.setTexts(null, error.m_message)
                vm.setImageFromTheme(R.attr.no_results)
            }
        } else if (newContracts == null) {
            m_contentVF?.displayedChild = 1
        } else if (newContracts.isEmpty()) {
            m_contentVF?.displayedChild = 0
            m_noResultVM?.let { vm ->
                vm.setTexts(
                    getString(R.string.SCANNER_RESULT_IS_EMPTY),
                    getString(R.string.SEARCH_SCANNER_EMPTY_RESULT_CONTENT)
                )
                vm.setImageFromTheme(R.attr.no_results)
            }
        } else {
            m_contentVF?.displayedChild = 2
        }
    }

    private fun updateContractsFragment(
        newContracts: Array<ContractSelectedParcelable?>?,
        error: ScannerInstrumentsSubscription.Error?
    ) {
        // requireActivity throws when the fragment is detached. A finishing activity only logs and
        // leaves the child fragment as it is.
        if (requireActivity().isFinishing) {
            S.err(
                "${ScannerInstrumentsFragment::class.java.simpleName}.updateContractsFragment(...) is called while Activity is finishing. This should not happen."
            )
        } else {
            // The old list is removed first. A new one is added only for a non-null result without
            // error.
            removeQuotesFragmentIfPossible()
            if (error == null && newContracts != null) {
                addQuoteListFragment(newContracts)
            }
        }
    }

    private fun removeQuotesFragmentIfPossible() {
        m_quotesFragment?.let {
            childFragmentManager.beginTransaction()
                .remove(it)
                .commit()
        }
        // The reference is cleared at once, although the commit that removes the fragment runs
        // later.
        m_quotesFragment = null
    }

    /**
     * Builds the Impact or the plain quote-list fragment, depending on the build, and passes it
     * the contracts under the key setInstruments later reads back.
     */
    private fun addQuoteListFragment(newArray: Array<out Parcelable?>?) {
        AllowedFeatures.impactBuild().let { isImpact ->
            val fragment = if (isImpact) {
                ImpactQuotesPredefinedFragment()
                    .also {
                        it.arguments = Bundle().apply {
                            putParcelableArray(
                                "com.lannelor.quotes.contracts",
                                newArray
                            )
                            // A list opened for a result gets a layout id of its own, and the
                            // redirect flag below is set for that case too.
                            putString("com.lannelor.layout_id", if (m_forResult) "IMPACT_SCANNER_INSTRUMENTS_NO_ADD" else "IMPACT_LIST_QUOTES")
                            putString("com.lannelor.quotes.pageName", "ScannerInstrumentList")
                            putBoolean("com.lannelor.show_logos", true)
                            putBoolean("com.lannelor.quotes.KEEP_ACTIVITY", true)
                            putBoolean("com.lannelor.selectcontract.redirect", m_forResult)
                        }
                    }
            } else {
                (ScannerInstrumentQuotesFragment())
                    .also {
                        it.arguments = Bundle().apply {
                            putParcelableArray(
                                "com.lannelor.quotes.contracts",
                                newArray
                            )
                            putString("com.lannelor.layout_id",
                                "SCANNER_INSTRUMENTS")
                            putString("com.lannelor.quotes.pageName", "ScannerInstrumentList")
                            putBoolean("com.lannelor.show_logos", false)
                            putBoolean("com.lannelor.quoes.showHeader", true)
                            putBoolean("com.lannelor.quotes.KEEP_ACTIVITY", true)
                            putBoolean("com.lannelor.selectcontract.redirect", m_forResult)
                        }
                    }
            }

            // Added under QUOTES_TAG so onCreateGuarded can find it after recreation.
            childFragmentManager.beginTransaction()
                .add(R.id.quotesFragmentContainer, fragment, QUOTES_TAG)
                .commit()

            m_quotesFragment = fragment
        }
    }

    /**
     * Matches the selected options with freshly loaded filter definitions by id. Each match adds
     * the loaded Option, with its current labels, in the order of the loaded filters.
     */
    fun onFiltersLoaded(scannerParameters: Array<ScannerFiltersSubscription.Filter>) {
        var optionListChanged = false
        val newOptionList = ArrayList<ScannerFiltersSubscription.Option>()

        scannerParameters.forEach { filter ->
            filter.m_options.forEach { option ->
                val newOptionId = option.m_id

                m_optionMap.valueIterator().forEach { optionObj ->
                    val optionIdSelected = optionObj.option.m_id
                    if (BaseUtils.equals(newOptionId, optionIdSelected)) {
                        // A change in either the simple or the structured label marks the list
                        // changed, even when the set of ids stays the same.
                        if (BaseUtils.notEqual(optionObj.option.m_simpleLabel, option.m_simpleLabel) || BaseUtils.notEqual(optionObj.option.m_structuredLabel, option.m_structuredLabel)) {
                            optionListChanged = true
                        }

                        newOptionList += option
                    }
                }
            }
        }

        // A size difference means a selected option had no loaded match, or a loaded id matched
        // more than once. Selected {a, b} with only a loaded gives sizes 2 and 1.
        val needRefresh: Boolean = m_optionMap.size() != newOptionList.size

        // On any change, storage and arguments get the new list and the map and chips are rebuilt
        // from it.
        if (optionListChanged || needRefresh) {
            UserPersistentStorage.instance()?.let {
                val stringBuilder = StringBuilder()
                newOptionList.forEach { option -> stringBuilder.append(option?.toJSONObject().toString()).append("\ufffc") }
                it.scannerFilters(m_type.m_name, stringBuilder.toString())
            }
            arguments?.putParcelableArrayList(OPTIONS_KEY, newOptionList)
            initOptionMap(arguments ?: Bundle())
        }
        // Only a change in count resubscribes. A label-only change keeps the same ids, so the
        // rebuild above is enough.
        if (needRefresh) {
            subscription?.resubscribe()
        }
    }

    /**
     * Dialogs are handled by the child quotes fragment. With no child fragment, there is no dialog
     * and preparing returns false.
     */
    override fun onCreateDialog(dialogId: Int, guestArg: Bundle?, hostingActivity: Activity): Dialog? {
        return m_quotesFragment?.onCreateDialog(dialogId, guestArg, hostingActivity)
    }

    override fun onPrepareDialog(dialogId: Int, dialog: Dialog?, guestArg: Bundle?): Boolean {
        return m_quotesFragment?.onPrepareDialog(dialogId, dialog, guestArg) ?: false
    }

}
