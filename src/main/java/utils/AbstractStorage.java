package utils;

import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import messages.BaseMessage;
import messages.tags.FixTag;
import messages.tags.FixTags;

import orders.IOrdersListener;
import orders.OrdersReplyMessage;

/**
 * Keeps order records by key, built from snapshot and incremental order messages, and reports the
 * affected keys to the listener.
 */
public abstract class AbstractStorage {
    
    /** key - order identifier */
    public Map m_orders;

    /**
     * Includes the hash code so the logs of separate storages can be told apart. This runs during
     * construction, so loggerName() is called before subclass fields are set.
     */
    public final ILog m_logger = new NamedLogger(loggerName() + "@" + hashCode());

    /**
     * @param msg - complete OrdersReplyMessage
     */
    public void updateOrders(OrdersReplyMessage msg) {
        // Read once into a local so a concurrent listener change cannot make the checks and the
        // final call use different listeners.
        IOrdersListener listener = m_listener;
        if (listener == null) {
            return;
        }

        List added = new ArrayList();//ids of all affected orders
        List upd = filterIfNeeded(msg.orders());
        // The count is taken after filtering, so a snapshot holds only the accepted orders.
        int ordersCount = upd.size();

        // A first message always replaces the stored orders. Subclasses may also treat the first
        // message received before any storage exists as a snapshot.
        boolean snapshot = msg.isFirst() || (firstIncomingMessageIsSnapshot() && m_orders == null);

        if (snapshot) {
            m_orders = mapImplementation();
            processSnapshot(upd, ordersCount, added);
        } else {
            processNoSnapShot(upd, added);
        }

        // Listeners are not notified while no snapshot has created the map, for example when an
        // incremental update is skipped.
        if (m_orders != null) {
            listener.ordersChanged(added, snapshot);
        }
    }
    
    public void cleanup() {
        m_orders = mapImplementation();
    }
    
    public final List filterIfNeeded(List recieved) {
        if (m_filter == null || S.isNull(recieved)) {
            return recieved;
        }
        List ret = new ArrayList(recieved.size());
        for (Iterator<BaseMessage> it = recieved.iterator(); it.hasNext();) {
            BaseMessage m = it.next();
            if (m_filter.accept(m)) {
                ret.add(m);
            }
        }
        return ret;
    }
    
    public void processNoSnapShot(List msgs, List updated) {
        // Incremental messages are expected to hold exactly one order. Otherwise the message is
        // logged and dropped, and nothing is reported as affected.
        if (msgs.size() == 1) {
            if (m_orders == null) {
                logger().log(".processNoSnapShot Orders update skipped, snapshot is not recieved yet", true);
                return;
            }

            removeOrUpdate(updated, (BaseMessage)msgs.get(0));
        } else {
            logger().err(".processNoSnapShot For NOT snapshot received more than one update [" + msgs + "]");
        }
    }

    public void removeOrUpdate(List updated, BaseMessage msg) {
        removeOrUpdate(updated, msg, true);
    }
    
    /**
     * @param msg - if order with requested orderId is missing - create new order with data from msg. If order exists - update order data. 
     */
    public void removeOrUpdate(List updated, BaseMessage msg, boolean validate) {
        // A removal also reports the key as affected, so listeners see the deletion.
        if (isRemove(msg)) {            
            Object orderId = messageKey(msg);
            onOrdersRemoved(orderId);
            updated.add(orderId);
        } else {
            Object orderId = onOrderChanged(msg, validate);
            updated.add(orderId);
            checkHaltedIfNeeded(orderId);
        }
    }
    
    /**
     * A message counts as a removal when it has exactly one tag, or exactly one non-null tag among
     * several, such as just the order key.
     */
    public final boolean isRemove(BaseMessage msg) {
        //the orders message is considered remove if it contains a single non-null tag
        List<FixTag> tags = msg.tags();
        int tagsCount = tags.size();
        if (tagsCount == 1) {
            return true;
        }

        int idx = 0;
        for (FixTag t : tags) {
            if (t != null) {
                idx++;
            }
            if (idx > 1) {
                break;
            }
        }

        return idx == 1;
    }

