/*
 * Toggles the given contract's selection in the fragment's subscription, then refreshes the
 * fragment's selected count.
 */
package com.lannelor.impact.options

import contract.ConidEx

class AddToStrategyContractHandler(private val fragment: ImpactOptionChainFragment) : (ConidEx) -> Unit {
    override fun invoke(conid: ConidEx) {
        fragment.getOrCreateSubscription().selectOrDeselectContract(conid)
        fragment.updateSelectedCount()
    }
}
