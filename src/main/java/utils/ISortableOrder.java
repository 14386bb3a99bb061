/*
 * Order data used for sorting: ids, times, parent chain and child indentation level.
 */
package utils;

public interface ISortableOrder {

  Long orderId();

  void parents(Long[] parents);

  Long[] parents();

  Long parentOrderId();

  Long orderTime();

  boolean isChildOrder();

  void childShiftLevel(int childOrderShiftLevel);

}
