/*
 * Decodes trade replies. A list reply is split into one tag map per trade, and each value is
 * decoded with its TradeField descriptor or, failing that, a dynamic one. A details reply is read
 * from the id map one TradeField at a time.
 */
package trades;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import messages.BaseMessage;
import messages.FixParsingHelper;
import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTag;
import messages.tags.FixTags;

public abstract class TradeFields {
  /**
   * Each execution-id tag starts a new trade record when a list reply is split.
   */
  public static final int[] SPLIT_KEYS = {FixTags.EXECUTION_ID.fixId()};

  public static List parseMessage(MessageProxy message) {
    final List result = new ArrayList<>();

    String map = message.message();

    List<MapIntToString> trades = FixParsingHelper.splitByMarkersMap(SPLIT_KEYS, map);
    for (MapIntToString trade : trades) {
      final BaseMessage tradeMsg = new Trade();
      result.add(tradeMsg);

      for (Integer fid : (Set<Integer>) trade.keySet()) {
        final TradeField tradeField = TradeField.getByTagId(fid);
        final String value = trade.getStr(fid);
        final FixTag t;
        // Null values, and values that no descriptor decodes, are dropped rather than added.
        if (value != null) {
          FixTags.FixTagDescription tagDescription = tradeField != null
            ? tradeField.description()
            : FixTags.findOrCreateDynamic(fid);

          t = tagDescription != null ?
            tagDescription.fromString(value) : null;
        } else
          t = null;

        if (t != null) tradeMsg.add(t);
      }
    }

    return result;
  }

  public static void parseTradeDetailsMessage(MessageProxy in, BaseMessage out) {
    final MapIntToString map = in.idMap();
    // Only TradeField tags are read here, so unlike parseMessage this ignores any other tag in the
    // reply.
    for (TradeField tf : TradeField.values()) out.add(tf.description().mkTag(map));
  }
}
