package orders;

/**
 * Receives an algo configuration response, or a failure reason instead.
 */
public interface IAlgoConfigProcessor {
  void onAlgoConfig(AlgoConfigResponse aOrderRulesResponse);

  void fail(String reason);
}
