/*
 * Receiver for OptionChainContractsCommand: a failure text, or the currency and the parsed
 * per-strike rows.
 */
package chain;

import java.util.List;

public interface IOptionChainContractsProcessor {
    public void fail(String txt);
    public void onContracts(String currency, List<OptionChainStrikeContractsData> contractsData);
}
