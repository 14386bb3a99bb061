/*
 * Delivers a PnlComputationResponse, or a failure reason string on failure.
 */
package contract;

public interface IPnlComputationProcessor {
    public void onComputationReceived(PnlComputationResponse response);
    public void onFail(String reason);
}
