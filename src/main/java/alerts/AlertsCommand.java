/*
 * Long-lived reply handler for the alert list request: each successful reply is wrapped in an
 * AlertsReplyMessage and passed to the processor, and a failure passes on only the reason.
 */
package alerts;

import command.BaseOkFailCommand;
import command.IContinuousCommand;
import command.INotTransferableCommand;

import messages.MessageProxy;

public class AlertsCommand
        extends BaseOkFailCommand
        implements IContinuousCommand, INotTransferableCommand
{

    public final IAlertsProcessor  m_processor;

    public AlertsCommand(IAlertsProcessor processor)
    {
        m_processor = processor;
    }

    @Override
    public void ok(MessageProxy messageProxy)
    {
        m_processor.onAlerts(new AlertsReplyMessage(messageProxy));
    }

    @Override
    public void fail(String reason)
    {
        m_processor.fail(reason);
    }

}
