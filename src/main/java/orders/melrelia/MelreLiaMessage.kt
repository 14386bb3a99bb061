/*
 * Builds outgoing messages of one BaseMessage type that always report encryption as required. Each
 * factory starts from a fresh instance and adds a request id first. The initial request adds only
 * a sub-message type. Submit and cost-report messages share the order fields from
 * createOrderMessage and differ only in the sub-message type that is appended after those fields.
 */
package orders.melrelia

import messages.BaseMessage
import messages.tags.FixTags

class MelreLiaMessage(): BaseMessage("CL") {

    override fun isEncryptRequired(): Boolean {
        return true
    }

    companion object {

        @JvmStatic
        fun createInitialRequestMessage(): MelreLiaMessage {
            val msg = MelreLiaMessage()
            msg.addRequestId()
            msg.add(FixTags.SUBMSG_TYPE.mkTag("R"))
            return msg
        }

        /**
         * Has the same tags as a cost report; only the trailing sub-message type differs.
         */
        @JvmStatic
        fun createOrderSubmitMessage(order: MelreLiaOrder)
            = createOrderMessage(order).apply{ add(FixTags.SUBMSG_TYPE.mkTag("P")) }

        @JvmStatic
        fun createCostReportMessage(order: MelreLiaOrder)
            = createOrderMessage(order).apply{ add(FixTags.SUBMSG_TYPE.mkTag("F")) }


        fun createOrderMessage(order: MelreLiaOrder): MelreLiaMessage {
            val msg = MelreLiaMessage()
            msg.addRequestId()
            msg.add(FixTags.PERCENT_AMOUNT.mkTag(order.amount))
            msg.add(FixTags.SEC_TYPE.mkTag(order.secType))
            msg.add(FixTags.CLOSE_POSITION_SIDE.mkTag(order.positionsFilter))
            msg.add(FixTags.ORDER_TYPE.mkTag(order.orderType))
            msg.add(FixTags.OFFSET_AMOUNT.mkTag(order.relOffset))
            msg.add(FixTags.ALT_ORDER_TYPE.mkTag(order.relReplacement))

            msg.add(FixTags.TIF.mkTag(order.tif))

            msg.add(FixTags.PRICE_TYPE.mkTag(order.limitPriceForSellType))
            msg.add(FixTags.PRICE_TYPE_OFFSET.mkTag(order.limitPriceForSellOffset))
            msg.add(FixTags.MANUAL_ORDER_TIME.mkTag(order.manualOrderTime))
            msg.add(FixTags.MANUAL_ORDER_CANCEL_TIME.mkTag(order.manualOrderCancelTime))
            return msg
        }

    }

}
