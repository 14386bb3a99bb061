/*
 * Mass-contract reply or failure reason, delivered here by MassContractCommand.
 */
package contract;

public interface IMassContractProcessor {
    public void onContracts(SimpleContractReply contracts);
    public void fail(String reason);
}
