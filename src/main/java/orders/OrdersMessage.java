/*
 * Builds outgoing orders requests. createRequest returns an anonymous subclass whose addExtra
 * always writes the account tag and adds each other tag only when its argument is present or
 * accepted, and a request id is attached before the message is returned.
 */
package orders;

import com.connection.util.BaseUtils;

import contract.ConidEx;

import messages.BaseMessage;
import messages.tags.FixTags;

import mktdata.UDataFlagMask;

public abstract class OrdersMessage extends BaseMessage {
	public OrdersMessage(boolean liveOrders) {
		// A server id that passes BaseUtils.isNotNull selects message type "ll"; otherwise "l" is
		// used.
		super(liveOrders ? "ll" : "l");
	}
	
	public static BaseMessage createRequest(final String account, final ConidEx conidEx, final Long parentOrderId, final OrdersStatusFilter filter,
											final String symbol, final long oiDataFlags, final UDataFlagMask dataFlags, final String orderActionIds, 
											final String serverId, final LiveOrderStatusFilterFlagType liveDataFlags)
	{
		BaseMessage request = new OrdersMessage(BaseUtils.isNotNull(serverId)) {
			public void addExtra(StringBuffer out) {
				FixTags.ACCOUNT.toStream(out, account);
				if (conidEx != null)
					FixTags.CONIDEX.toStream(out, conidEx.conIdExchange());
				if (parentOrderId != null)
					FixTags.ORDER_ID.toStream(out, parentOrderId);
				if (liveDataFlags != null) {
					// Live-data filter bits become a mask that is written through toBase64Stream
					// only when UDataFlagMask.sendable accepts it.
					UDataFlagMask dataFilterFlags = UDataFlagMask.createFromBits(liveDataFlags.flagsHolder());
					if (UDataFlagMask.sendable(dataFilterFlags)) {
						FixTags.ORDER_FILTER_DATA_FLAG.toStream(out, UDataFlagMask.toBase64Stream(dataFilterFlags));
					}
				}
				if (filter != null && filter.shouldSend()) {
					FixTags.ORDER_STATUS.toStream(out, filter.value());
				}
				//Ignore symbol if not set
				if (symbol != null)
					FixTags.SYMBOL.toStream(out, symbol);
				// Negative values, like the -1 sent on unsubscribe, leave this tag out; zero is
				// still written.
				if (oiDataFlags >= 0)
					FixTags.OI_DATA_FLAGS.toStream(out, new Long(oiDataFlags));
				if (UDataFlagMask.sendable(dataFlags))
					FixTags.DATA_FLAGS_EXTENDED.toStream(out, UDataFlagMask.toBase64Stream(dataFlags));
				if (orderActionIds != null)
					FixTags.OI_ORDER_ACTION.toStream(out, orderActionIds);
				if (serverId != null) {
					FixTags.SERVER_ID.toStream(out, serverId);
				}
			}
		};
		request.addRequestId();
		return request;
	}
}
