/*
 * Orders rows of an order table so that each child order follows its chain of parents, while
 * unrelated groups are ordered by their topmost known parent, newest first. init indexes m_orders
 * by order id into m_ordersMap. It then stores on every order its chain of ancestor ids and an
 * indent level. compare relies on that map and those chains, and runs init itself the first time
 * it finds the map null. Rows passed to the comparator must be both BaseTableRow and
 * ISortableOrder, and ties go to compareOrders.
 */
package com.lannelor.shared.ui.table.sort;

import amc.table.ArTableRow;
import amc.table.BaseTableRow;

import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import utils.ArrayUtils;
import utils.ISortableOrder;

public abstract class OrdersParentChildSorter implements Comparator
{
    /**
     * Maps order id to order. It stays null until init runs, which is what makes compare call init
     * lazily.
     */
    public Hashtable m_ordersMap;

    public List m_orders = new ArrayList();

    @Override
    public int compare(final Object ob1, final Object ob2)
    {
        return compare((BaseTableRow)ob1, (BaseTableRow)ob2);
    }

    public final void init()
    {
        m_ordersMap = new Hashtable(m_orders.size());

        for(int i = 0; i < m_orders.size(); ++i)
        {
            final ISortableOrder o = (ISortableOrder)m_orders.get(i);
            // A later order with the same id replaces the earlier one in the map.
            m_ordersMap.put(o.orderId(), o);
        }

        updateOrdersParentsChainsAndShiftLevel(m_ordersMap);

    }

    /**
     * Follows each order's parentOrderId links through the map to fill parents() with ancestor
     * ids, nearest first. It sets childShiftLevel to the number of those ancestors present in the
     * map, capped at 2. A null map is ignored.
     */
    public static void updateOrdersParentsChainsAndShiftLevel(final Hashtable ordersMap)
    {
        if(ordersMap == null)
        {
            return;
        }

        Enumeration       e          = ordersMap.keys();
        ISortableOrder    o;
        Long              parentId;
        ISortableOrder    ord;
        Long              parents_a[];
        final ArTableRow  parents_l = new ArTableRow(10);

        while(e.hasMoreElements())
        {
            o = (ISortableOrder)ordersMap.get((Long)e.nextElement());
            // Resetting first leaves orders without a parent at level 0 with no chain, even if an
            // earlier run set them.
            o.childShiftLevel(0);
            o.parents(null);
            parents_l.removeAllElements();
            parentId = o.parentOrderId();

            // The walk stops at the first id missing from the map, but that id is still recorded
            // as the last chain entry.
            while(parentId != null)
            {
                parents_l.add(parentId);

                ord = (ISortableOrder)ordersMap.get(parentId);

                if(ord == null)
                {
                    parentId = null;
                }
                else
                {
                    parentId = ord.parentOrderId();
                }
            }

            if(parents_l.size() > 0)
            {
                parents_a = new Long[parents_l.size()];
                parents_l.toArray(parents_a);
                o.parents(parents_a);
                // For C under B under A, where A's parent X is not in the map, the chain is [B, A,
                // X] and flag drops from 3 to 2, giving level 2. An order whose only parent is
                // absent gets a one-id chain and level 0.
                int flag = parents_a.length;

                // the topmost parent is not counted when it is not in the map
                if(ordersMap.get(parents_a[flag - 1]) == null)
                {
                    flag--;
                }

                o.childShiftLevel(Math.min(2, flag));
            }
        }

    }

