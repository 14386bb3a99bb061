/*
 * Sets the given contract's selection size in the fragment's subscription to the size fixed at
 * construction, then refreshes the details bottom sheet; the selected count is not refreshed.
 */
package com.lannelor.impact.options

import contract.ConidEx

class LegSizeChangeContractHandler(private val fragment: ImpactOptionChainFragment, private val newSize: Int) : (ConidEx) -> Unit {
    override fun invoke(conid: ConidEx) {
        fragment.getOrCreateSubscription().changeSelectionSize(conid, newSize)
        fragment.updateDetailsBottomSheet()
    }
}
