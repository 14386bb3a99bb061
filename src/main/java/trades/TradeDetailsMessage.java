/*
 * Builds an encrypted request for one trade's details, keyed by execution id and trade time, and
 * sends the requested data fields as an extended flag mask.
 */
package trades;

import messages.BaseMessage;
import messages.tags.FixTags;

import mktdata.FlagsHolder;
import mktdata.UDataFlagMask;

public class TradeDetailsMessage extends BaseMessage {
  public TradeDetailsMessage() { super("k"); }

  @Override public String obfuscateForLog(String message) {
    return obfuscateForPiiMsg(message);
  }

  public static BaseMessage createRequest(String executionId, String tradeTime, FlagsHolder flagsHolder) {
    final BaseMessage msg = new TradeDetailsMessage();
    msg.addRequestId();
    msg.add(FixTags.EXECUTION_ID.mkTag(executionId));
    // The holder's flags are converted to a mask, which is then sent base64-encoded.
    final UDataFlagMask dataFlags = UDataFlagMask.createFromBits(flagsHolder);
    msg.add(FixTags.DATA_FLAGS_EXTENDED.mkTag(UDataFlagMask.toBase64Stream(dataFlags)));
    msg.add(FixTags.TRADE_TIME.mkTag(tradeTime));

    return msg;
  }

  @Override public boolean isEncryptRequired() {
    return true;
  }
}
