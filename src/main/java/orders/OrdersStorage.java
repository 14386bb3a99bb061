/*
 * Holds the order records of one orders subscription, keyed by ORDER_ID, and manages that
 * subscription through Control. A request is built by OrdersMessage with this storage's server id
 * and sent with a command that routes replies to onOrders or fail; each new send first removes the
 * previous request's command, whose id is kept in m_requestId. Every reply queues the set of tag
 * ids it carried before its records go to updateOrders, and callers drain those sets one at a time
 * through updatedFields. Unsubscribing sends a request with the UNSUBSCRIBE mask, then clears the
 * listener and stored state.
 */
package orders;

import account.Account;

import com.connection.util.BaseUtils;

import contract.ConidEx;

import control.Control;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import messages.BaseMessage;
import messages.tags.FixTags;

import mktdata.UDataFlagMask;

import utils.AbstractStorage;
import utils.S;

public class OrdersStorage extends AbstractStorage implements IOrdersProcessor {
    public static final List REQUIRED_FIELDS = Arrays.asList(FixTags.CONIDEX);

    public final String m_serverId;

    /**
     * Id returned by Control.sendMessage for the latest request; replaced on every send and set to
     * null once an unsubscribe reply or failure arrives.
     */
    public String m_requestId;

    /**
     * Each storage instance keeps its own queue of changed-tag sets; cleanup clears only this
     * instance's queue.
     */
    public final LinkedBlockingQueue<Set<Integer>> m_updatedFields = new LinkedBlockingQueue<Set<Integer>>();

    @Override
    public Long messageKey(BaseMessage data) {
        return FixTags.ORDER_ID.get(data);
    }

    @Override
    public OrderDataRecord createDataRecord(BaseMessage message) {
        return new OrderDataRecord(message);
    }

    public OrdersStorage(final String serverId) {
        m_serverId = serverId;
    }

    private Control control() {
        return Control.instance();
    }

    public void fail(String fail) {
        logger().err(".fail requestLiveOrders fail: " + fail);
    }

    public void onOrders(final OrdersReplyMessage data) {
        if (logger().extLogEnabled())
            logger().log(".onOrders requestLiveOrders OK: " + data);

        List orders = data.orders();

        // The tag set is queued before updateOrders runs.
        syncUpdates(orders);

        int nRecords = orders.size();
        if (logger().extLogEnabled())
            logger().log(".onOrders Received " + nRecords + " orders records");

        updateOrders(data);
    }

    public Set updatedFields() {
        // Returns and removes the oldest queued set, one per reply received, or null when none is
        // waiting.
        return m_updatedFields.poll();
    }


    public final void syncUpdates(final List<BaseMessage> orders) {
        Set<Integer> fixTags = new HashSet<Integer>();
        for (BaseMessage bm : orders) {
            // Union of every tag's fix id across all messages in the reply; an empty reply still
            // queues an empty set.
            fixTags.addAll(bm.tags().stream().map(tag -> tag.fixId()).collect(Collectors.toList()));
        }
        m_updatedFields.add(fixTags);
    }


    public final void requestLiveOrdersInt(final String account, final ConidEx conidEx, final OrdersStatusFilter filter, final String symbol, final long oiDataFlags, final UDataFlagMask dataFlags, final String orderActionIds,
                                      final LiveOrderStatusFilterFlagType liveDataFlags, final IOrdersProcessor lsn) {
        // This overload targets a contract and sends no parent order id; the next overload does
        // the reverse.
        BaseMessage request = createRequest(account, conidEx, null, filter, symbol, oiDataFlags, dataFlags, orderActionIds, liveDataFlags);
        requestLiveOrdersInt(lsn, request);
    }

    public final void requestLiveOrdersInt(String account, Long parentOrderId, final OrdersStatusFilter filter, final String symbol, final long oiDataFlags, final UDataFlagMask dataFlags, final String orderActionIds, final LiveOrderStatusFilterFlagType liveDataFlags, final IOrdersProcessor lsn) {
        BaseMessage request = createRequest(account, null, parentOrderId, filter, symbol, oiDataFlags, dataFlags, orderActionIds, liveDataFlags);
        requestLiveOrdersInt(lsn, request);
    }

    public final BaseMessage createRequest(String account, ConidEx conidEx, Long parentOrderId, final OrdersStatusFilter filter,
                                      final String symbol, final long oiDataFlags, final UDataFlagMask dataFlags, final String orderActionIds,
                                      final LiveOrderStatusFilterFlagType liveDataFlags) {
        return OrdersMessage.createRequest(account, conidEx, parentOrderId, filter, symbol, oiDataFlags, dataFlags, orderActionIds, m_serverId, liveDataFlags);
    }

