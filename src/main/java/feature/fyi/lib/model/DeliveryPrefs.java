/*
 * Models delivery preference messages of type DELIVERY_PREFS, whose subtype constants distinguish
 * query, response, update and remove. The base constructor reads the subtype and then the fields
 * named by innerFields(). The response variant collects one DeliveryMobilePreference per element
 * object and, when encoded, writes them back into the ELEMENTS array. Each element decodes via
 * createFromJson and encodes via setJSON, so both ends use the same field names and the 1/0 form
 * for the enabled flag.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.FYIFacade;
import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype.FYIMessageSubtypeEnum;
import feature.fyi.lib.communication.FYIMessageType.FYIMessageTypeEnum;
import feature.fyi.lib.json.IJSONMessageTypeValue;
import feature.fyi.lib.json.JSONBaseField;
import feature.fyi.lib.json.JSONMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeliveryPrefs extends JSONMessage
{
    public static final FYIMessageTypeEnum            PREFS_TYPE             = FYIMessageTypeEnum.DELIVERY_PREFS;
    public static final FYIMessageSubtypeEnum QUERY_SUBTYPE    = FYIMessageSubtypeEnum.DELIVERY_PREFS_QUERY;
    public static final FYIMessageSubtypeEnum RESPONSE_SUBTYPE = FYIMessageSubtypeEnum.DELIVERY_PREFS_RESPONSE;
    public static final FYIMessageSubtypeEnum UPDATE_SUBTYPE   = FYIMessageSubtypeEnum.DELIVERY_PREFS_UPDATE;
    public static final FYIMessageSubtypeEnum REMOVE_SUBTYPE   = FYIMessageSubtypeEnum.DELIVERY_PREFS_REMOVE;

    
    static public class DeliveryPrefsResponse extends DeliveryPrefs
    {
        public static final JSONBaseField[] INNER_FIELDS = {FYIFields.EMAIL_ENABLED,
          FYIFields.ELEMENTS};
        /**
         * Filled lazily by list(); holds DeliveryPreference objects.
         */
        public List m_list;
        
        public List list()
        {
            if (m_list == null)
                m_list = new ArrayList<DeliveryPreference>();
            return m_list;
        }
        
        @Override
        public JSONBaseField[] innerFields()
        {
            return INNER_FIELDS;
        }
        

        @Override
        public void addSubMessageFor(JSONBaseField.JSONArrayField subMessagesField, JSONObject currentMessage)
        {
            // Each element object of the preferences array becomes one preference.
            list().add(DeliveryPreference.createFromJson(currentMessage));
        }
        
        @Override
        public JSONObject createJSONObject(IJSONMessage.EncodeTypeValue encoding)
        {
            // Each preference appends itself to the ELEMENTS array before the base encoding runs;
            // the array is dropped first so that encoding again does not repeat the elements.
            List<DeliveryPreference> list = list();
            // With an empty list any ELEMENTS already in the payload are kept as they are.
            if (!list.isEmpty())
                m_payload.remove(FYIFields.ELEMENTS);
            for(DeliveryPreference elem : list)
                elem.setJSON(this);

            return super.createJSONObject(encoding);
        }
        
        @Override
        public String toString()
        {
            // Reports only the element count, not the elements.
            return super.toString() + ", mobile devices (" + list().size() + ")"; 
        }


        public DeliveryPrefsResponse(int version, JSONObject json)
        {
            super(version, json);
        }

        @Override
        public IJSONMessageTypeValue routingType()
        {
            return DeliveryPrefs.RESPONSE_SUBTYPE;
        }
    }

    abstract public static class DeliveryPreference
    {
        public boolean m_enabled;

        public DeliveryPreference(boolean isEnabled)
        {
            m_enabled = isEnabled;
        }

        static public DeliveryPreference createFromJson(JSONObject json)
        {
            String deviceId = json.optString(FYIFields.DEVICE_ID.type());
            String uniqueDeviceId = json.optString(FYIFields.UNIQUE_DEVICE_ID.type());
            String name = json.optString(FYIFields.DEVICE_NAME.type());
            // Accepts either form of the flag: "enabled":true passes optBoolean, while "enabled":1
            // fails it but gives optInt 1, so both yield true; a missing field yields false.
            boolean enabled = json.optBoolean(FYIFields.ENABLED.type()) || json.optInt(FYIFields.ENABLED.type(),0)==1;
            // Always builds a mobile preference; the optString calls give an empty string, not
            // null, for absent fields.
            return new DeliveryMobilePreference(deviceId, uniqueDeviceId, name, enabled);
        }

        public boolean enabled()
        {
            return m_enabled;
        }

        public abstract void setJSON(JSONMessage message);
    }

    public static class DeliveryMobilePreference extends DeliveryPreference
    {
        public final String m_deviceId;
        public final String m_uniqueDeviceId;
        public final int    m_hashCode;
        /**
         * Not final, unlike the ids, so the name can change while equality and hash stay fixed.
         */
        public String       m_name;

        public DeliveryMobilePreference(String deviceId, String uniqueDeviceId, String name, boolean isEnabled)
        {
            super(isEnabled);
            m_name = name;
            m_deviceId = deviceId;
            m_uniqueDeviceId = uniqueDeviceId;
            // Hash prefers deviceId, falls back to uniqueDeviceId, and is 0 when both are null; it
            // is computed once here.
            m_hashCode = (m_deviceId != null) ? m_deviceId.hashCode() : (m_uniqueDeviceId != null ? m_uniqueDeviceId.hashCode() : 0);
        }

        @Override
        public void setJSON(JSONMessage message)
        {
            JSONObject json = new JSONObject();
            try
            {
                JSONArray array;
                json.put(FYIFields.DEVICE_ID.type(), deviceId());
                json.put(FYIFields.UNIQUE_DEVICE_ID.type(), uniqueDeviceId());
                json.put(FYIFields.DEVICE_NAME.type(), name());
                // Written as 1 or 0, which createFromJson reads back through its optInt branch.
                json.put(FYIFields.ENABLED.type(), enabled() ? 1 : 0);
                // Appends to the shared ELEMENTS array of the given message, so calling setJSON
                // twice adds the element twice.
                array = message.getOrCreate(FYIFields.ELEMENTS);
                array.put(json);
            }
            catch (JSONException e)
            {
                // On failure the element is logged and left out; the rest of the encoding goes on.
                FYIFacade.instance().logger().err("error encoding mobile delivery preference " + e.getMessage());
            }
        }

        @Override
        public String toString()
        {
            return "DeliveryMobilePreference [id=" + deviceId() + ", uniqueid=" + uniqueDeviceId() + ", name=" + name() + ", enabled=" + enabled() + "]";
        }

        public String deviceId()
        {
            return m_deviceId;
        }

        @Override
        public int hashCode()
        {
            return m_hashCode;
        }

        @Override
        public boolean equals(Object obj)
        {
            boolean res = false;

            if (obj != null && getClass() == obj.getClass())
            {
                DeliveryMobilePreference other = (DeliveryMobilePreference) obj;
                // Equality depends only on deviceId: two preferences with the same deviceId are
                // equal whatever their names, unique ids or flags.
                if (m_deviceId == null && other.m_deviceId == null || m_deviceId != null && m_deviceId.equals(other.m_deviceId))
                    res = true;
            }
            return res;
        }

        public String name()
        {
            return m_name;
        }

        public String uniqueDeviceId()
        {
            return m_uniqueDeviceId;
        }
    }

    public DeliveryPrefs(int version, JSONObject json)
    {
        super(PREFS_TYPE, version);
        // The subtype is read before the other fields, from the same JSON object.
        FYIFields.JSON_SUBTYPE.set(this, json);
        // innerFields() is called during base construction, before subclass instance fields are
        // set, so implementations must return data that does not depend on them, such as a static
        // array.
        setFields(json, innerFields());
    }

    abstract public JSONBaseField[] innerFields();
}
