/*
 * Builds the subscribe and unsubscribe requests for account data; both carry a new request id,
 * submessage type "A" and the account, and they differ in the unsubscribe flag.
 */
package orders

import com.connection.util.BaseUtils
import messages.BaseMessage
import messages.tags.FixTags

class AccountRelatedDataMessage : BaseMessage("AP") {
    companion object {
        fun createSubscribeMessage(
            keySet: Set<String>, accountOrAllocId: String, currency: String?
        ): AccountRelatedDataMessage {
            return AccountRelatedDataMessage().apply {
                addRequestId()
                add(FixTags.SUBMSG_TYPE.mkTag("A"))
                // The keys go as one string joined with ';' in the set's iteration order, e.g.
                // {"a","b"} gives "a;b".
                add(FixTags.PARAMS.mkTag(keySet.joinToString(";")))
                add(FixTags.REQUESTED_ACCT.mkTag(accountOrAllocId))
                add(FixTags.UNSUBSCRIBE_FLAG.mkTag(false))
                if (BaseUtils.isNotNull(currency))
                    add(FixTags.AVAILABLE_CASH_CURRENCY.mkTag(currency))
            }
        }

        fun createUnsubscribeMessage(accountOrAllocId: String): AccountRelatedDataMessage {
            return AccountRelatedDataMessage().apply {
                addRequestId()
                add(FixTags.SUBMSG_TYPE.mkTag("A"))
                add(FixTags.REQUESTED_ACCT.mkTag(accountOrAllocId))
                add(FixTags.UNSUBSCRIBE_FLAG.mkTag(true))
            }
        }
    }
}