    public final void requestLiveOrdersInt(final IOrdersProcessor lsn, BaseMessage request) {
        Control control = control();
        // Removes the previous request's command before the new one is sent, so at most one
        // request id is tracked.
        control.removeCommand(m_requestId);

        OrdersCommandLight cmd = createOrdersCommand(lsn);
        BaseMessage req = request;
        m_requestId = control.sendMessage(req, cmd);
    }

    public final OrdersCommandLight createOrdersCommand(IOrdersProcessor lsn) {
        // Without a server id the command is an OrdersCommand, with the fixed type id "orders";
        // with one it is an OrdersCommandLight carrying that id.
        return BaseUtils.isNull(m_serverId) ? new OrdersCommand(lsn) : new OrdersCommandLight(lsn, m_serverId);
    }

    /**
     * Request live orders
     */
    public void requestLiveOrders(final Account account, final ConidEx conidEx, final OrdersStatusFilter filter, final String symbol, final long oiDataFlags,
                                  final java.util.List flags, final IOrdersListener lsn, final String orderActionIds,
                                  final LiveOrderStatusFilterFlagType liveDataFlags) {
        // The listener is stored first, and this storage, not the listener, is passed as
        // processor, so replies arrive at onOrders. When the flags list fails the null check,
        // DO_NOT_SEND is passed as the mask.
        listener(lsn);
        requestLiveOrdersInt(account.accountOrAllocId(), conidEx, filter, symbol, oiDataFlags,
                S.isNull(flags) ? UDataFlagMask.DO_NOT_SEND : UDataFlagMask.createFromBits(flags), orderActionIds, liveDataFlags, this);
    }

    public void requestLiveOrders(final Account account, final Long parentOrderId, final OrdersStatusFilter filter, final String symbol, final long oiDataFlags,
                                  final java.util.List flags, final IOrdersListener lsn, final String orderActionIds,
                                  final LiveOrderStatusFilterFlagType liveDataFlags) {
        listener(lsn);
        // Unlike the contract overload, flags are converted without a null check.
        requestLiveOrdersInt(account.accountOrAllocId(), parentOrderId, filter, symbol, oiDataFlags,
                UDataFlagMask.createFromBits(flags), orderActionIds, liveDataFlags, this);
    }


    /**
     * Unsubscribe feed
     */
    public void unsubscribeLiveOrders(final String orderActionIds) {
        // Sends an unsubscribe with an empty account, the NONE filter and -1 oi flags, so neither
        // a status tag nor an oi-flags tag is written. Because requestLiveOrdersInt removes the
        // current command first, the subscription's command is removed before this request goes
        // out.
        requestLiveOrdersInt("", (ConidEx) null, OrdersStatusFilter.NONE, (String) null, -1L,
                UDataFlagMask.UNSUBSCRIBE, orderActionIds, null, new IOrdersProcessor() {
                    public void fail(String fail) {
                        clean();
                        logger().err("IOrdersProcessor.fail unsubscribeLiveOrders fail: " + fail);
                    }

                    public void onOrders(OrdersReplyMessage data) {
                        clean();
                        if (logger().extLogEnabled())
                            logger().log("unsubscribeLiveOrders OK");
                    }

                    // Removes the unsubscribe request's own command, forgets its id and unsets a
                    // command built like the subscription's but with no processor.
                    private void clean() {
                        Control control = control();
                        control.removeCommand(m_requestId);
                        m_requestId = null;

                        control.unsetCommand(createOrdersCommand(null));
                    }
                });

        // Runs right after sending, without waiting for the unsubscribe reply.
        listener(null);
        cleanup();
    }

    public void checkHaltedIfNeeded(Object orderId) {
        Long key = null;
        if (orderId != null) {
            // A non-null orderId must be a Long or the cast throws; null checks every stored
            // record instead.
            key = (Long) orderId;
        }

        if (key != null) {
            OrderDataRecord orderData = (OrderDataRecord) getOrderData(key);
            checkRecordForHalted(orderData);
        } else {
            if (null != m_orders) {
                Collection<OrderDataRecord> values = m_orders.values();
                for (OrderDataRecord record : values) {
                    checkRecordForHalted(record);
                }
            }
        }
    }

    public final void checkRecordForHalted(OrderDataRecord orderData) {
        if (null != orderData) {
            if (orderData.halted()) {
                // Control is told only for halted records whose parsed conid passes the BaseUtils
                // null check.
                int conid = ConidEx.parseConid(orderData.conidExch());
                if (!BaseUtils.isNull(conid)) {
                    control().onContractHalted(conid, orderData.symbol());
                }
            }
        }
    }

    @Override
    public void cleanup() {
        // Drops queued tag sets before the parent cleanup.
        m_updatedFields.clear();
        super.cleanup();
    }

    public List getRequiredFields() {
        return REQUIRED_FIELDS;
    }

    @Override
    public String loggerName() {
        return "OrdersStorage";
    }
}
