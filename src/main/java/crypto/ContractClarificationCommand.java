/*
 * Routes the outcome of a clarification request: an ok message is wrapped in
 * ContractClarificationResponse and passed to the processor, and a failure passes its error string
 * on.
 */
package crypto;

import command.BaseOkFailCommand;

import messages.MessageProxy;

public class ContractClarificationCommand extends BaseOkFailCommand {

    public final IContractClarificationProcessor m_processor;

    public ContractClarificationCommand(IContractClarificationProcessor processor) {
        m_processor = processor;
    }

    @Override
    public void ok(MessageProxy proxy) {
        m_processor.onClarification(new ContractClarificationResponse(proxy));
    }

    @Override
    public void fail(String errString) {
        m_processor.onFail(errString);
    }

}
