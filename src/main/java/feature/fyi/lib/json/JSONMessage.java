/*
 * Holds a message's typed type, version and subscribe flag, plus an ordered payload keyed by
 * JSONBaseField. Outgoing, callers fill the payload with typed setters, then createJSONObject
 * wraps it as type, version and payload, and encodeJSON turns that into escaped text. Incoming,
 * setFields lets each field descriptor copy its own value from a JSONObject into the payload.
 * Setters skip null values and the MAX_VALUE markers, and getters return defaults for absent keys,
 * so a missing value and an unset value look the same.
 */
package feature.fyi.lib.json;

import feature.fyi.lib.FYIFacade;
import feature.fyi.lib.FyiUtils;
import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype.FYIMessageSubtypeEnum;
import feature.fyi.lib.json.JSONBaseField.JSONArrayField;
import feature.fyi.lib.json.JSONBaseField.JSONBooleanField;
import feature.fyi.lib.json.JSONBaseField.JSONIntegerField;
import feature.fyi.lib.json.JSONBaseField.JSONLongField;
import feature.fyi.lib.json.JSONBaseField.JSONStringField;
import feature.fyi.lib.model.IJSONMessage;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class JSONMessage implements IJSONMessage {

    public final boolean m_subscribe;
    /**
     * Insertion order is kept, so keys appear in the JSON in the order they were first set. A
     * later set of the same field replaces the value in place.
     */
    public final Map m_payload = new LinkedHashMap();
    public final IJSONMessageTypeValue m_type;
    public final int m_version;

    public JSONMessage(IJSONMessageTypeValue type, int version) {
        this(type, version, false);
    }

    public JSONMessage(IJSONMessageTypeValue type, int version,
            boolean subscribe) {
        m_type = type;
        m_version = version;
        m_subscribe = subscribe;
    }

    public void addSubMessageFor(JSONArrayField field, JSONObject jsonObject) {
        // subclasses may override this behaviour...
    }

    public boolean has(final JSONBaseField field) {
        // A key whose stored value is null counts as absent.
        return null != m_payload.get(field);
    }

    public IJSONMessageTypeValue decodeSubType() {
        return FYIMessageSubtypeEnum.decodeType(type(),
                FYIFields.JSON_SUBTYPE.get(this, ""));
    }

    public final Object getInternal(JSONBaseField field) {
        return m_payload.get(field);
    }

    public void set(final JSONStringField field, String string) {
        if (null != string) {
            m_payload.put(field, string);
        }
    }

    public void setAsInteger(final JSONStringField field, Integer i) {
        if (null != i) {
            // Stored under the lazily created integer twin of the field, so the JSON carries a
            // number instead of text under the same key.
            m_payload.put(field.integerVersion(), i);
        }
    }

    /**
     * replace by list of actual objects...
     * @param field
     * @param list
     */
    public void set(final JSONArrayField field, List list) {
        if (null != list) {
            JSONArray jsonArray = new JSONArray();
            for (Iterator i = list.iterator(); i.hasNext();) {
                IJSONMessage message = (IJSONMessage) i.next();
                jsonArray.put(message.createPayloadJSONObject());
            }
            m_payload.put(field, jsonArray);
        }
    }

    /**
     * replace by collection of other JSON elements than IJSONMessage
     * @param field
     * @param collection
     */
    public void set(final JSONArrayField field, Collection collection) {
        if (null != collection) {
            JSONArray jsonArray = new JSONArray();
            for (Iterator i = collection.iterator(); i.hasNext();) {
                jsonArray.put(i.next());
            }
            m_payload.put(field, jsonArray);
        }
    }

    /**
     * append the object to the array of the field
     * @param field
     * @param object
     */
    public void put(final JSONArrayField field, Object object) {
        // A value that exists but is not a JSONArray is left untouched and the object is dropped.
        Object existingArray = m_payload.get(field);
        if (null == existingArray) {
            existingArray = new JSONArray();
        }
        if (existingArray instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) existingArray;
            jsonArray.put(object);
            // This write is what registers a newly created array in the payload.
            m_payload.put(field, jsonArray);
        }
    }

    public void set(final JSONBooleanField field, boolean b) {
        // Booleans are kept as 1 or 0, which is what get(JSONBooleanField, boolean) compares
        // against.
        m_payload.put(field, b ? 1 : 0);
    }

    public void set(final JSONIntegerField field, int i) {
        if (i != Integer.MAX_VALUE) {
            m_payload.put(field, i);
        }
    }

    public void set(final JSONLongField field, long i) {
        if (i != Long.MAX_VALUE) {
            m_payload.put(field, i);
        }
    }

    /**
     * Whole seconds, truncated to an int; for example 5,999 ms gives 5.
     */
    public void setCurrentTime() {
        set(FYIFields.TIME_VALUE, (int) (System.currentTimeMillis() / 1000));
    }

    public int get(final JSONIntegerField field) {
        final Integer asInteger = (Integer) getInternal(field);
        // Absent gives Integer.MAX_VALUE, matching the value set refuses to store.
        return asInteger != null ? asInteger : Integer.MAX_VALUE;
    }

    public JSONArray getOrCreate(final JSONArrayField field) {
        JSONArray asJSONArray = (JSONArray) getInternal(field);
        if (null == asJSONArray) {
            asJSONArray = new JSONArray();
            // Stored before returning so elements added to the returned array land in the payload.
            m_payload.put(field, asJSONArray);
        }
        return asJSONArray;
    }

    public Integer get(final JSONIntegerField field, Integer defaultValue) {
        final Integer asInteger = (Integer) getInternal(field);
        return asInteger != null ? asInteger : defaultValue;
    }

    public Long get(final JSONLongField field, Long defaultValue) {
        final Long asLong = (Long) getInternal(field);
        return asLong != null ? asLong : defaultValue;
    }

    public boolean get(final JSONBooleanField field, boolean defaultValue) {
        final Integer asInteger = (Integer) getInternal(field);
        return asInteger != null ? asInteger == 1 : defaultValue;
    }

    public String get(final JSONStringField field) {
        final String asString = (String) getInternal(field);
        return null != asString ? asString : "";
    }

    public String encodeJSON(EncodeTypeValue subscriber) {
        try {
            // Escaping happens after serialisation, over the whole text; null is returned after
            // logging if building or escaping fails.
            return FyiUtils.escapeUnicode(createJSONObject(subscriber)
                    .toString());
        } catch (Exception e) {
            FYIFacade.instance().logger().log(e);
        }
        return null;
    }

    public JSONObject createPayloadJSONObject() {
        try {
            JSONObject jsonObject = new JSONObject();
            for (Iterator i = m_payload.keySet().iterator(); i.hasNext();) {
                JSONBaseField field = (JSONBaseField) i.next();
                Object object = m_payload.get(field);
                // The field's toString is its type string, so a string field and its integer twin
                // both write one key, and the one stored later wins.
                jsonObject.put(field.toString(), object);
            }
            return jsonObject;
        } catch (Exception e) {
            FYIFacade.instance().logger().log(e);
        }
        return null;
    }

    public JSONObject createJSONObject(EncodeTypeValue subscriber) {
        try {
            JSONObject jsonMessage = new JSONObject();
            // The subscriber decides how the message type and routing type are written into the
            // envelope.
            subscriber.encode(jsonMessage, FYIFields.JSON_TYPE, m_type,
                    routingType());
            jsonMessage.put(FYIFields.OBJECT_VERSION.type(), m_version);
            // A failure inside createPayloadJSONObject yields null here, which then becomes the
            // payload value.
            jsonMessage.put(FYIFields.PAYLOAD.type(), createPayloadJSONObject());
            return jsonMessage;
        } catch (Exception e) {
            FYIFacade.instance().logger().log(e);
        }
        return null;
    }

    public void setFields(final JSONObject jsonMessage,
            final JSONBaseField[] fields) {
        for (int j = 0; j < fields.length; j++) {
            final JSONBaseField field = fields[j];
            // Each field reads only its own key, and the order of the array sets the payload
            // insertion order.
            field.set(this, jsonMessage);
        }
    }

    @Override
    public String toString() {
        // Calls decodeSubType, so printing depends on the subtype lookup.
        return getClass().getSimpleName() + " [type " + m_type + ", subtype "
                + decodeSubType() + ", version " + m_version + ", payload="
                + m_payload + ']';
    }

    public IJSONMessageTypeValue type() {
        return m_type;
    }

    public int version() {
        return m_version;
    }

}
