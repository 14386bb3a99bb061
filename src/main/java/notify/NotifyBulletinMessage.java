/*
 * Holds a bulletin read from a server notification and answers questions about it: whether its
 * server id parsed, whether it targets particular exchanges, and whether it is a popup. The
 * constructor copies title, type, text, exchanges and server id out of the message's tag map and
 * stamps the local receipt time. The static helpers build and send an acknowledgement of type "u"
 * with sub-type "B" that echoes the server id back. encode() flattens the fields into a reusable
 * AbstractConfigMap keyed by the integer constants.
 */
package notify;

import chart.DateFormatter;

import com.connection.util.BaseUtils;

import control.Control;

import java.util.Date;

import messages.BaseMessage;
import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import persistent.AbstractConfigMap;
import persistent.IEncodable;

import utils.S;

public class NotifyBulletinMessage implements IEncodable {
    public static String POPUP_HTML = "POPUP_HTML";
    public static String POPUP_TEXT = "POPUP_TEXT";

    public boolean hasValidMsgId() {
        return m_serverId != null && !BaseUtils.isNull(m_serverId.intValue());
    }

    public NotifyBulletinMessage(final MessageProxy msg) {
        final MapIntToString map = msg.idMap();
        m_title = FixTags.MESSAGE_TITLE.fromStream(map);
        m_type = FixTags.INFO_TYPE.fromStream(map);
        m_text = FixTags.TEXT.fromStream(map);
        m_exchanges = FixTags.EXCHANGE.fromStream(map);
        String id = FixTags.SERVER_ID.fromStream(map);
        Integer ival = null;
        // parseInt throws NumberFormatException on a missing (null) or non-numeric id; the catch
        // logs it and leaves m_serverId null, so a bad id never stops the bulletin from being
        // built.
        try {
            ival = new Integer(Integer.parseInt(id));
        } catch (Exception ex) {
            S.err("Bulletin server ID has wrong type, value='" + id + "'");
        }
        m_serverId = ival;
        // Receipt time is the local clock at parse time, not a value sent by the server.
        m_receiptDate = new Long(System.currentTimeMillis());
    }

    public boolean isExchangeSpecific() {
        // The exchange list counts as specific unless it is empty or the word ALL in any case with
        // surrounding spaces; for example, " all " gives false and "NYSE" gives true.
        return !BaseUtils.isNull(m_exchanges) && !"ALL".equalsIgnoreCase(m_exchanges.trim());
    }

    public boolean isFinalExchangeSpecific() {
        // The match is a case-insensitive substring search; for example, exchanges "NYSE" with
        // text "Issue Resolution posted" gives true.
        return isExchangeSpecific() && BaseUtils.isNotNull(m_text) && m_text.toUpperCase().indexOf("RESOLUTION") >= 0;
    }

    public boolean isPopup() {
        return BaseUtils.equals(m_type, POPUP_TEXT) || BaseUtils.equals(m_type, POPUP_HTML);
    }

    public static void sendBulletinAckedMessage(final NotifyBulletinMessage msg) {
        //На каждый баннер надо воспроизводить подтверждение.
        final NotifyBulletinAckedMessage ackedMsg = createBulletinAcckedMessage(msg);
        Control.instance().sendMessage(ackedMsg, null);
    }

    public String exchanges() {
        return m_exchanges;
    }

    public Integer serverId() {
        return m_serverId;
    }

    public String text() {
        return m_text;
    }

    public static NotifyBulletinAckedMessage createBulletinAcckedMessage(final NotifyBulletinMessage msg) {
        final NotifyBulletinAckedMessage ackedMsg = new NotifyBulletinAckedMessage() {
            @Override
            public void addExtra(final StringBuffer sb) {
                FixTags.SUBMSG_TYPE.toStream(sb, "B");
                // String.valueOf on a null serverId writes the literal text "null", so
                // hasValidMsgId tells whether the echoed id is meaningful.
                FixTags.SERVER_ID.toStream(sb, String.valueOf(msg.serverId()));
            }
        };
        ackedMsg.addRequestId();
        return ackedMsg;
    }


    public AbstractConfigMap m_data;
    public final static Integer TITLE = new Integer(1), TYPE = new Integer(2), TEXT = new Integer(3),
            EXCHANGES = new Integer(4), SERVER_ID = new Integer(5), RECEIPT_DATE = new Integer(6);


    @Override
    public String encode() {
        // The map is kept between calls and cleared, so the encoded output reflects only the
        // current fields and carries no stale keys.
        if (m_data == null)
            m_data = new AbstractConfigMap(null);
        else
            m_data.clear();

        if (BaseUtils.isNotNull(m_title))
            m_data.put(TITLE, m_title);
        if (BaseUtils.isNotNull(m_type))
            m_data.put(TYPE, m_type);
        if (BaseUtils.isNotNull(m_text))
            m_data.put(TEXT, m_text);
        if (BaseUtils.isNotNull(m_exchanges))
            m_data.put(EXCHANGES, m_exchanges);
        if (m_serverId != null)
            m_data.put(SERVER_ID, m_serverId);
        if (m_receiptDate != null)
            m_data.put(RECEIPT_DATE, m_receiptDate);

        return m_data.encode();
    }

    @Override
    public String toString() {
        return "Bulletin [" +
                (m_serverId != null ? "id=" + m_serverId + ";" : "") +
                (BaseUtils.isNotNull(m_title) ? "title=" + m_title + ";" : "") +
                (BaseUtils.isNotNull(m_type) ? "type=" + m_type + ";" : "") +
                (BaseUtils.isNotNull(m_text) ? "text=" + m_text + ";" : "") +
                (BaseUtils.isNotNull(m_exchanges) ? "exchanges=" + m_exchanges + ";" : "") + (m_receiptDate != null ? "receipt date=" + DateFormatter.FORMAT_YEAR_MONTH_DAY.format(new Date(m_receiptDate.longValue())) + ";" : "") +
                "]";
    }

    final public String m_title;
    final public String m_type;
    final public String m_text;
    final public String m_exchanges;
    final public Integer m_serverId;
    final public Long m_receiptDate;

    static public abstract class NotifyBulletinAckedMessage extends BaseMessage {
        public NotifyBulletinAckedMessage() {
            super("u");
        }
    }
}
