/*
 * Represents one user configuration entry as a SUBSCRIBE-type JSON message, either decoded from a
 * received object or built from an FYIConfiguration with optional parameter type and bounds.
 * Boolean and string accessors read the JSON fields directly, while type, parameter type and
 * bounds are parsed on first call and cached in public fields, so a later change to their codes is
 * not reflected once cached.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.configuration.FYIConfiguration;
import feature.fyi.lib.configuration.FYIPropertyBounds;
import feature.fyi.lib.configuration.FYIPropertyType;
import feature.fyi.lib.json.JSONBaseField;

import org.json.JSONObject;

public class UserConfigElement
extends
    SubscriptionMessageResponse
implements
    ISubscriptionConfigurationElement
{
    @Override
    public boolean canDisable()
    {
        // Presence of ENABLED, not its value, marks the entry as one the user may disable; the
        // building constructor writes ENABLED only when the configuration can be disabled.
        return FYIFields.ENABLED.has(this);
    }

    @Override
    public boolean disclaimerRead()
    {
        return FYIFields.DISCLMAIMER_READ.get(this);
    }

    @Override
    public boolean enabled()
    {
        final JSONBaseField.JSONBooleanField field = FYIFields.ENABLED;
        // absent field means enabled
        return !field.has(this) || field.get(this);
    }

    @Override
    public boolean isMta()
    {
        return false;
    }

    @Override
    public String ssoActionParameters()
    {
        return FYIFields.SSO_ACTION.get(this);
    }

    public UserConfigElement(int version, JSONObject json)
    {
        super(version, json);
    }

    public UserConfigElement(int version)
    {
        super(version);
    }

    /**
     * SSO action is written only when non-null and non-empty, so an empty string leaves the field
     * absent just like null.
     */
    public UserConfigElement(int version, FYIConfiguration conf, FYIPropertyType parameterType, FYIPropertyBounds parameterBounds, IJSONMessage.EncodeTypeValue ope)
    {
        super(version);
        set(FYIFields.FYI_TYPE_CODE, conf.type().code());
        //canDisable
        if(conf.canDisable())
            set(FYIFields.ENABLED, conf.enabled());
        set(FYIFields.DISCLMAIMER_READ, conf.disclaimerRead());
        if(parameterType != null)
            set(FYIFields.PARAMETER_CODE, parameterType.code());
        if(parameterBounds != null)
            set(FYIFields.PARAMETER_BOUNDS, parameterBounds.encode());
        if(conf.ssoAction() != null && conf.ssoAction().length() > 0)
            set(FYIFields.SSO_ACTION, conf.ssoAction());
    }

    @Override
    public FYIType fyiType()
    {
        // The type is cached only when found, so while the code is missing or unknown each call
        // looks it up again.
        if(m_fyiType == null)
        {
            final String code = FYIFields.FYI_TYPE_CODE.get(this);
            if(code != null)
            {
                m_fyiType = FYIType.getFYTypeInstance(code);
            }
        }
        return m_fyiType;
    }

    @Override
    public FYIPropertyType parameterType()
    {
        if(m_parameterType == null)
        {
            final String code = FYIFields.PARAMETER_CODE.get(this);
            if(code != null)
            {
                m_parameterType = FYIPropertyType.getPropertyTypeInstance(code);
            }
            // Falls back to getOrCreatePropertyTypeInstance whenever lookup yields nothing,
            // including a null code, in which case null is passed as both arguments.
            if(m_parameterType == null)
                m_parameterType = FYIPropertyType.getOrCreatePropertyTypeInstance(code, code);
        }
        return m_parameterType;
    }

    @Override
    public FYIPropertyBounds parameterBounds()
    {
        if(m_parameterBounds == null)
        {
            final String v = FYIFields.PARAMETER_BOUNDS.get(this);
            if(v != null)
            {
                m_parameterBounds = FYIPropertyBounds.instance(v);
            }
        }
        return m_parameterBounds;
    }

    public FYIType m_fyiType;
    public FYIPropertyType m_parameterType;
    public FYIPropertyBounds m_parameterBounds;
    /**
     * Fields copied from incoming JSON through getFields, covering every field this class may
     * write.
     */
    public static final JSONBaseField[] INNER_FIELDS =
    {
        FYIFields.FYI_TYPE_CODE,
        FYIFields.PARAMETER_CODE,
        FYIFields.PARAMETER_BOUNDS,
        FYIFields.ENABLED,
        FYIFields.DISCLMAIMER_READ,
        FYIFields.SSO_ACTION,
    };

    @Override
    public JSONBaseField[] getFields()
    {
        return INNER_FIELDS;
    }
}
