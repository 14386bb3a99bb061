/*
 * Callback that receives the ContractAdjustment list built from one message.
 */
package dividends;

import java.util.List;

public interface ContractAdjustmentProcessor {
	void onContractAdjustmentReceived(List adjs);
}
