/*
 * Builds a "G" hot-backup ping carrying the ping server in the TEXT tag, the host basename and a
 * fresh request id. It carries the IDoNotNeedLoginMessage marker.
 */
package connect;

import com.connection.connect.IDoNotNeedLoginMessage;

import messages.BaseMessage;
import messages.tags.FixTags;

public class HotBackupPingMessage extends BaseMessage implements IDoNotNeedLoginMessage{

    public HotBackupPingMessage() {
        super("G");
    }

    public static HotBackupPingMessage createHotBackupPingMessage(String pingServer, String hbHostBasename) {
        HotBackupPingMessage result = new HotBackupPingMessage();
        result.add(FixTags.TEXT.mkTag(pingServer));
        result.add(FixTags.HB_HOST_BASENAME.mkTag(hbHostBasename));
        result.addRequestId();
        return result;
    }
}
