/*
 * Continuous command for a trades subscription. Each successful reply is parsed into a
 * TradesReplyMessage for the processor, and a failure forwards its error text.
 */
package trades;

import command.BaseOkFailCommand;
import command.IContinuousCommand;

import messages.MessageProxy;

public class TradesCommand extends BaseOkFailCommand implements IContinuousCommand {
  public final ITradesProcessor m_processor;

  public TradesCommand(ITradesProcessor processor) {
    m_processor = processor;
  }

  @Override public void ok(MessageProxy message) {
    m_processor.onTrades(new TradesReplyMessage(message));
  }

  @Override public void fail(String errMsg) {
    m_processor.fail(errMsg);
  }
}
