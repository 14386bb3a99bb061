/*
 * Receiver for OptionChainPerformanceDetailsBasicCommand: a failure text or the built details
 * model.
 */
package chain;

public interface IOptionChainPerformanceDetailsBasicProcessor {
    public void fail(String txt);
    public void onPerformanceDetailsBasicData(OptionChainPerformanceDetailsBasicDataModel data);
}
