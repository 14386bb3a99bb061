/*
 * Caches one order-rules result per conIdEx and copies it into the market data of every condition
 * cell that uses that conIdEx. onCellAdded registers the cell and applies a cached result if one
 * exists; otherwise it starts at most one requestRules call per conIdEx. Both callbacks post to
 * the UI thread, where applyRuleResult caches the result, rewrites each registered cell and
 * notifies the listener. onCellRemoved unregisters the cell, and once the conIdEx has no entry
 * left it drops the cached result and the requested flag, so a later add starts a new request.
 */
package com.lannelor.activity.orders.orderconditions

import control.Control
import orders.IOrderRulesProcessor
import orders.OrderRulesResponse
import utils.NamedLogger
import utils.addToEntries
import utils.removeFromEntries
import com.lannelor.shared.app.BaseTwsPlatform

/**
 * Fetches the price rule results (order rules) for condition cells and puts them
 * into the market data of the cells.
 */
class OrderRulesMarketDataManager(
    private val listener: IMarketDataManagerListener
) : IConditionCellMarketDataManager {

    /**
     * Cell refs grouped by conIdEx; applyRuleResult rewrites every ref in the set for the conIdEx
     * it receives.
     */
    private val conIdExToPriceCellRefs =
        mutableMapOf<String /*conIdEx*/, MutableSet<ConditionItemRef>>()
    /**
     * Results are written only by applyRuleResult and removed only by onCellRemoved.
     */
    private val conIdExToPriceRuleResultMap =
        mutableMapOf<String /*conIdEx*/, ConditionPriceRuleResult>()
    /**
     * Set to true before the request is sent and never reset to false, so a second cell added
     * while the request is pending does not send another one.
     */
    private val conIdExToOrderRulesRequestedMap = mutableMapOf<String /*conIdEx*/, Boolean>()
    private val logger: NamedLogger = NamedLogger("OrderRulesMarketDataManager")
    /**
     * equals and hashCode use only conIdEx, so a failed result and a successful result for the
     * same conIdEx compare as equal.
     */
    class ConditionPriceRuleResult(
        private val conIdEx: String,
        val orderRulesResponse: OrderRulesResponse?,
        val isFailed: Boolean
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != javaClass) return false

            other as ConditionPriceRuleResult

            if (conIdEx != other.conIdEx) return false

            return true
        }

        override fun hashCode(): Int {
            return conIdEx.hashCode()
        }

        override fun toString(): String {
            return "ConditionPriceRuleResult(conIdEx=$conIdEx, orderRulesResponse=$orderRulesResponse, isFailed=$isFailed)"
        }
    }

    override fun subscribeIfNeeded() {
        // nothing to do
    }

    override fun unsubscribe() {
        // nothing to do
    }

    override fun onCellAdded(conditionCellRef: ConditionItemRef) {
        // Refs that hold something other than a ConditionCellItem, or cells without a conIdEx, are
        // ignored and never registered.
        val cellItem = conditionCellRef.value as? ConditionCellItem ?: return
        val conid = cellItem.uiOrderConditionParam?.conditionCondIdEx ?: return

        conIdExToPriceCellRefs.addToEntries(conid, conditionCellRef)

        // A cached result, including a failed one, is applied at once and no request is sent.
        val storedValue = conIdExToPriceRuleResultMap[conid]
        if (storedValue != null) {
            conditionCellRef.value = (conditionCellRef.value as ConditionCellItem).copy(
                marketDataParam = cellItem.marketDataParam.copy(
                    conditionPriceRuleResult = storedValue
                )
            )
            listener.onMarketDataChanged()
            return
        }

        // The cell was registered above, so it receives the result when the pending request
        // completes.
        if (conIdExToOrderRulesRequestedMap[conid] == true) {
            return
        }

        conIdExToOrderRulesRequestedMap[conid] = true

        Control.instance().requestRules(conid, 'B', null, object : IOrderRulesProcessor {
            override fun onOrderRules(response: OrderRulesResponse) {
                BaseTwsPlatform.invokeInUIThread { applyRuleResult(conid, ConditionPriceRuleResult(conid, response, false)) }
            }

            // Like onOrderRules, posts to the UI thread before changing the maps and cells.
            override fun fail(error: String?) {
                logger.err("Failed to get OrderRules for conidEx: $conid, error: $error")

                // A failure is cached with a null response and isFailed = true, so cells added
                // later get the failure without a retry until every cell for the conIdEx is
                // removed.
                BaseTwsPlatform.invokeInUIThread { applyRuleResult(conid, ConditionPriceRuleResult(conid, null, true)) }
            }
        })
    }

    /**
     * Caches the result and hands it to the conIdEx's cells. A null set means every cell for this
     * conIdEx was removed while the request was pending; the result is still cached.
     */
    private fun applyRuleResult(conid: String, ruleResult: ConditionPriceRuleResult) {
        conIdExToPriceRuleResultMap[conid] = ruleResult
        conIdExToPriceCellRefs[conid]?.forEach { cellRef ->
            val refItem = cellRef.value as ConditionCellItem
            cellRef.value = refItem.copy(
                marketDataParam = refItem.marketDataParam.copy(
                    conditionPriceRuleResult = ruleResult
                )
            )
        }
        // Called even when no cells remain for the conIdEx.
        listener.onMarketDataChanged()
    }

    override fun onCellRemoved(item: ConditionCellItem) {
        val conid = item.uiOrderConditionParam.conditionCondIdEx ?: return

        // Matches by item id, so a ref whose value was replaced by a copy still matches.
        conIdExToPriceCellRefs.removeFromEntries(conid) { cellRef ->
            cellRef.value.id == item.id
        }

        // For example, if two cells share a conIdEx, removing one keeps the cache; removing the
        // second clears it.
        if (conIdExToPriceCellRefs.containsKey(conid).not()) {
            conIdExToPriceRuleResultMap.remove(conid)
            conIdExToOrderRulesRequestedMap.remove(conid)
        }
    }
}
