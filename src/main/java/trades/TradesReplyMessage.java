/*
 * Holds the trades parsed from one reply, plus whether it is the first reply, which is marked by a
 * request id being present.
 */
package trades;

import java.util.ArrayList;
import java.util.List;

import messages.MessageProxy;
import messages.tags.FixTags;

public class TradesReplyMessage {
  public final List m_trades = new ArrayList<>();
  public final boolean m_first;

  public TradesReplyMessage(MessageProxy message) {
    m_first = FixTags.REQUEST_ID.get(message.idMap()) != null;

    m_trades.addAll(TradeFields.parseMessage(message));
  }

  public boolean first() {
    return m_first;
  }

  public List trades() {
    return m_trades;
  }
}
