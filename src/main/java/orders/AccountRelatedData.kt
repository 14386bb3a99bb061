/*
 * Holds optional account-related values and merges a partial update onto an earlier snapshot.
 * getUpdatedAccountRelatedDataFromDiff treats each null field in the diff as "keep the old value",
 * so a diff can never clear a field back to null. Map entries from both sides are combined.
 */
package orders

import account.AccountAnnotateData

data class AccountRelatedData(
    val accountRelatedDataMap: Map<String, String>?,
    val isCashAccount: Boolean?,
    val annotateData: AccountAnnotateData?,
    val availableCashBalance: String?,
    val isAvailableCashEstimated: Boolean?,
    val requestedAccount: String?
) {

    companion object {
        fun getUpdatedAccountRelatedDataFromDiff(
            data: AccountRelatedData?,
            diffAccountRelatedData: AccountRelatedData
        ): AccountRelatedData {
            // With no earlier data the diff is returned unchanged, so its null fields and null map
            // stay null.
            if (data == null) return diffAccountRelatedData
            val resultAccountRelatedDataMap: Map<String, String> = buildMap {
                data.accountRelatedDataMap?.let(this::putAll)
                // Put last so diff entries replace old ones with the same key: old {a=1, b=2} plus
                // diff {b=3} gives {a=1, b=3}. The result is empty, not null, when both maps are
                // null.
                diffAccountRelatedData.accountRelatedDataMap?.let(this::putAll)
            }
            val isCashAccount = diffAccountRelatedData.isCashAccount ?: data.isCashAccount
            val annotateData = diffAccountRelatedData.annotateData ?: data.annotateData
            val availableCashBalance = diffAccountRelatedData.availableCashBalance ?: data.availableCashBalance
            val isAvailableCashEstimated = diffAccountRelatedData.isAvailableCashEstimated ?: data.isAvailableCashEstimated
            val requestedAccount = diffAccountRelatedData.requestedAccount ?: data.requestedAccount
            return AccountRelatedData(
                resultAccountRelatedDataMap,
                isCashAccount,
                annotateData,
                availableCashBalance,
                isAvailableCashEstimated,
                requestedAccount
            )
        }
    }
}
