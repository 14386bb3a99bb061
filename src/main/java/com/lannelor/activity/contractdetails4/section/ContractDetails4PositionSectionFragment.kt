/*
 * Shows the position and partition-allocation rows for one contract as a contract details 4
 * section. It reuses the shared position fragment with its own layouts. onAttach builds a
 * ContractDetails4SectionFragLogic from the arguments before anything else runs. Creating the
 * view, the subscription and its key then reads the contract details data, the record, the section
 * descriptor and the subscription manager from that logic. The nested subscription registers
 * itself with the manager when it is built. It hands subscribe, unsubscribe, bind and unbind to a
 * MktDataSubscriptionLogic made from the section's market and partition flags.
 */
package com.lannelor.activity.contractdetails4.section

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.contractdetails.BottomSheetToHeaderViewModel
import com.lannelor.activity.contractdetails.ContractDetailsBasePositionFragment
import com.lannelor.activity.contractdetails.ContractDetailsData
import com.lannelor.activity.contractdetails.ICDSubscriptionsManager
import com.lannelor.activity.contractdetails4.IContractDetailsFragment4
import com.lannelor.activity.contractdetails4.MktDataSubscriptionLogic
import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import control.Control
import control.MktDataChangesSet
import control.Record
import mktdata.FlagsHolder
import portfolio.PartitionAllocationFlagsHolder

class ContractDetails4PositionSectionFragment
    : ContractDetailsBasePositionFragment<ContractDetails4PositionSectionFragment.ContractDetails4PositionSectionSubscription, BottomSheetToHeaderViewModel>()
    , IContractDetailsFragment4 {
    // Null until onAttach. Calling fragmentLogic() earlier throws IllegalStateException.
    var fragLogic: ContractDetails4SectionFragLogic? = null
    fun fragmentLogic(): ContractDetails4SectionFragLogic {
        return fragLogic ?: throw IllegalStateException("Fragment logic was not initialized")
    }

    override fun subscriptionManager(): ICDSubscriptionsManager? = fragmentLogic().subscriptionManager()
    override fun updateFromRecordUi(record: Record, changeInfo: MktDataChangesSet?) {
        // Uses the base position fragment's update unchanged.
        super<ContractDetailsBasePositionFragment>.updateFromRecordUi(record, changeInfo)
    }
    override fun headerViewModelClass() = BottomSheetToHeaderViewModel::class.java
    override fun createPartitionWrapper(parentView: View, inflater: LayoutInflater, allocationId: String):
            ContractDetailsBasePositionFragment<ContractDetails4PositionSectionSubscription, BottomSheetToHeaderViewModel>.PositionWrapper {
        return PartitionAllocationWrapper(parentView, layoutInflater, allocationId)
    }

    override fun createPositionWrapper(parentView: View, inflater: LayoutInflater):
            ContractDetailsBasePositionFragment<ContractDetails4PositionSectionSubscription, BottomSheetToHeaderViewModel>.PositionWrapper {
        return PositionWrapper(parentView, layoutInflater)
    }

    // Every subscription gets the same logic instance and that logic's section descriptor. If the
    // descriptor is missing, this throws.
    override fun createSubscriptionImpl(key: BaseSubscription.SubscriptionKey, contractDetailsData: ContractDetailsData)
            = ContractDetails4PositionSectionSubscription(key, fragmentLogic(), contractDetailsData, fragmentLogic().sectionDescriptor)
    // Adds the contract id to the class name, so each contract gets its own key. For example,
    // "Sub" with conidEx "123" becomes "Sub_123". With no conidEx it becomes "Sub_null".
    override fun createSubscriptionKeyImpl(className: String, key: BaseSubscription.SubscriptionKey?, hashCode: Int): BaseSubscription.SubscriptionKey {
        val updatedClassName = "${className}_${fragmentLogic().conidEx}"
        return super.createSubscriptionKeyImpl(updatedClassName, key, hashCode)
    }

    override fun partitionHeaderLayoutId() = R.layout.contract_details_4_partition_header
    override fun partitionHolderLayoutId() = R.layout.contract_details_4_partition_holder
    override fun positionHolderLayoutId() = R.layout.contract_details_4_position_holder
    override fun loggerName() = "ContractDetails4PositionSectionFragment"

    override fun onAttach(context: Context) {
        // Built before super.onAttach, so the logic already exists during the base attach and in
        // every later callback.
        fragLogic = ContractDetails4SectionFragLogic(arguments, this)
        super.onAttach(context)
    }

    // The order matters here. The data must be set before its data() is read. If the logic has no
    // arguments, cdData() throws instead.
    override fun onCreateGuardedImpl(savedInstanceState: Bundle?) {
        setContractDetailsData(fragmentLogic().cdData())
        setContractSelectedParcelable(getContractDetailsData()?.data())
        setRecord(fragmentLogic().getRecord())
    }

    override fun buttonsDecoration() = null

    class ContractDetails4PositionSectionSubscription(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        cdData: ContractDetailsData,
        private val sectionDescriptor: ContractDetails4SectionDescriptor
    ) : ContractDetailsBasePositionFragment.PositionFragmentSubscription(key, cdData) {

        private val mktLogic: MktDataSubscriptionLogic

        override fun loggerName(): String? {
            return "ContractDetails4PositionSectionSubscription"
        }
        /**
         * Flags come from the section descriptor for this contract data. The init block also uses
         * them to build the market data logic.
         */
        override fun marketFlags(): FlagsHolder = sectionDescriptor.sectionMktDataFlags(cdData)
        override fun partitionFlags(): PartitionAllocationFlagsHolder {
            // Partition flags are used only when the partition portfolio feature is allowed;
            // otherwise an empty holder is used. If the feature is on and the descriptor returns
            // null, the !! throws.
            return if (Control.instance().allowedFeatures().allowPartitionPortfolio()) sectionDescriptor.sectionPartitionFlags(cdData)!!
                    else PartitionAllocationFlagsHolder()
        }

        /**
         * These replace the base subscribe and unsubscribe entirely, so all market data work goes
         * through mktLogic.
         */
        override fun onSubscribe() = mktLogic.onSubscribe()
        override fun onUnsubscribe() = mktLogic.onUnSubscribe()
        override fun preBind(fragment: IBaseFragment) {
            // Both casts throw ClassCastException unless the bound fragment is a
            // ContractDetailsBasePositionFragment and also an IContractDetailsFragment4.
            setFragment(fragment as ContractDetailsBasePositionFragment<*, BottomSheetToHeaderViewModel>)
            mktLogic.onBind(fragment as IContractDetailsFragment4)
        }

        override fun postUnbind(fragment: IBaseFragment) {
            // Unbinds the market data logic before the base unbind runs.
            mktLogic.onUnBind()
            super.postUnbind(fragment)
        }

        init {
            // If no manager is found, the constructor only logs and keeps going, so the
            // subscription still works without being registered.
            val logic = fragLogic.subscriptionManager()
            if (logic != null) logic.registerSubscription(this, fragLogic.carouselIndex)
            else logger().err(".constructor can't register subscription. CD subscription manager was not found")
            val record = cdData.record()
            mktLogic = MktDataSubscriptionLogic(record, marketFlags(), partitionFlags())
        }
    }
}
