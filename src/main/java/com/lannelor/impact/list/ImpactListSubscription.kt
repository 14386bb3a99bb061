/*
 * Loads a popular list from the remote API, parses the JSON into an ImpactListDataModel, and
 * caches both the model and the matching Record objects. The Records are built on the UI thread
 * and then handed to the bound ImpactListFragment. bind(fragment) replays any cached results to a
 * newly bound fragment. onUnsubscribe clears the cache, so the next subscribe fetches the list
 * again.
 */
package com.lannelor.impact.list

import android.app.Activity
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.app.BaseTwsPlatform
import com.lannelor.shared.web.ImpactRemoteAPI
import contract.ConidEx
import control.Control
import control.Record
import org.json.JSONObject
import utils.ICallback

class ImpactListSubscription(key: SubscriptionKey) : BaseSubscription(key) {

    /**
     * Also acts as the loaded flag: loadList does nothing while this is set, so at most one
     * successful load is kept per subscription.
     */
    var m_dataModel: ImpactListDataModel? = null
    /**
     * Filled on the UI thread from m_dataModel's instruments, in the order the response listed
     * them.
     */
    var m_recordList: ArrayList<Record>? = null

    override fun onSubscribe() {
        loadList()
    }

    override fun onUnsubscribe() {
        // Clearing both lets the next onSubscribe request the list again instead of returning
        // early.
        m_dataModel = null
        m_recordList = null
    }

    override fun bind(activity: Activity) {

    }

    override fun bind(fragment: IBaseFragment) {
        super.bind(fragment)
        // A fragment bound after the load gets the cached records and title without a new request.
        m_recordList?.let { recordList ->
            typedFragment()?.companiesReceived(recordList)
        }
        m_dataModel?.let { impactListDataModel ->
            typedFragment()?.updateTitle(impactListDataModel)
        }
    }

    override fun unbind(activity: Activity) {

    }

    fun loadList() {
        if (m_dataModel != null)
            return
        val fragment = typedFragment()
        val activity = activity()
        if (fragment == null) {
            logger().err(".loadList fragment is null")
            return
        }
        if (activity == null) {
            logger().err(".loadList activity is null")
            return
        }

        // The argument must be present, because the !! throws if it is missing.
        val relativeUrl = fragment.requireArguments().getString("com.lannelor.impact.web.relativeurl")!!

        // Only the last path segment is sent, for example "lists/tech" becomes "tech".
        ImpactRemoteAPI.requestPopularList(activity,
            relativeUrl.split("/").last(),
            object : ICallback {
                override fun done(result: Any?) {
                    done(result as JSONObject)
                }

                override fun fail(p0: String?) {
                    // On failure m_dataModel stays null, so a later loadList tries again.
                    val fragment = typedFragment()
                    fragment?.companiesError()
                }

                fun done(responseJson: JSONObject) {
                    // Any missing key makes getJSONArray, getInt or getString throw JSONException,
                    // and that stops parsing before m_dataModel is assigned.
                    val jsonArray = responseJson.getJSONArray("instruments")
                    val instruments = mutableListOf<ImpactListDataModel.InstrumentDataModel>()

                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.getJSONObject(i)
                        val conid = item.getInt("conid")
                        val companyName = item.getString("company_name")
                        val symbol = item.getString("symbol")
                        instruments.add(
                            ImpactListDataModel.InstrumentDataModel(
                                conid,
                                companyName,
                                symbol
                            )
                        )
                    }

                    m_dataModel = ImpactListDataModel(
                        responseJson.getString("id"),
                        responseJson.getString("name"),
                        responseJson.getString("description"),
                        responseJson.getString("source"),
                        responseJson.getString("image"),
                        instruments
                    )

                    // m_dataModel is assigned before this block runs, so a bind in the meantime
                    // may already call updateTitle once.
                    BaseTwsPlatform.invokeInUIThread {
                        // A new list replaces any earlier one instead of adding to it.
                        m_recordList = ArrayList()

                        m_dataModel?.let { impactListDataModel ->
                            val fragment = typedFragment()
                            fragment?.updateTitle(impactListDataModel)

                            for (instrument in impactListDataModel.instruments) {
                                // Every instrument is looked up with the "SMART" exchange,
                                // whatever the response says.
                                val record = Control.instance().getRecord(ConidEx(instrument.conid, "SMART"))

                                // The backend's symbol and company name are stored on the shared
                                // record.
                                record.impactBackendSymbol(instrument.symbol)
                                record.impactBackendCompanyName(instrument.companyName)

                                m_recordList!!.add(record)
                            }
                        }
                        val fragment = typedFragment()
                        // If onUnsubscribe cleared m_dataModel first, this still runs, with an
                        // empty list.
                        fragment?.companiesReceived(m_recordList!!)
                    }
                }
            })
    }

    /**
     * Null passes through the nullable cast, but a fragment of another type throws
     * ClassCastException.
     */
    internal fun typedFragment() : ImpactListFragment? {
        return fragment() as ImpactListFragment?
    }
}
