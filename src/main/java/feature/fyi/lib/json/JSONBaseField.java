/*
 * Describes named JSON fields and copies their values between an incoming JSONObject and a
 * JSONMessage payload. Each nested subclass handles one value kind: its set reads the field's key
 * from the JSONObject, converts it and stores it through the matching JSONMessage setter, while
 * get reads it back with a default. Fields act as map keys in the payload, so equality and hashing
 * depend on both the concrete class and the type string. Decoding errors inside set are logged and
 * swallowed, so a bad value leaves the field unset rather than aborting the whole message.
 */
package feature.fyi.lib.json;

import feature.fyi.lib.FYIFacade;
import feature.fyi.lib.FyiUtils;
import feature.fyi.lib.communication.FYIFields;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONBaseField {
    /**
     * Array field whose decoding splits elements by kind, so subclasses of JSONMessage can build
     * typed children from nested objects.
     */
    public static class JSONArrayField extends JSONBaseField {
        public JSONArrayField(String type) {
            super(type);
        }

        public void set(JSONMessage message, JSONObject jsonObject) {
            try {
                if (jsonObject.has(type())) {
                    JSONArray jsonArray = jsonObject.getJSONArray(type());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // For example, the array [{"a":1}, 5] hands the object to addSubMessageFor
                        // and appends 5 to this field's JSONArray through put.
                        final Object object = jsonArray.get(i);
                        // Nested objects become sub-messages; other values are appended to this
                        // field's array.
                        if (object instanceof JSONObject) {
                            message.addSubMessageFor(this, (JSONObject) object);
                        } else {
                            message.put(this, object);
                        }
                    }
                }
            } catch (Exception e) {
                FYIFacade.instance().logger().log(e);
            }
        }
    }

    public static class JSONBooleanField extends JSONBaseField {

        /**
         * Left at false unless changed, so get reports false when the field is absent.
         */
        public boolean m_defValue;

        public JSONBooleanField(String type) {
            super(type);
        }

        public Boolean get(JSONMessage message) {
            return message.get(this, m_defValue);
        }

        public void set(JSONMessage message, JSONObject jsonObject) {
            try {
                if (jsonObject.has(type())) {
                    String value = jsonObject.getString(type());
                    // "true" in any case gives true; "false" short-circuits to false without
                    // reading an int; any other text is read with getInt, so "1" gives true and
                    // "0" gives false. The message stores the result as 1 or 0.
                    message.set(
                            this,
                            "true".equalsIgnoreCase(value)
                                    || !"false".equalsIgnoreCase(value)
                                    && jsonObject.getInt(type()) == 1);
                }
            } catch (Exception e) {
                FYIFacade.instance().logger().log(e);
            }
        }
    }

    /**
     * basic int holder, used with JSONObject to encode values of json...
     */
    public static class JSONIntegerField extends JSONBaseField {
        /**
         * Integer.MAX_VALUE doubles as the absent marker: JSONMessage.set(JSONIntegerField, int)
         * refuses to store it, so it round-trips as a missing field.
         */
        public Integer m_defValue = Integer.MAX_VALUE;

        public JSONIntegerField(String type) {
            super(type);
        }

        public Integer get(JSONMessage message) {
            return message.get(this, m_defValue);
        }

        public void set(JSONMessage message, JSONObject jsonObject) {
            try {
                if (jsonObject.has(type())) {
                    message.set(this, jsonObject.getInt(type()));
                }
            } catch (Exception e) {
                FYIFacade.instance().logger().log(e);
            }
        }

    }

    public static class JSONLongField extends JSONBaseField {
        /**
         * Long.MAX_VALUE plays the same absent role for longs, since
         * JSONMessage.set(JSONLongField, long) skips it.
         */
        public Long m_defValue = Long.MAX_VALUE;

        public JSONLongField(String type) {
            super(type);
        }

        public Long get(JSONMessage message) {
            return message.get(this, m_defValue);
        }

        @Override
        public void set(JSONMessage message, JSONObject jsonObject) {
            try {
                if (jsonObject.has(type())) {
                    message.set(this, jsonObject.getLong(type()));
                }
            } catch (Exception e) {
                FYIFacade.instance().logger().log(e);
            }
        }

    }

    /**
     * the payload must be a JSON object type (usually non empty...)
     */
    public static class JSONPayloadField extends JSONBaseField {

        public JSONPayloadField(String type) {
            super(type);
        }

        @Override
        public void set(JSONMessage message, JSONObject jsonObject) {
            // Payload fields are only read through get(JSONObject); decoding one into a message is
            // not done.
            FYIFacade.instance().logger().log("Not supported");
        }

        public JSONObject get(JSONObject jsonObject) {
            JSONObject objectPayload = null;
            try {
                // The key comes from FYIFields.PAYLOAD rather than from this field's own type
                // string.
                JSONBaseField payloadField = FYIFields.PAYLOAD;
                if (jsonObject.has(payloadField.type())) {
                    objectPayload = jsonObject.getJSONObject(payloadField
                            .type());
                }
            } catch (JSONException e) {
                // ignore...
            }
            // Null when the key is missing or its value is not a JSON object, because the
            // JSONException is ignored.
            return objectPayload;
        }
    }

    public static class JSONStringField extends JSONBaseField {
        public JSONIntegerField m_integerVersion;
        public final Object m_sync = new Object();

        public JSONStringField(String type) {
            super(type);
        }

        public String get(JSONMessage message) {
            // This resolves to JSONMessage.get(JSONStringField), which yields an empty string
            // instead of null when the field is absent.
            final Object object = message.get(this);
            return object instanceof String ? (String) object : null;
        }

        public String get(JSONMessage message, String defaultValue) {
            final Object object = message.get(this);
            return object instanceof String ? (String) object : defaultValue;
        }

        /**
         * Lazily builds an integer field with the same key so setAsInteger can store an Integer
         * under it. Because equality also compares the class, it is a separate payload key from
         * this string field, yet both write the same JSON key.
         */
        public JSONIntegerField integerVersion() {
            JSONIntegerField versionField = m_integerVersion;
            if (null != versionField) {
                return versionField;
            }
            // Checked again under the lock so concurrent callers share a single instance.
            synchronized (m_sync) {
                if (null == m_integerVersion) {
                    m_integerVersion = new JSONIntegerField(type());
                }
            }
            return m_integerVersion;
        }

        public void set(JSONMessage message, JSONObject jsonObject) {
            try {
                if (jsonObject.has(type())) {
                    message.set(
                            this,
                            FyiUtils.unescapeUnicode(jsonObject
                                    .getString(type())));
                }
            } catch (Exception e) {
                FYIFacade.instance().logger().log(e);
            }
        }
    }

    public final int m_hashCode;
    public final String m_type;

    public boolean has(final JSONMessage message) {
        return message.has(this);
    }

    /**
     * The type must not be null, since its hash is taken here and cached for every later hashCode
     * call.
     */
    public JSONBaseField(String type) {
        m_type = type;
        m_hashCode = m_type.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing classes keeps a string field and an integer field with the same type string
        // apart as map keys.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        JSONBaseField other = (JSONBaseField) obj;
        boolean result = true;
        if (m_type != null) {
            result = m_type.equals(other.m_type);
        } else if (other.m_type != null) {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        return m_hashCode;
    }

    public abstract void set(JSONMessage message, JSONObject jsonObject);

    @Override
    public String toString() {
        return m_type;
    }

    public String type() {
        return m_type;
    }
}
