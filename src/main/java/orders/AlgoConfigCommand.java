/*
 * Parses an algo configuration reply for one processor, or passes the error on. The processor
 * reference is cleared after either call, so each command delivers one result.
 */
package orders;

import command.BaseOkFailCommand;

import messages.MessageProxy;

public class AlgoConfigCommand extends BaseOkFailCommand {
    public IAlgoConfigProcessor m_processor;

    public AlgoConfigCommand(IAlgoConfigProcessor processor) {
        m_processor = processor;
    }

    @Override
    public void ok(MessageProxy msg) {
        AlgoConfigResponse algoConfigResponse = AlgoConfigResponse.parseMessage(msg);
        m_processor.onAlgoConfig(algoConfigResponse);
        m_processor = null;
    }

    @Override
    public void fail(String errorMessage) {
        m_processor.fail(errorMessage);
        m_processor = null;
    }
}
