/*
 * Keeps the latest account totals ready for display. On subscribe it registers with the shared
 * portfolio totals manager for net liquidation, daily P&L and unrealized P&L fields. Each
 * partition callback is turned into a new immutable view state on the UI thread. Collectors read
 * that state through flow, and unsubscribing removes the listener.
 */
package com.lannelor.impact.account

import account.AccountAnnotateData
import com.lannelor.activity.portfolio.PortfolioTotalsManager
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.StatefullSubscription
import com.lannelor.shared.app.BaseTwsPlatform
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import portfolio.Partition
import portfolio.PartitionAllocationDataAdapter

class ImpactAccountMetricsSubscription(key: BaseSubscription.SubscriptionKey) : StatefullSubscription(key), PortfolioTotalsManager.PortfolioTotalsListener {

    companion object {
        /**
         * Field flags requested from the totals manager at subscribe time. The five adapter flags
         * match the values read in onPartition, and one further flag string follows them.
         */
        private val PORTFOLIO_TOTALS_FLAGS = listOf(
                                                 PartitionAllocationDataAdapter.NET_LIQUIDATION.flag(),
                                                 PartitionAllocationDataAdapter.DAILY_PNL.flag(),
                                                 PartitionAllocationDataAdapter.DAILY_PNL_PCT.flag(),
                                                 PartitionAllocationDataAdapter.UNREALIZED_PNL.flag(),
                                                 PartitionAllocationDataAdapter.UNREALIZED_PNL_PCT.flag(),
                                                 "af",
                                         )
    }
    override fun onPartition(partition: Partition) {
        // The copy runs inside the UI-thread block, and nothing else in this class writes state.
        BaseTwsPlatform.invokeInUIThread {
            // A partition with no allocation data leaves the previous state unchanged. A single
            // missing value becomes an empty string rather than null.
            partition.partitionAllocation()?.let { partitionAllocation ->
                state.value = state.value.copy(
                        netLiqValue = PartitionAllocationDataAdapter.NET_LIQUIDATION.data(partitionAllocation).orEmpty(),
                        netLiqAnnotateData = (partitionAllocation.annotateFieldData()?.get(PartitionAllocationDataAdapter.NET_LIQUIDATION.flag()) as AccountAnnotateData?),
                        dailyPnlValue = PartitionAllocationDataAdapter.DAILY_PNL.data(partitionAllocation).orEmpty(),
                        dailyPnlPercentValue = PartitionAllocationDataAdapter.DAILY_PNL_PCT.data(partitionAllocation).orEmpty(),
                        unrealizedPnlValue = PartitionAllocationDataAdapter.UNREALIZED_PNL.data(partitionAllocation).orEmpty(),
                        unrealizedPnlPercent = PartitionAllocationDataAdapter.UNREALIZED_PNL_PCT.data(partitionAllocation).orEmpty(),
                                                  )
            }
        }
    }

    override fun onSubscribe() {
        // Paired with removeListener in onUnsubscribe, so each subscribe needs a matching
        // unsubscribe to detach this listener.
        PortfolioTotalsManager.INSTANCE.addListener(this, PORTFOLIO_TOTALS_FLAGS)
    }

    override fun onUnsubscribe() {
        PortfolioTotalsManager.INSTANCE.removeListener(this)

    }

    /**
     * A MutableStateFlow always holds a value, so collectors get this empty state (blank strings,
     * no annotation) before the first partition arrives.
     */
    private val state = MutableStateFlow(ImpactAccountMetricsViewState("",null,"","","",""))
    /**
     * Exposed only as a read-only Flow, so only this class can change the state.
     */
    val flow: Flow<ImpactAccountMetricsViewState> get() = state
}
