/*
 * Gson model of an account: a cash-account flag, false by default, and its data key pairs.
 */
package orders

import com.google.gson.annotations.SerializedName

data class AccountRelatedInfo(
    @SerializedName("is_cash_acct") val isCashAccount: Boolean = false,
    @SerializedName("keys") val accountRelatedDataKeys: List<AccountRelatedDataPair>
)
