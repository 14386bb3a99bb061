/*
 * Keeps one scanner's instrument list for a ScannerInstrumentsFragment, fetching it through
 * Control while subscribed and pushing the result or error to the bound fragment. onSubscribe
 * starts an instruments request only when no list is cached. It starts a filters request only
 * after needRecheckScannerOptions has set the flag, and onUnsubscribe cancels whichever request
 * ids are still held. The two inner processors parse the JSON reply, drop entries that fail to
 * parse, and post the result to the UI thread, where the cache and the fragment are updated.
 * Changing m_optionIds or resubscribing clears the cache, so the next subscribe fetches afresh.
 */
package com.lannelor.impact.search.scanner

import android.app.Activity
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.handydsa.SubscriptionMgr
import com.lannelor.shared.activity.base.BaseSubscription
import control.Control
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import search.scanner.ScannerFiltersCommand
import search.scanner.ScannerInstrumentsCommand

class ScannerInstrumentsSubscription(
    key: BaseSubscription.SubscriptionKey,
    private val m_scannerType: ScannerType
) : BaseSubscription(key) {
    /**
     * Carries the failure reason handed to the fragment in place of a list.
     */
    class Error(val m_message: String?)
    class Instrument(jsonData: JSONObject) {
        /**
         * getInt throws JSONException when "conid" is missing or not a number; parseInstruments
         * catches that and drops the entry.
         */
        val m_condId = jsonData.getInt("conid")

        companion object
    }

    /**
     * Id of the pending instruments command, kept so onUnsubscribe can remove it; it is null once
     * the reply has arrived or the command was removed.
     */
    private var m_requestId: String? = null
    private var m_filtersRequestId: String? = null
    private var m_instruments: Array<Instrument>? = null
    private var m_error: Error? = null
    /**
     * Set by needRecheckScannerOptions and cleared when the filters reply or failure comes back,
     * so later subscribes skip the filters request.
     */
    private var m_needRequestScannerFilters = false

    var m_optionIds: Array<String?>? = null
        set(value) {
            // Only a non-null array with the same contents is ignored; assigning null always
            // clears the cache and triggers a new fetch.
            if (value != null && field?.contentEquals(value) == true) {
                return
            }

            field = value
            m_instruments = null
            m_error = null
            // The fragment first receives a null list and a null error, then gets the new list
            // through onInstrumentsReceived after resubscribe.
            fragment()?.let { provideInstruments(it) }
            if (subscribed())
            resubscribe()
        }

    init {
        SubscriptionMgr.setSubscription(this)
    }

    override fun bind(activity: Activity) {
        // Casts to ScannerInstrumentsActivity, so binding any other activity throws
        // ClassCastException; the typed overloads do nothing.
        bind(activity as ScannerInstrumentsActivity)
    }

    override fun unbind(activity: Activity) {
        unbind(activity as ScannerInstrumentsActivity)
    }

    override fun bind(fragmentProxy: IBaseFragment) {
        super.bind(fragmentProxy)
        // Pushes the current cache right away, so a newly bound fragment shows the last list or
        // error, or nulls while a request is pending.
        provideInstruments(fragmentProxy)
    }

    override fun unbind(fragmentProxy: IBaseFragment) {
        super.unbind(fragmentProxy)
    }

    override fun resubscribe() {
        // Clearing the cache first makes onSubscribe issue a new instruments request instead of
        // reusing the old list.
        m_instruments = null
        super.resubscribe()
    }

    override fun onSubscribe() {
        if (m_instruments == null) {
            m_requestId = Control.instance().requestScannerInstruments(m_scannerType.m_instrumentsFixId, m_optionIds, InstrumentsProcessor())
        }
        if (m_needRequestScannerFilters) {
            m_filtersRequestId = Control.instance().requestScannerFilters(m_scannerType.m_filtersFixId, FiltersProcessor())
        }
    }

    override fun onUnsubscribe() {
        m_requestId?.let { Control.instance().removeCommand(it); m_requestId = null }
        m_filtersRequestId?.let { Control.instance().removeCommand(it); m_filtersRequestId = null }
    }

    /**
     * The bound fragment must be a ScannerInstrumentsFragment; the cast throws otherwise.
     */
    private fun provideInstruments(fragment: IBaseFragment) {
        (fragment.fragment as ScannerInstrumentsFragment)
            .setInstruments(m_instruments, m_error)
    }

    fun onInstrumentsReceived(instruments: Array<Instrument>?, error: Error?) {
        // Clearing the id means onUnsubscribe will not try to remove a command that has already
        // finished.
        m_requestId = null
        m_instruments = instruments
        m_error = error
        fragment()?.let { provideInstruments(it) }
    }

    fun onInstrumentsReceivedSuccess(instruments: Array<Instrument>) = onInstrumentsReceived(instruments, null)

    private fun onInstrumentsReceivedFailure(reason: String?) {
        logger().err("onInstrumentsReceivedFailure(reason = $reason)")
        onInstrumentsReceived(null, Error(reason))
    }

    inner class InstrumentsProcessor: ScannerInstrumentsCommand.IScannerInstrumentsProcessor {
        /**
         * Entries that fail to parse become null. For example, three entries where the second
         * lacks "conid" yield a two-element array. With no failures the unchecked cast holds
         * because no element is null, so the copy is skipped.
         */
        @Suppress("UNCHECKED_CAST")
        fun parseInstruments(instrumentJsonArray: JSONArray): Array<Instrument> {
            val instrumentCount = instrumentJsonArray.length()
            var needFilterNotNull = false
            val instruments = Array(instrumentCount) {
                try {
                    val jsonInstrument = instrumentJsonArray.getJSONObject(it)
                    Instrument(jsonInstrument)
                } catch (ex: JSONException) {
                    logger().err("parseInstruments(...) - Parsing a Instrument instance is failed and dropped.", ex)
                    needFilterNotNull = true
                    null
                }
            }

            return when {
                needFilterNotNull -> instruments.filterNotNull().toTypedArray()
                else -> instruments as Array<Instrument>
            }
        }

        override fun onFail(msg: String?) {
            runOnUIThread { onInstrumentsReceivedFailure(msg) }
        }

        /**
         * Parsing runs on the callback's own thread; only the delivery is posted to the UI thread.
         */
        override fun onReceiveData(instrumentJsonArray: JSONArray) {
            val instruments = parseInstruments(instrumentJsonArray)

            runOnUIThread { onInstrumentsReceivedSuccess(instruments) }
        }
    }

    inner class FiltersProcessor: ScannerFiltersCommand.IScannerFiltersProcessor {
        /**
         * Uses the same drop-and-compact scheme as parseInstruments, for filter entries.
         */
        @Suppress("UNCHECKED_CAST")
        private fun parseFilters(filterJsonArray: JSONArray): Array<ScannerFiltersSubscription.Filter> {
            val filterCount = filterJsonArray.length()
            var needFilterNotNull = false
            val nullableFilters = Array(filterCount) {
                try {
                    val jsonFilter = filterJsonArray.getJSONObject(it)
                    ScannerFiltersSubscription.Filter(jsonFilter)
                } catch (ex: JSONException) {
                    logger().err("parseFilters(...) - Parsing a Filter instance is failed and dropped.", ex)
                    needFilterNotNull = true
                    null
                }
            }

            return when {
                needFilterNotNull -> nullableFilters.filterNotNull().toTypedArray()
                else -> nullableFilters as Array<ScannerFiltersSubscription.Filter>
            }
        }

        /**
         * A failure only clears the flag and logs; the fragment is not told.
         */
        override fun onFail(msg: String?) {
            m_needRequestScannerFilters = false
            logger().err("FiltersProcessor.onFail: $msg")
        }

        override fun onReceiveData(filterJsonArray: JSONArray) {
            m_needRequestScannerFilters = false
            val filters = parseFilters(filterJsonArray)

            runOnUIThread { onFiltersReceivedSuccess(filters) }
        }
    }

    /**
     * Does nothing when no fragment is bound, so filters that arrive after unbind are discarded.
     */
    private fun onFiltersReceivedSuccess(filters: Array<ScannerFiltersSubscription.Filter>) {
        fragment()?.let {
            val fragment = it.fragment as ScannerInstrumentsFragment
            fragment.onFiltersLoaded(filters)
        }
    }

    fun bind(activity: ScannerInstrumentsActivity) { }
    fun needRecheckScannerOptions() {
        m_needRequestScannerFilters = true
    }
    fun unbind(activity: ScannerInstrumentsActivity) { }
}
