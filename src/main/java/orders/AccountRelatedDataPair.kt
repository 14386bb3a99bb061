package orders

import com.google.gson.annotations.SerializedName

/**
 * One account related value of a reply: the requested key and its value.
 */
data class AccountRelatedDataPair(
    @SerializedName("key") val key: String,
    @SerializedName("value") val value: String
)
