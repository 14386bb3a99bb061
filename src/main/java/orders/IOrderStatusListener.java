package orders;

import java.util.Map;

/**
 * Notified of order changes, failures, timeouts, and warnings raised on submit.
 */
public interface IOrderStatusListener {
  void orderChanged();

  void fail(String reason);

  void failOnTimeout();

  void submitWarnings(Map messages, Long orderRequestID, Long orderID, String requestID);
}
