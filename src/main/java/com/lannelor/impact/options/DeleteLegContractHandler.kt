/*
 * Toggles the given contract's selection in the fragment's subscription, then refreshes the
 * selected count and the details bottom sheet.
 */
package com.lannelor.impact.options

import contract.ConidEx

class DeleteLegContractHandler(private val fragment: ImpactOptionChainFragment) : (ConidEx) -> Unit {
    override fun invoke(conid: ConidEx) {
        fragment.getOrCreateSubscription().selectOrDeselectContract(conid)
        fragment.updateSelectedCount()
        fragment.updateDetailsBottomSheet()
    }
}
