/*
 * Builds the outgoing JSON requests of the subscription protocol: each nested request class fixes
 * a message subtype, and the base constructor writes that subtype into the JSON and keeps it as
 * the routing type. SubscribeOptions gathers the paging limit, notification id, device and tool
 * details, which StartSubscription and GetMoreNotifications copy into fields when constructed.
 * SetConfigurationList collects SetConfiguration elements, either built locally or decoded from a
 * received array, and writes them as one ELEMENTS array when its JSON object is created.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.FyiUtils;
import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype.FYIMessageSubtypeEnum;
import feature.fyi.lib.communication.FYIMessageType;
import feature.fyi.lib.communication.FYIMessageType.FYIMessageTypeEnum;
import feature.fyi.lib.configuration.FYIConfiguration;
import feature.fyi.lib.configuration.FYIPropertyBounds;
import feature.fyi.lib.configuration.FYIPropertyType;
import feature.fyi.lib.json.IJSONMessageTypeValue;
import feature.fyi.lib.json.JSONBaseField;
import feature.fyi.lib.json.JSONMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

public abstract class SubscriptionMessageRequest 
extends 
JSONMessage
{
    /**
     * Holder for subscription parameters; max and id are fixed at construction, the other values
     * can be set afterwards and are read by the request constructors at the moment they run.
     */
    public static class SubscribeOptions
    {
        public SubscribeOptions(int max, String id)
        {
            m_max = max;
            m_id = id;
        }
        public SubscribeOptions(int max)
        {
            this(max, null);
        }
        /**
         * Returns this object unchanged when FyiUtils.isNull reports the seed as null; otherwise
         * returns new options with max Integer.MAX_VALUE and seed as the id, carrying over app
         * name, device ids and tool ids but not session id, reconnecting flag or include-only
         * list.
         */
        public SubscribeOptions createBackFill(String seed)
        {
            if(FyiUtils.isNull(seed))
                return this;
            else
            {
                SubscribeOptions rt = new SubscribeOptions(Integer.MAX_VALUE, seed);
                rt.appName(m_appName);
                rt.deviceId(m_deviceId);
                rt.uniqueDeviceId(m_uniqueDeviceId);
                // The copy keeps its own final tool id list, filled with the same entries as this
                // one rather than sharing the list.
                rt.toolIds().clear();
                rt.toolIds().addAll(m_toolIds);
                return rt;
            }
        }
        public String appName()
        {
            return m_appName;
        }
        public void appName(String v)
        {
            // Null is ignored and the current value stays, unlike uniqueDeviceId and sessionId,
            // whose setters accept null.
            if(v != null)
                m_appName = v;
        }
        public String deviceId()
        {
            return m_deviceId;
        }
        public void deviceId(String v)
        {
            if(v != null)
                m_deviceId = v;
        }
        public String id()
        {
            return m_id;
        }
        public List includeOnly()
        {
            return m_includeOnly;
        }
        public int max()
        {
            return m_max;
        }
        public void reconnecting(boolean v)
        {
            m_reconnecting = v;
        }
        public boolean reconnecting()
        {
            return m_reconnecting;
        }
        public String sessionId()
        {
            return m_sessionId;
        }
        public void sessionId(String v)
        {
            m_sessionId = v;
        }
        public List toolIds()
        {
            return m_toolIds;
        }
        public String uniqueDeviceId()
        {
            return m_uniqueDeviceId;
        }
        public void uniqueDeviceId(String v)
        {
            m_uniqueDeviceId = v;
        }

        public final List m_toolIds = new ArrayList<>();
        public String m_appName;
        public String m_deviceId;
        public String m_uniqueDeviceId;
        public final int m_max;
        public final String m_id;
        /**
         * Empty unless a caller fills it; StartSubscription writes INCLUDE_ONLY only when it has
         * entries.
         */
        public List m_includeOnly = new ArrayList<>();
        public boolean m_reconnecting;
        public String m_sessionId;
    };
    
    public static class MetaConfigrationRequest 
    extends SubscriptionMessageRequest
    {           
        public MetaConfigrationRequest()
        {
            super(1, FYIMessageSubtypeEnum.META_CONFIGURATION, false);
        }
    }
    
    public static class UserConfigurationRequest 
    extends SubscriptionMessageRequest
    {
        public UserConfigurationRequest()
        {
            super(1, FYIMessageSubtypeEnum.USER_CONFIGURATION_REQUEST, false);
        }
    }
    
    public static class StopSubscription 
    extends SubscriptionMessageRequest
    {
        public StopSubscription(String deviceId)
        {
            super(1, FYIMessageSubtypeEnum.STOP_SUBSCRIPTION, false);
            set(FYIFields.DEVICE_ID, deviceId);
        }
    }
    
    public static class GetMoreNotifications 
    extends SubscriptionMessageRequest
    {
        /**
         * Only max and id are taken from options; app, device and tool details are not sent with
         * this request.
         */
        public GetMoreNotifications(SubscribeOptions options)
        {
            super(1, FYIMessageSubtypeEnum.GET_MORE_NOTIFICATIONS, false);
            set(FYIFields.MAX_NUM, options.max());
            set(FYIFields.NOTIFICATION_ID, options.id());
        }
        /**
         * The two fields this constructor sets beyond the subtype.
         */
        public static final JSONBaseField[] INNER_FIELDS =
        {
            FYIFields.MAX_NUM,
            FYIFields.NOTIFICATION_ID,
        };
    }
    
    public static class StartSubscription 
    extends SubscriptionMessageRequest
    {
        /**
         * Include-only is written only when non-empty and session id only when non-null; every
         * other option value is passed to set unconditionally.
         */
        public StartSubscription(SubscribeOptions options, FYIMessageSubtypeEnum subtype, FYIMessageTypeEnum type)
        {
            // Unlike the other requests here this passes true for flat and lets the caller pick
            // the message type and subtype.
            super(type, 1, subtype, true);
            set(FYIFields.MAX_NUM, options.max());
            set(FYIFields.NOTIFICATION_ID, options.id());
            
            set(FYIFields.APP_NAME, options.appName());
            set(FYIFields.DEVICE_ID, options.deviceId());
            set(FYIFields.UNIQUE_DEVICE_ID, options.uniqueDeviceId());
            set(FYIFields.TOOL_IDS, (Collection) options.toolIds());
            if(!options.includeOnly().isEmpty())
                set(FYIFields.INCLUDE_ONLY, (Collection) options.includeOnly());
            set(FYIFields.RECONNECTING_FLAG, options.reconnecting());
            if(options.sessionId() != null)
                set(FYIFields.SESSION_ID, options.sessionId());
        }
        public StartSubscription(SubscribeOptions options)
        {
            // Default form: START_SUBSCRIPTION subtype on the SUBSCRIBE message type.
            this(options, FYIMessageSubtypeEnum.START_SUBSCRIPTION, FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE);
        }            
        /**
         * Every field StartSubscription may set, in the order its constructor writes them.
         */
        public static final JSONBaseField[] SUBSCRIPTION_FIELDS =
        {
            FYIFields.MAX_NUM,
            FYIFields.NOTIFICATION_ID,
            FYIFields.APP_NAME,
            FYIFields.DEVICE_ID,
            FYIFields.UNIQUE_DEVICE_ID,
            FYIFields.TOOL_IDS,
            FYIFields.INCLUDE_ONLY,
            FYIFields.RECONNECTING_FLAG,
            FYIFields.SESSION_ID,
        };
    }
    
    /**
     * Routing uses the subtype rather than the message type, so requests that share SUBSCRIBE are
     * told apart by subtype.
     */
    @Override
    public IJSONMessageTypeValue routingType()
    {
        return m_subType;
    }

    /**
     * Shortcut for the SUBSCRIBE message type, used by each nested request except
     * StartSubscription.
     */
    public SubscriptionMessageRequest(int version, FYIMessageSubtypeEnum subType, boolean flat)
    {
        this(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE, version, subType, flat);
    }

    /**
     * The subtype's JSON value is written right after the superclass constructor, so every request
     * carries it, and the enum is kept for routingType.
     */
    public SubscriptionMessageRequest(FYIMessageType.FYIMessageTypeEnum messageType, int version, FYIMessageSubtypeEnum subType, boolean flat)
    {
        super(messageType, version, flat);
        set(FYIFields.JSON_SUBTYPE, subType.jsonValue());
        m_subType = subType;
    }        
    public final FYIMessageSubtypeEnum m_subType;
    
    /**
     * A configuration element built for sending and collected by SetConfigurationList; it reuses
     * UserConfigElement's fields and accessors.
     */
    public static class SetConfiguration 
    extends UserConfigElement
    {
        public void enabled(boolean v)
        {
            set(FYIFields.ENABLED, v);
        }
        public SetConfiguration(int version, JSONObject json)
        {
            super(version, json);
        }
        /**
         * Minimal element with only the type code and SET_CONFIGURATION subtype; ENABLED is absent
         * here, so enabled() reads true until enabled(boolean) is called.
         */
        public SetConfiguration(FYIType type)
        {
            super(1);
            set(FYIFields.FYI_TYPE_CODE, type.code());
            IJSONMessage.EncodeTypeValue.FIX_ECONDING.encode(this, FYIFields.JSON_SUBTYPE, FYIMessageSubtypeEnum.SET_CONFIGURATION);
        }
        /**
         * The superclass constructor writes ENABLED only when the configuration reports
         * canDisable; the enabled call afterwards writes it regardless, which also makes
         * canDisable() return true for this element.
         */
        public SetConfiguration(FYIType type, boolean canDisableOnSmartPhone, FYIPropertyType parameterType, FYIPropertyBounds parameterBounds, boolean enabled)
        {
            super(1, new FYIConfiguration(type, canDisableOnSmartPhone, false, null), parameterType, parameterBounds, IJSONMessage.EncodeTypeValue.FIX_ECONDING);
            // the current local toggle state is sent along with the configuration
            enabled(enabled);
        }
    }
    
    public static class SetConfigurationList
    extends SubscriptionMessageRequest
    {
        public SetConfigurationList()
        {
            super(1, FYIMessageSubtypeEnum.SET_CONFIGURATION_LIST, false);
        }
        /**
         * Creates the list lazily, so callers never see null and decoded and locally added
         * elements land in the same list.
         */
        public List list()
        {
            if(m_list == null)
            {
                m_list = new ArrayList<>();
            }
            return m_list;
        }
        /**
         * Called while decoding an incoming array; each JSON object becomes a version 1
         * SetConfiguration appended to the list, whatever the container.
         */
        @Override
        public void addSubMessageFor(JSONBaseField.JSONArrayField container, JSONObject json)
        {
            SetConfiguration sc = new SetConfiguration(1, json);
            list().add(sc);
        }
        @Override
        public JSONObject createJSONObject(IJSONMessage.EncodeTypeValue requestEncoding)
        {
            set(FYIFields.ELEMENTS, list());
            // ELEMENTS is set from the list just before encoding, so elements added after
            // construction are included.
            return super.createJSONObject(requestEncoding);
        }
        public void add(SetConfiguration v)
        {
            list().add(v);
        }
        @Override
        public String toString()
        {
            return getClass().getSimpleName() +" [list size="+list().size()+"]";
        }
        
        /**
         * Builds one SetConfiguration per type, all with the same enabled value; for example
         * enabled(false, a, b) gives two elements, each with ENABLED false, and no types give an
         * empty list.
         */
        public static SetConfigurationList enabled(boolean enabled, FYIType ... types)
        {
            SetConfigurationList rt = new SetConfigurationList();
            for (FYIType fyiType : types)
            {
                SetConfiguration newItem = new SetConfiguration(fyiType);
                newItem.enabled(enabled);
                rt.add(newItem);
            }
            return rt;
        }

        public List m_list;
        /**
         * The single field this list writes, filled from m_list in createJSONObject.
         */
        public static final JSONBaseField[] INNER_FIELDS = { FYIFields.ELEMENTS };
    }

}
