package orders;

/**
 * Receives a cancel-order confirmation message, or a failure reason instead.
 */
public interface ICancelOrderProcessor {
  void onOrderCancelled(CancelOrderMessage m);

  void fail(String reason);
}
