package orders;

import java.util.Map;

/**
 * Handles order status messages, failures, timeouts and submit warnings, and exposes an order id.
 */
public interface IOrderStatusProcessor {
  void fail(String reason);

  void failOnTimeout();

  void onOrderStatus(OrderStatusMessage bean);

  void submitWarnings(Map orderIDToWarning, Long orderRequestID, Long orderID, String requestID);

  Long orderId();
}
