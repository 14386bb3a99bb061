package crypto;

/**
 * Callbacks for a clarification request: parsed reply or error string.
 */
public interface IContractClarificationProcessor {

    void onClarification(ContractClarificationResponse response);

    void onFail(String errString);

}
