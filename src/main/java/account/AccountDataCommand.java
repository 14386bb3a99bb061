/*
 * Bridges a request's result to an IAccountDataProcessor: success wraps the reply messages in an
 * AccountDataReplyMessage, and failure forwards the reason unchanged.
 */
package account;

import command.BaseOkFailCommand;

import messages.MessageProxy;

public class AccountDataCommand extends BaseOkFailCommand
{
    public final IAccountDataProcessor m_processor;

    public AccountDataCommand(IAccountDataProcessor processor)
    {
        m_processor = processor;
    }

    @Override
    public void ok(MessageProxy messages)
    {
        m_processor.onAccountData(new AccountDataReplyMessage(messages));
    }

    @Override
    public void fail(String reason)
    {
        m_processor.fail(reason);
    }
}