    // Child orders are kept right under their parents; unrelated orders are ordered by their top parents.
    public int compare(final BaseTableRow ob1, final BaseTableRow ob2)
    {
        if(m_ordersMap == null)
        {
            init();
        }

        ISortableOrder ord1 = (ISortableOrder)ob1;
        ISortableOrder ord2 = (ISortableOrder)ob2;

        if(BaseUtils.equals(ord1.orderId(), ord2.orderId()))
        {
            return 0;
        }

        // Siblings, and two orders whose parentOrderId are both null, go straight to compareOrders
        // at the end.
        if(!BaseUtils.equals(ord1.parentOrderId(), ord2.parentOrderId()))
        {
            //parents are not the same
            if(ord1.isChildOrder() ^ ord2.isChildOrder()) //exactly one of them is a child
            {
                ISortableOrder ord;
                ISortableOrder parent;

                // Here parent holds the child order and ord holds the non-child.
                if(ord1.isChildOrder())
                {
                    ord    = ord2;
                    parent = ord1;
                }
                else
                {
                    ord    = ord1;
                    parent = ord2;
                }

                final int      index       = ArrayUtils.indexOf(parent.parents(), ord.orderId());ISortableOrder ord_p;

                // The non-child is an ancestor of the child, so the child goes after it: 1 when
                // ord1 is the child, -1 otherwise.
                if(index > -1)
                {
                    return ord1.isChildOrder() ? 1 : -1;
                }
                else
                {
                    // Otherwise the child is compared as its topmost known ancestor, which keeps
                    // the whole group next to that ancestor.
                    ord_p = getTopParent(parent);

                    if(ord == ord1)
                    {
                        ord2 = ord_p;
                    }
                    else
                    {
                        ord1 = ord_p;
                    }

                    return compareOrders(ord1, ord2);
                }
            }

            else if(ord1.isChildOrder() && ord2.isChildOrder())
            {
                Long  parents_1[] = ord1.parents();
                Long  parents_2[] = ord2.parents();
                Long  parentId_1;
                Long  parentId_2;
                Long  ba[];
                Long  sa[];
                int   bindx   = -1;
                int   sindx   = -1;
                int   index;
                int   sign    = 1;

                // ba holds the longer chain and sa the shorter one; with equal lengths ba is
                // ord1's.
                if(parents_1.length >= parents_2.length)
                {
                    ba = parents_1;
                    sa = parents_2;
                }
                else
                {
                    ba = parents_2;
                    sa = parents_1;
                }

                // Scanning sa from its nearest ancestor outward finds the closest ancestor of the
                // shorter chain that the other chain also contains.
                for(int i = 0; i < sa.length; ++i) // look for a common parent
                {
                    index = ArrayUtils.indexOf(ba, sa[i]);

                    if(index > -1)
                    {
                        bindx = index;
                        sindx = i;

                        break;
                    }
                }

                if(sindx < 0) // no common parent
                {
                    return compareOrders(getTopParent(ord1), getTopParent(ord2));
                }

                // For each chain, take the id one step below the common ancestor, or the order's
                // own id when the common ancestor is its direct parent.
                if((sindx - 1) > -1)
                {
                    parentId_1 = sa[sindx - 1];
                }
                else if(sa == parents_1)
                {
                    parentId_1 = ord1.orderId();
                }
                else
                {
                    parentId_1 = ord2.orderId();
                }

                if((bindx - 1) > -1)
                {
                    parentId_2 = ba[bindx - 1];
                }
                else if(ba == parents_1)
                {
                    parentId_2 = ord1.orderId();
                }
                else
                {
                    parentId_2 = ord2.orderId();
                }

                // If the chains are equal in length, both checks match sa, so parent1 and parent2 resolve to
                // the same order and only the length rule below decides.
                final ISortableOrder parent1 = (ord1.parents() == sa) ? (ISortableOrder)m_ordersMap.get(parentId_1) : (ISortableOrder)m_ordersMap.get(parentId_2);
                final ISortableOrder parent2 = (ord2.parents() == sa) ? (ISortableOrder)m_ordersMap.get(parentId_1) : (ISortableOrder)m_ordersMap.get(parentId_2);

                // For C (parents [B, A]) against D (parents [A]), the common ancestor is A,
                // parent1 is B and parent2 is D. C is therefore ordered by its branch head B
                // against D.
                if(parent2 != parent1)
                {
                    return compareOrders(parent1, parent2);
                }

                // Both sides resolved to the same branch head, as for an order compared with its
                // own ancestor, so the order with the longer chain goes after.
                sign = (parents_1.length > parents_2.length) ? 1 : -1;

                return sign;
            }

            return 0;
        }

        return compareOrders(ord1, ord2);
    }

    public int compareOrders(final ISortableOrder ord1, final ISortableOrder ord2)
    {
        // A missing time counts as 0.
        long lo1 = ord1.orderTime() == null ? 0 : ord1.orderTime();
        long lo2 = ord2.orderTime() == null ? 0 : ord2.orderTime();

        if(lo1 == lo2)
        {
            lo1 = ord1.orderId();
            lo2 = ord2.orderId();
        }

        // Descending order: times 100 and 200 give 1, so the order at 200 comes first. Equal times
        // fall back to order id, larger id first.
        return (lo1 == lo2) ? 0 : ((lo1 < lo2) ? 1 : -1);
    }

    /**
     * Scans the chain from its far end and returns the farthest ancestor present in the map. It
     * returns the order itself when it has no chain or no mapped ancestor.
     */
    public final ISortableOrder getTopParent(final ISortableOrder ord)
    {
        final Long  parents_a[] = ord.parents();
        ISortableOrder o       = ord;

        if(parents_a == null)
        {
            return o;
        }

        for(int i = parents_a.length - 1; i > -1; --i)
        {
            final ISortableOrder p = (ISortableOrder)m_ordersMap.get(parents_a[i]);

            if(p != null)
            {
                o = p;
                break;
            }
        }

        return o;
    }

    /**
     * Any two instances of the same concrete class count as equal, whatever their orders.
     */
    @Override
    public boolean equals(final Object o)
    {
        if(this == o)
        {
            return true;
        }

        return (o != null) && (getClass() == o.getClass());
    }

    /**
     * Only the list is replaced; m_ordersMap and the stored chains stay as they are until init is
     * called again.
     */
    public void setOrders(final List orders)
    {
        m_orders = orders;
    }
}
