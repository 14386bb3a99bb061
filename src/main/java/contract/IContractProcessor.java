/*
 * Symbol search callback: a TypeMenuMessage result, or a failure reason.
 */
package contract;

public interface IContractProcessor {
    public void onTypeMenu(TypeMenuMessage types);
    public void fail(String reason);
}
