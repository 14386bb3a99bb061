/*
 * Handles the reply to a trade-details request. On success it builds a Trade from every TradeField
 * in the reply and hands it to the processor, and on failure it forwards the error text.
 */
package trades;

import command.BaseOkFailCommand;

import messages.MessageProxy;

public class TradeDetailsCommand extends BaseOkFailCommand {
  public final ITradeDetailsProcessor m_processor;

  public TradeDetailsCommand(ITradeDetailsProcessor processor) {
    m_processor = processor;
  }

  @Override public void ok(MessageProxy message) {
    final Trade tr = new Trade();
    TradeFields.parseTradeDetailsMessage(message, tr);
    m_processor.onTradeDetails(tr);
  }

  @Override public void fail(String errMsg) {
    m_processor.fail(errMsg);
  }
}
