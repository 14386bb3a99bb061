package utils;

import com.connection.util.BaseUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Sorts orders so that each child follows its parent chain, and unrelated groups are ordered by
 * the time of their top known parent.
 */
public abstract class OrdersParentChildSorter {
	public static IComparator createOrdersComparator(List orders) {
		return new OrdersComparator(orders);
	}

	public static class OrdersComparator implements IComparator {
		public final List m_orders;

		public Hashtable m_ordersMap;

		public OrdersComparator(List orders) {
			m_orders = orders;
		}

		// builds the order id to order map and fills in the parents chains of all orders
		public void init() {
			// The map is built once, on the first compare call, so orders added to the list
			// afterwards are not seen by later comparisons.
			m_ordersMap = new Hashtable(m_orders.size());
			for (int i=0; i < m_orders.size(); i++) {
				ISortableOrder order = (ISortableOrder)m_orders.get(i);
				m_ordersMap.put(order.orderId(), order);
			}
			updateOrdersParentsChainsAndShiftLevel(m_ordersMap);
		}

		/*
		 *  For each order stores the chain of its parent order ids (nearest parent first)
		 *  and its child shift level, which is at most 2. A top parent missing from the map is not counted.
		 */
		public static void updateOrdersParentsChainsAndShiftLevel(Hashtable ordersMap) {
			if (ordersMap == null)
				return;
			ArrayList parents = new ArrayList(10);
			for (Enumeration i = ordersMap.keys(); i.hasMoreElements();) {
				Long id = (Long)i.nextElement();
				ISortableOrder order =  (ISortableOrder)ordersMap.get(id);
				order.childShiftLevel(0);
				order.parents(null);
				parents.removeAllElements();
				Long parentOrderId = order.parentOrderId();
				// The walk follows parent ids until a parent is not in the map, and that unknown
				// id is still recorded as the last chain entry.
				while (parentOrderId != null) {
					parents.add(parentOrderId);
					ISortableOrder parentOrder = (ISortableOrder)ordersMap.get(parentOrderId);
					if (parentOrder == null) {
						parentOrderId = null;// the chain ends at an unknown parent
					} else 
						parentOrderId = parentOrder.parentOrderId();
				}
				if (parents.size() > 0) {
					Long[] parentChain = new Long[parents.size()];
					parents.toArray(parentChain);
					order.parents(parentChain);
					int topParentIndex = parentChain.length - 1;
					int shiftLevel = parentChain.length;
					// When the farthest id is unknown it adds no indent, so a chain of 3 ids
					// ending at an unknown order gives a shift level of 2.
					if (ordersMap.get(parentChain[topParentIndex]) == null) 
						shiftLevel = topParentIndex;
					order.childShiftLevel(Math.min(2, shiftLevel));
				}
			}
		}

		/**
		 * The order map is built lazily here, on the first comparison.
		 */
		public int compare(Object o1, Object o2) {
			if (m_ordersMap == null)
				init();
			int idx = 0;
			ISortableOrder order1 = (ISortableOrder)o1;
			ISortableOrder order2 = (ISortableOrder)o2;
			if (BaseUtils.equals(order1.orderId(), order2.orderId()))
				return idx;
/*
If parents are equal - compare timestamps. 
If some one is a parent for other - the child goes at the tail of parent position
 */
			if (BaseUtils.equals(order1.parentOrderId(), order2.parentOrderId())) {
				return compareTimeStamps(order1, order2);
			} else if (order1.isChildOrder() ^ order2.isChildOrder()) {
				ISortableOrder parentOrder = order1.isChildOrder() ? order2 : order1;
				ISortableOrder childOrder = order1.isChildOrder() ? order1 : order2;
				// A parent-chain hit places the child after its own ancestor, whichever argument
				// the child is.
				int index =  ArrayUtils.indexOf(childOrder.parents(), parentOrder.orderId());
				if (index > -1) {
					idx = order1.isChildOrder() ? 1 : -1;
				} else {//sort by top parent here
					ISortableOrder topParent = getTopParent(childOrder); 
					// If they are unrelated, the child is ranked by its top parent against the
					// plain order's own timestamp.
					idx = compareTimeStamps(parentOrder != order1 ? topParent : order1, parentOrder != order2 ? topParent : order2);
				}
			} else if (order1.isChildOrder() && order2.isChildOrder()) {
				//need to match shared parent order for sorting here
				int lastParentIndex = -1;
				int firstParentIndex = -1;
				Long[] parents1 = order1.parents();
				Long[] parents2 = order2.parents();
				Long[] longerParentOrder = parents1.length >= parents2.length? parents1: parents2;
				Long[] shorterParentOrder = (parents1 == longerParentOrder)? parents2: parents1;
				Long firstNonMatchParent = null, firstNonSomeParent = null;
				// This finds the nearest ancestor that both chains share, scanning the shorter
				// chain from the nearest parent outward.
				for (int i=0; i < shorterParentOrder.length; i++) {
					lastParentIndex = ArrayUtils.indexOf(longerParentOrder, shorterParentOrder[i]);
					if (lastParentIndex > -1) {
						firstParentIndex = i;
						break;
					}
				}
				if (firstParentIndex > -1) {
					// These steps go one level below the shared ancestor on each side, or fall
					// back to the order itself when the shared ancestor is its direct parent.
					if (--firstParentIndex > -1) {
						firstNonMatchParent = shorterParentOrder[firstParentIndex];
					} else
						firstNonMatchParent = (shorterParentOrder == parents1)? order1.orderId(): order2.orderId();
					if (--lastParentIndex > -1) {
						firstNonSomeParent = longerParentOrder[lastParentIndex];
					}else
						firstNonSomeParent = (longerParentOrder == parents1)? order1.orderId(): order2.orderId();
					order1 = (ISortableOrder)(order1.parents() == shorterParentOrder ? m_ordersMap.get(firstNonMatchParent): m_ordersMap.get(firstNonSomeParent));
					order2 = (ISortableOrder)(order2.parents() == shorterParentOrder ? m_ordersMap.get(firstNonMatchParent): m_ordersMap.get(firstNonSomeParent));
					if (order2 != order1) {
						idx = compareTimeStamps(order1, order2);
					} else { //parent2 == parent1 - one parents chain is longer than another
						if (parents1.length > parents2.length)
							idx = 1;
						else
							idx = -1;
					}
				} else {
					//compare top parent order time
					idx = compareTimeStamps(getTopParent(order1), getTopParent(order2));
				}
			}
			return idx;
		}
		
		/**
		 * Newer orders sort first. A null time counts as 0, and equal times fall back to order id,
		 * so for example time 5 comes before time 3.
		 */
		public int compareTimeStamps(ISortableOrder order1, ISortableOrder order2) {
			long time1 = (null == order1.orderTime())? 0: order1.orderTime();
			long time2 = (null == order2.orderTime())? 0: order2.orderTime();
			if (time1 == time2) {
				time1 = order1.orderId();
				time2 = order2.orderId();
			}
			return (time1 == time2)? 0: (time1 < time2)? 1: -1;
		}

		/*
		Returns the farthest parent found in the orders map, or the order itself if none is found
		 */
		public final ISortableOrder getTopParent(ISortableOrder order) {
			Long[] parents = order.parents();
			ISortableOrder result = order;
			if (parents != null) {  
				for (int parentIndex = parents.length - 1; parentIndex > -1; parentIndex --) {
					ISortableOrder parentOrder = (ISortableOrder)m_ordersMap.get(parents[parentIndex]);
					if (parentOrder != null) {
						result = parentOrder;
						break;
					}
				}
			}
			return result;
		}

	}
}
