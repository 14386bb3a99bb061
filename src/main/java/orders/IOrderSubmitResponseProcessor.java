package orders;

import com.lannelor.shared.activity.orders.OrderFailResponse;

/**
 * Handles order submit outcomes: a confirmation request, a submitted order, a failure with
 * details, or a timeout.
 */
public interface IOrderSubmitResponseProcessor {
  void onConfirmation(ConfirmOrderRequest bean);

  void onOrderSubmitted(OrderSubmitMessage message);

  void fail(String error, OrderFailResponse failResponse);

  void failOnTimeout();
}
