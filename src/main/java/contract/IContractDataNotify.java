/*
 * Contract data callbacks: a readiness check and a halt message.
 */
package contract;

public interface IContractDataNotify {
    public boolean isClientReadyToNotify();
    public void onContractHalted(String message);

}
