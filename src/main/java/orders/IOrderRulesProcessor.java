package orders;

/**
 * Receives an order rules response, or a failure reason instead.
 */
public interface IOrderRulesProcessor {
  void onOrderRules(OrderRulesResponse aOrderRulesResponse);

  void fail(String reason);
}
