package orders;

/**
 * Receives an orders reply message, or a failure reason instead.
 */
public interface IOrdersProcessor {
  void fail(String reason);

  void onOrders(OrdersReplyMessage bean);
}