    public void processSnapshot(List list, int ordersCount, List added) {
        for (int idx = 0; idx < ordersCount; idx++) {
            BaseMessage msg = (BaseMessage)list.get(idx);
            BaseDataRecord record = createDataRecord(msg);
            Object orderId = record.key();

            if (m_orders == null) {
                m_orders = mapImplementation();
            }

            /*recieved notification contains duplicates*/
            if (m_orders.containsKey(orderId)) {
                logger().err("processSnapshot: got 2 tag blocks related to the same order; orderId=" + orderId + "; message orders: " + list);
                /*remove null values*/
                List<FixTag> tags = msg.tags();
                for (int i = tags.size() - 1; i >= 0; i--) {
                    if (tags.get(i).value() == null) {
                        tags.remove(i);
                    }
                }
                /*update already existed order data*/
                onOrderChanged(msg, true);
            } else {
                /*save new record*/
                m_orders.put(orderId, record);
            }
            
            added.add(orderId);
        }
        // Null asks for a halted check over all orders rather than one.
        checkHaltedIfNeeded(null);
    }

    /** removes the orderId from m_orders */
    public void onOrdersRemoved(Object orderId) {
        if (m_orders != null) {
            m_orders.remove(orderId);
        }
    }

    /** adds new order data or update existing order
     * @param msg      - order message
     * @param validate - check required fields of a new order
     * @return orderId of a single updated or added order
     */
    public final Object onOrderChanged(BaseMessage msg, boolean validate) {
        if (m_orders == null) {
            m_orders = mapImplementation();
        }
        Object orderId = messageKey(msg);
        BaseDataRecord prev =(BaseDataRecord)m_orders.get(orderId);
        BaseDataRecord currentRec = createDataRecord(msg);

        // Saved tags are copied into the incoming message for values that are null or hold a
        // sentinel, so partial updates do not erase stored fields.
        if (prev != null) {
            /*
             * tags missing in the update are taken from the saved order
             */
            List<FixTag> saved = prev.tags();
            for (FixTag tag : saved) {
                FixTags.FixTagDescription t = tag.tagDescription();
                Object val = msg.get(t);
                if (isNull(val)) {
                    msg.add(tag);
                }
            }
            currentRec.migrateData(prev);
        } else if (validate) {/*check required fields of a new order*/
            List mustHaveTagsList = getRequiredFields();
            if (mustHaveTagsList != null) {
                for (Iterator it = mustHaveTagsList.iterator(); it.hasNext(); ) {
                    FixTags.FixTagDescription tag = (FixTags.FixTagDescription) it.next();
                    if (msg.get(tag) == null) {
                        logger().err(".onOrderChanged Got update with incomplete order data (orderId=" + orderId + "): missed required tag " +
                                tag + ", order message: " + msg);
                        break;
                    }
                }
            }
        }
        m_orders.put(orderId, currentRec);
        return orderId;
    }

    /**
     * A concurrent map, so readers such as getOrderData may run while updates change the map.
     */
    public final Map mapImplementation() {
            return new ConcurrentHashMap();
    }

    public abstract void checkHaltedIfNeeded(Object orderId);
    public abstract Object messageKey(BaseMessage msg);
    public abstract String loggerName();
    
    public BaseDataRecord getOrderData(Object orderId) {
        if (m_orders == null) {
            return null;
        }
        return (BaseDataRecord)m_orders.get(orderId);
    }
    
    public IOrdersListener listener() {
        return m_listener;
    }


    public void listener(IOrdersListener m_listener) {
        this.m_listener = m_listener;
    }
    /**
     * 
     * @param filter - null for no filtering
     */
    public void setFilter(ICriteria filter) {
        m_filter = filter;
    }
    
    public ICriteria filter() {
        return m_filter;
    }
    
    public Map orders() {
        return m_orders;
    }

    /**
     * @return tags required in the data of a new order. 
     * No check is made if this method returns null
     */
    public List getRequiredFields() {
        return null;
    }

    /**
     * @return - if true - the first message received while no orders are stored is processed as snapshot
     */
    public boolean firstIncomingMessageIsSnapshot() {
        return false;
    }
    public abstract BaseDataRecord createDataRecord(BaseMessage msg);

    /** listener of received order updates */
    public IOrdersListener m_listener;
    public ICriteria m_filter;
    
    /**
     * Numbers are treated as null when they hold the null sentinel of S or BaseUtils, and
     * characters when they are '\0'. Other types count as null only when they are null.
     */
    public static boolean isNull(Object o) {
	if (o instanceof Double) {
	    return S.isNull(((Double)o).doubleValue());
	} else if (o instanceof Integer) {
	    return BaseUtils.isNull(((Integer)o).intValue());
	} else if (o instanceof Long) {
	    return S.isNull(((Long)o).longValue());
	} else if (o instanceof Character) {
	    return ((Character)o).charValue() == '\0';
	} else if (o instanceof String) {
	    return BaseUtils.isNull((String)o);
	}
	return o == null; //all unknown types
    }
    
    public final ILog logger() {
	return m_logger;
    }
}
