/*
 * Callback that handles a contract roll reply and shows a prompt.
 */
package mktdata;

import contract.ContractRollReply;

public interface IRolloverProcessor {
	public void process(ContractRollReply rollReply);
	public void showPrompt();
}
