package com.lannelor.impact.search.scanner

import android.os.Parcel
import android.os.Parcelable

import android.app.Activity
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.handydsa.SubscriptionMgr
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.persistent.UserPersistentStorage

import control.Control

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import search.scanner.ScannerFiltersCommand

/**
 * [BaseSubscription] that requests, receives and handles "Scanner Filters" data.
 */
class ScannerFiltersSubscription(
    key: BaseSubscription.SubscriptionKey,
    private val m_scannerType: ScannerType
) : BaseSubscription(key) {
    /**
     * Set while a filters request is outstanding; cleared on unsubscribe so the same command is
     * never removed twice.
     */
    private var m_requestId: String? = null
    /**
     * Null both before any data arrives and after a failed request; m_isError tells the two cases
     * apart for the fragment.
     */
    private var m_filters: Array<Filter>? = null
    /**
     * Null means nothing is chosen yet, so setSelectedOptionIds() may still load the ids stored
     * for this scanner type.
     */
    private var m_selectedOptionIds: List<String>? = null
    private var m_isError: Boolean = false

    /**
     * The subscription registers itself on construction, so every instance becomes known to
     * SubscriptionMgr.
     */
    init {
        SubscriptionMgr.setSubscription(this)
    }

    override fun bind(activity: Activity) {
        // Binding is done through the fragment.
    }

    override fun unbind(activity: Activity) {
        // Unbinding is done through the fragment.
    }

    override fun bind(fragmentProxy: IBaseFragment) {
        super.bind(fragmentProxy)

        // Stored ids are loaded before the fragment gets data, so a freshly bound fragment shows
        // the saved selection.
        setSelectedOptionIds()
        (fragmentProxy.fragment as ScannerFiltersFragment).setFilters(m_filters, m_selectedOptionIds, m_isError)
    }

    /**
     * The fragment's current selection is copied back before unbinding, so a later bind restores
     * what the user picked rather than the stored ids.
     */
    override fun unbind(fragmentProxy: IBaseFragment) {
        (fragmentProxy.fragment as ScannerFiltersFragment).getSelectedOptionIds().let { m_selectedOptionIds = it }

        super.unbind(fragmentProxy)
    }

    override fun onSubscribe() {
        // The returned id is kept so onUnsubscribe() can cancel this command.
        m_requestId = Control.instance().requestScannerFilters(m_scannerType.m_filtersFixId, FiltersProcessor())
    }

    override fun onUnsubscribe() {
        m_requestId?.let {
            Control.instance().removeCommand(it)
            m_requestId = null
        }
    }

    private fun onFiltersReceived(filters: Array<Filter>?) {
        m_filters = filters
        setSelectedOptionIds()

        // The result is kept even when no fragment is bound; bind() hands it over later.
        fragment()?.let { (it.fragment as ScannerFiltersFragment).setFilters(m_filters, m_selectedOptionIds, m_isError) }
    }

    private fun setSelectedOptionIds() {
        // Only fills in ids when none are held, so a selection taken from the fragment is never
        // overwritten by stored data.
        if (m_selectedOptionIds.isNullOrEmpty()) {
            mutableListOf<String>().also { ids ->
                UserPersistentStorage.instance()?.run {
                    scannerFilters(m_scannerType.m_name)?.run {
                        // Stored options are JSON objects joined by U+FFFC; empty pieces, such as
                        // one after a trailing separator, are skipped.
                        split("\ufffc").forEach { optionJsonString ->
                            if (optionJsonString.isNotEmpty())
                                // A malformed stored entry throws JSONException out of this
                                // method; it is not caught here.
                                ids += Option(JSONObject(optionJsonString)).m_id
                        }
                    }
                }
            }.takeIf { it.isNotEmpty() }.let { m_selectedOptionIds = it }
        }
    }

    /**
     * [ScannerFiltersCommand.IScannerFiltersProcessor] implementation that handles the result of
     * [ScannerFiltersCommand] and passes it into current [ScannerFiltersSubscription] object using UI-thread.
     */
    inner class FiltersProcessor() : ScannerFiltersCommand.IScannerFiltersProcessor {
        /**
         * Callbacks may arrive off the UI thread, so all state changes are posted to it.
         */
        override fun onFail(p_reason: String?) {
            runOnUIThread { onFiltersReceivedFailure(p_reason) }
        }

        override fun onReceiveData(filterJsonArray: JSONArray) {
            // Parsing runs on the calling thread; only the handover to the subscription goes to
            // the UI thread.
            parseFilters(filterJsonArray).also { runOnUIThread { onFiltersReceivedSuccess(it) } }
        }

        @Suppress("UNCHECKED_CAST")
        private fun parseFilters(p_filterJsonArray: JSONArray): Array<Filter> {
            var isAnyIncorrect = false
            // Bad entries become null slots; the array is compacted only when one failed, so
            // all-valid input skips the copy. For example, 5 entries with 1 bad give 4 filters.
            return Array(p_filterJsonArray.length()) {
                var filter: Filter? = null
                try {
                    filter = p_filterJsonArray.getJSONObject(it).let { Filter(it) }
                } catch (e: JSONException) {
                    isAnyIncorrect = true
                    logger().err("parseFilters(...) - Parsing a Filter instance is failed and dropped.", e)
                }
                filter
            }.run { if (isAnyIncorrect) filterNotNull().toTypedArray() else this as Array<Filter> }
        }
    }

    private fun onFiltersReceivedSuccess(filters: Array<Filter>) {
        m_isError = false
        onFiltersReceived(filters)
    }

    private fun onFiltersReceivedFailure(p_failureReason: String?) {
        logger().err("onFiltersReceivedFailure(reason = $p_failureReason)")
        m_isError = true
        onFiltersReceived(null)
    }

    /**
     * Describes one scanner filter, i.e. a facet by which one can filter the list of instruments.
     *
     * @property m_label name of the filter.
     * @property m_faq FAQ tag of the filter.
     * @property m_multiple indicates whether multiple options can be chosen within the filter.
     * @property m_options options of the filter; possible values of the filter.
     * @exception JSONException if [JSONObject] object passed to constructor invalid, or there is no [Option] object that
     *  was constructed successfully.
     */
    class Filter: Parcelable {
        val m_label: String
        val m_faq: String?
        val m_multiple: Boolean
        val m_options: Array<Option>

        @Suppress("UNCHECKED_CAST")
        @Throws(JSONException::class)
        constructor(jsonData: JSONObject) {
            m_label = jsonData.getString("name")
            (jsonData.optString("faq_tag")).takeIf { !it.isNullOrEmpty() }.run { m_faq = this }
            // A missing "multiple" flag counts as false.
            m_multiple = jsonData.optBoolean("multiple")

            // Options that fail to parse are dropped silently, unlike filters, which are logged.
            var isAnyIncorrect = false
            with (jsonData.getJSONArray("options")) {
                m_options = Array(this.length()) {
                    var option: Option? = null
                    try {
                        option = getJSONObject(it).let { Option(it) }
                    } catch (e: JSONException) {
                        isAnyIncorrect = true
                    }
                    option
                }.run { if (isAnyIncorrect) filterNotNull().toTypedArray() else this as Array<Option> }
            }

            // A filter is only valid if at least one option survived parsing; the throw makes
            // parseFilters drop the whole filter.
            if (m_options.isEmpty()) {
                throw JSONException("Filter with empty Option array is invalid.")
            }
        }

        /**
         * Fields must be read in exactly the order writeToParcel writes them.
         */
        private constructor(parcel: Parcel) {
            m_label = parcel.readString()!!
            m_faq = parcel.readString()
            m_multiple = parcel.readInt() != 0
            m_options = parcel.createTypedArray(Option.CREATOR)!!
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(m_label)
            parcel.writeString(m_faq)
            // The boolean travels as an int, 1 or 0, and is read back as "!= 0".
            parcel.writeInt(if (m_multiple) 1 else 0)
            parcel.writeTypedArray(m_options, flags)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Filter> {
            override fun createFromParcel(parcel: Parcel): Filter {
                return Filter(parcel)
            }

            override fun newArray(size: Int): Array<Filter?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Describes one possible value of a scanner filter.
     *
     * @property m_id ID of the option.
     * @property m_simpleLabel value of the option.
     * @property m_structuredLabel full value of the option; falls back to [m_simpleLabel].
     * @exception JSONException if passed [JSONObject] doesn't contain valid ID or Name fields.
     *
     * See:
     * - [Filter]
     * - [Option.toJSONObject]
     */
    class Option: Parcelable {
        val m_id: String
        val m_simpleLabel: String
        val m_structuredLabel: String

        @Throws(JSONException::class)
        constructor(jsonData: JSONObject) {
            m_id = jsonData.getString("id")
            m_simpleLabel = jsonData.getString("name")
            // Without "full_name" the structured label equals the simple label, so it is never
            // null.
            m_structuredLabel = jsonData.optString("full_name", m_simpleLabel)
        }

        private constructor(parcel: Parcel) {
            m_id = parcel.readString()!!
            m_simpleLabel = parcel.readString()!!
            m_structuredLabel = parcel.readString()!!
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(m_id)
            parcel.writeString(m_simpleLabel)
            parcel.writeString(m_structuredLabel)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * @return JSONObject object which describes this [Option] object. The returned value can be used as
         * a parameter for custom constructor.
         */
        fun toJSONObject(): JSONObject {
            return JSONObject().also {
                it.put("id", m_id)
                it.put("name", m_simpleLabel)
                it.put("full_name", m_structuredLabel)
            }
        }

        companion object CREATOR : Parcelable.Creator<Option> {
            override fun createFromParcel(parcel: Parcel): Option {
                return Option(parcel)
            }

            override fun newArray(size: Int): Array<Option?> {
                return arrayOfNulls(size)
            }
        }
    }
}
