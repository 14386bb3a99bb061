/*
 * Builds a request for an account's trades over a number of days. The request is filtered by
 * contract or symbol, optionally by order, and always subscribes to later trade updates.
 */
package trades;

import com.connection.util.BaseUtils;

import messages.BaseMessage;
import messages.tags.FixTags;

import mktdata.UDataFlagMask;

import utils.S;

public class TradesMessage extends BaseMessage {
  public TradesMessage() { super("j"); }

  public static BaseMessage createRequest(String accountCode, UDataFlagMask dataFlags, int days, String symbol,
      String conidex, long orderId) {
    final BaseMessage msg = new TradesMessage();
    msg.addRequestId();
    msg.add(FixTags.ACCOUNT.mkTag(accountCode));
    msg.add(FixTags.DATA_FLAGS_EXTENDED.mkTag(UDataFlagMask.toBase64Stream(dataFlags)));
    msg.add(FixTags.TRADES_DAYS.mkTag(days));
    // A conidex takes precedence, so when both a conidex and a symbol are given, the symbol is not
    // sent.
    if (BaseUtils.isNotNull(conidex))
      msg.add(FixTags.CONIDEX.mkTag(conidex));
    else if (BaseUtils.isNotNull(symbol))
      msg.add(FixTags.SYMBOL.mkTag(symbol));
    // The order id tag is sent only when S.isNull judges the id to be set.
    if (!S.isNull(orderId)) msg.add(FixTags.ORDER_ID.mkTag(orderId));

    msg.add(FixTags.TRADE_SUBSCRIBE_FOR_TRADE_UPDATES.mkTag(true));

    return msg;
  }
}
