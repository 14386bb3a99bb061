/*
 * Wraps one FYI notification with the user's flags for it (subscribed, disclaimer read, whether it
 * can be disabled) and optional disclaimer and extended HTML text. Most read accessors forward to
 * the wrapped notification. update merges a newer copy of the notification into it only when the
 * ids match. Equality and hash code use only the notification id. The base record key is a fresh
 * random positive long, so matching between records comes from the id rather than from the key.
 */
package fyi;

import com.connection.util.BaseUtils;

import feature.fyi.lib.model.FYINotification;
import feature.fyi.lib.model.FYIType;

import java.util.Date;

import messages.BaseMessage;

import utils.BaseDataRecord;

public class FyiDataRecord extends BaseDataRecord {
    public final FYINotification m_notification;
    public boolean m_subscribed;
    public boolean m_disclaimerRead;
    public boolean m_canDisable;
    public String  m_disclaimerMessage = "";
    public String m_extendedHtml;

    public FyiDataRecord(FYINotification notification, boolean subscribed, boolean disclaimerRead, boolean canDisable) {
        super(null);
        m_notification = notification;
        m_subscribed = subscribed;
        m_disclaimerRead = disclaimerRead;
        m_canDisable = canDisable;
    }

    @Override
    public Object initKeyFromMessage(BaseMessage message) {
        // The message is ignored; each call returns a new random key from randomKey, so the key
        // says nothing about the notification.
        return randomKey();
    }

    @Override
    public void migrateData(BaseDataRecord fromParam) {
    }

    public FYINotification notification() {
        return m_notification;
    }

    public void subscribed(boolean subscribed) {
        m_subscribed = subscribed;
    }

    public boolean subscribed() {
        return m_subscribed;
    }

    @Override
    public Long randomKey() {
        return BaseUtils.randomPositiveLong();
    }

    /**
     * Merges only when the stored notification has the same id as update, compared with
     * BaseUtils.equals: the stored object is changed in place, the subscribed flag is replaced and
     * true is returned; otherwise nothing changes and false is returned.
     */
    public boolean update(FYINotification update, boolean isSubscribed) {
        if (m_notification != null && BaseUtils.equals(m_notification.id(), update.id())) {
            m_notification.update(update);
            m_subscribed = isSubscribed;
            return true;
        }
        return false;
    }

    public void markAsRead() {
        m_notification.markRead(true);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        FyiDataRecord other = (FyiDataRecord) obj;
        if (m_notification.id() == null) {
            // records without an id never match another record
            return false;
        } else if (!BaseUtils.equals(m_notification.id(), other.m_notification.id())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only ids; a null id throws here, since hashCode is called
        // on it directly.
        return m_notification.id().hashCode();
    }

    @Override
    public String toString() {
        return "FYI[publish date=" + date() + ", summary=" + summary() + ", expand title=" + expandTitle() +
                ", expand details=" + expandDetails() +  "]";
    }

    public boolean canDisable() {
        return m_canDisable;
    }

    public String disclaimerMessage() {
        return m_disclaimerMessage;
    }

    public void disclaimerMessage(String disclaimerMessage) {
        m_disclaimerMessage = disclaimerMessage;
    }

    public void disclaimerRead(boolean disclaimerRead) {
        m_disclaimerRead = disclaimerRead;
    }

    public boolean disclaimerRead() {
        return m_disclaimerRead;
    }

    public String extendedHtml() {
        return m_extendedHtml;
    }

    public void extendedHtml(String html) {
        m_extendedHtml = html;
    }

    public Date date() { return m_notification.date();}
    public String summary() { return m_notification.summary();}
    /**
     * expandTitle and expandDetails both return the notification description.
     */
    public String expandTitle() { return m_notification.description();}
    public String expandDetails() { return m_notification.description();}
    public boolean read() { return m_notification.read();}
    public String id() {return m_notification.id();}
    public FYIType type() { return m_notification.type();}
    public boolean hasHtml() {return m_notification.extendedHTML();}
}
