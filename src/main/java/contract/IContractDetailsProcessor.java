/*
 * Details request callback: ContractDetails on success, or a failure reason.
 */
package contract;

public interface IContractDetailsProcessor {
    public void onTypeMenu(ContractDetails data);
    public void fail(String reason);
}
