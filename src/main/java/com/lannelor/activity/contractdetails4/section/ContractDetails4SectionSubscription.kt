/*
 * Ties a contract-details section's market data to the subscription lifecycle. Construction builds
 * a MktDataSubscriptionLogic from the contract record and the section's flags, then registers the
 * subscription with the fragment logic's manager at its carousel index. Subscribe and unsubscribe
 * drive that logic before the subclass hooks, and bind and unbind hand it the fragment.
 * openContractDetails runs a one-pass UI state that opens another contract's details on the
 * current activity.
 */
package com.lannelor.activity.contractdetails4.section

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.contractdetails.ContractDetailsData
import com.lannelor.activity.contractdetails.ICDSubscriptionsManager
import com.lannelor.activity.contractdetails4.IContractDetailsFragment4
import com.lannelor.activity.contractdetails4.MktDataSubscriptionLogic
import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.StatefullSubscription
import contract.ContractDetailsOpenLogic
import control.Record
import mktdata.FlagsHolder
import portfolio.PartitionAllocationFlagsHolder

open class ContractDetails4SectionSubscription(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        val cdData: ContractDetailsData,
        val sectionDescriptor: ContractDetails4SectionDescriptor)
    : StatefullSubscription(key, true) {

    // Override in order to provide a special MktDataSubscriptionLogic.
    open fun createMktDataLogic(record: Record, mktFlags: FlagsHolder,
                                partFlags: PartitionAllocationFlagsHolder): MktDataSubscriptionLogic {
        return MktDataSubscriptionLogic(record, mktFlags, partFlags)
    }

    /**
     * Assigned once in the init block below, and used unconditionally on bind and unbind.
     */
    val mktLogic: MktDataSubscriptionLogic

    fun marketFlags(): FlagsHolder = sectionDescriptor.sectionMktDataFlags(cdData)

    open fun partitionFlags(): PartitionAllocationFlagsHolder = PartitionAllocationFlagsHolder()


    /**
     * Market data starts before the subclass hook. Returning false from subscribeMktData() skips
     * the logic here and in onUnsubscribe, so it should give the same answer on both calls to keep
     * them paired.
     */
    final override fun onSubscribe() {
        if (subscribeMktData()) {
            mktLogic.onSubscribe()
        }
        onSubscribeImpl()
    }

    final override fun onUnsubscribe() {
        if (subscribeMktData()) {
            mktLogic.onUnSubscribe()
        }
        onUnsubscribeImpl()
    }

    open fun subscribeMktData(): Boolean = true
    open fun onSubscribeImpl() {}
    open fun onUnsubscribeImpl() {}


    /**
     * The fragment must implement IContractDetailsFragment4, or the cast throws
     * ClassCastException; the base bind runs before the market logic sees the fragment.
     */
    override fun preBind(fragment: IBaseFragment) {
        super.preBind(fragment)
        mktLogic.onBind(fragment as IContractDetailsFragment4)
    }

    /**
     * Mirrors preBind: the market logic drops the fragment before the base unbind runs.
     */
    override fun postUnbind(fragment: IBaseFragment) {
        mktLogic.onUnBind()
        super.postUnbind(fragment)
    }


    // ======================================= Open Contract Details =========================================

    fun openContractDetails(conidEx: String, secType: String?, openCDCallback: Runnable?, clearTop: Boolean) {
        OpenCdState(conidEx, secType, openCDCallback, clearTop).startAction()
    }

    inner class OpenCdState(val conidEx: String, val secType: String?,
                            val openCDCallback: Runnable?, val clearTop: Boolean) : SinglePassUiState() {
        override fun showImpl(activity: Activity) {
            // Opening needs a FragmentActivity; for any other activity this only logs, and the
            // callback is not passed on.
            if (activity is androidx.fragment.app.FragmentActivity) {
                ContractDetailsOpenLogic().open(MdRequestHourglassState(), activity, conidEx, secType,
                        openCDCallback, clearTop)
            } else {
                logger().err("OpenCdState. Can't open Contract Details. Activity is null or not FragmentActivity. Activity: $activity")
            }
        }
    }


    /**
     * This calls the open createMktDataLogic and partitionFlags during construction, so overrides
     * run before a subclass's own properties are initialized. Without a manager, the subscription
     * is only logged, not registered.
     */
    init {
        mktLogic = createMktDataLogic(cdData.record(), marketFlags(), partitionFlags())

        val manager: ICDSubscriptionsManager? = fragLogic.subscriptionManager()
        if (manager != null) {
            manager.registerSubscription(this, fragLogic.carouselIndex)
        } else {
            logger().err(".constructor can't register subscription. CD subscription manager was not found")
        }
    }

    override fun loggerName(): String = "ContractDetails4SectionSubscription"
}
