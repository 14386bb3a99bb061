/*
 * Holds the one-cancels-another group being edited: a parent order, its children keyed by local
 * order id in insertion order, and a group type. stageOcaOrders snapshots the children and type. A
 * later startOca with the same parent restores that snapshot and discards unstaged edits, while a
 * different parent resets everything. isStaged reports whether the current state matches the
 * snapshot. Children can only be added after startOca has set a parent.
 */
package orders;

import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** This is for internal data use. It doesn't map to JSON. Orders from this manager should be
 * used to create an actual OCA order to be sent to the backend. */
public class OneCancelsAnotherDataManager
{
    public static OneCancelsAnotherDataManager s_instance = null;

    /**
     * Lazily creates one shared instance on the first call and returns it afterwards.
     */
    public static OneCancelsAnotherDataManager instance()
    {
        if (s_instance == null)
        {
            s_instance = new OneCancelsAnotherDataManager();
        }
        return s_instance;
    }

    public OneCancelsAnotherOrder m_parentOrder = null;
    public final LinkedHashMap<String, OneCancelsAnotherOrder> m_orders = new LinkedHashMap<>();

    public OneCancelsAnotherGroupType m_groupType = defaultGroupType();

    public final LinkedHashMap<String, OneCancelsAnotherOrder> m_stagedOrders = new LinkedHashMap<>();
    public OneCancelsAnotherGroupType m_stagedGroupType = defaultGroupType();

    public void startOca(OneCancelsAnotherOrder parentOrder)
    {
        // Parents match by local order id, so a new object for the same order still counts as the
        // same parent. Example: stage children of parent "A", add one more child, then call
        // startOca(A): the added child is dropped and the staged children and type come back.
        if (m_parentOrder != null && BaseUtils.equals(parentOrder.localOrderId(), m_parentOrder.localOrderId()))
        {
            m_orders.clear();
            m_orders.putAll(m_stagedOrders);
            m_groupType = m_stagedGroupType;
        }
        else
        {
            // clear leaves both group types untouched, so they are reset here explicitly.
            clear();
            m_groupType = m_stagedGroupType = defaultGroupType();
            m_parentOrder = parentOrder;
        }
    }

    public void addChildOrder(OneCancelsAnotherOrder order)
    {
        if (m_parentOrder == null)
        {
            // Children can't exist without a parent.
            throw new IllegalArgumentException("Can't add order if group is empty");
        }
        if (order.isGroupParent())
        {
            throw new IllegalArgumentException("Trying to add parent OCA order as a child");
        }

        // Reusing a local order id replaces the earlier child but keeps its original position in
        // iteration order.
        m_orders.put(order.localOrderId(), order);
    }

    public void removeOrder(String orderId)
    {
        // Does nothing when the id is absent.
        m_orders.remove(orderId);
    }

    public void stageOcaOrders()
    {
        m_stagedOrders.clear();
        m_stagedOrders.putAll(m_orders);
        m_stagedGroupType = m_groupType;
    }

    public void clear()
    {
        m_parentOrder = null;
        m_orders.clear();
        m_stagedOrders.clear();
    }

    /** This will include parent order. */
    public List<OneCancelsAnotherOrder> orders()
    {
        // Empty when no parent is set; otherwise the parent comes first, then the children in
        // insertion order.
        final List<OneCancelsAnotherOrder> result = new ArrayList<>();
        if (m_parentOrder != null)
        {
            result.add(m_parentOrder);
            result.addAll(childOrders());
        }
        return result;
    }

    /** This will not include parent order. */
    public List<OneCancelsAnotherOrder> childOrders()
    {
        return new ArrayList<>(m_orders.values());
    }

    public OneCancelsAnotherOrder getOrderById(String id)
    {
        return m_orders.get(id);
    }

    public List<OneCancelsAnotherOrder> stagedOrders()
    {
        return new ArrayList<>(m_orders.values());
    }

    public boolean isStaged()
    {
        // Map equality uses OneCancelsAnotherOrder.equals on every field and ignores insertion
        // order, so reordering children alone still counts as staged.
        return (m_stagedGroupType == groupType() && m_stagedOrders.equals(m_orders));
    }

    public final OneCancelsAnotherGroupType defaultGroupType()
    {
        return OneCancelsAnotherGroupType.CancelOnFillWBlock;
    }

    public OneCancelsAnotherGroupType groupType()
    {
        return m_groupType;
    }

    public void groupType(OneCancelsAnotherGroupType groupType)
    {
        m_groupType = groupType;
    }

    public OneCancelsAnotherOrder parentOrder()
    {
        return m_parentOrder;
    }
}
