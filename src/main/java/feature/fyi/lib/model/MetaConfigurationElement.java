/*
 * Holds one meta configuration entry from a subscription reply. Its accessors read string fields
 * from the entry and build FYIType, property type and bounds objects from them. Each of these
 * objects is cached on the first successful build.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.configuration.FYIPropertyBounds;
import feature.fyi.lib.configuration.FYIPropertyType;
import feature.fyi.lib.json.JSONBaseField;

import org.json.JSONObject;

public class MetaConfigurationElement extends SubscriptionMessageResponse implements ISubscriptionConfigurationElement
{
    /**
     * The list returned by getFields for this element.
     */
    public static final JSONBaseField[] INNER_FIELDS = {FYIFields.FYI_TYPE_CODE, FYIFields.FYI_TYPE_NAME, FYIFields.FYI_TYPE_DESCRIPTION,
                                                        FYIFields.PARAMETER_CODE, FYIFields.PARAMETER_NAME, FYIFields.PARAMETER_BOUNDS,
                                                        FYIFields.MTA_FIELD, FYIFields.SSO_ACTION };
    public FYIType m_fyiType;
    public FYIPropertyBounds m_parameterBounds;
    public FYIPropertyType m_parameterType;

    public MetaConfigurationElement(int version, JSONObject payload)
    {
        super(version, payload);
    }

    @Override
    public FYIType fyiType()
    {
        // The type is built and cached only when both code and name are present; the description
        // may be null. Without code and name this returns null, and each later call tries again.
        if(m_fyiType == null)
        {
            String code = FYIFields.FYI_TYPE_CODE.get(this);
            String name = FYIFields.FYI_TYPE_NAME.get(this);
            String description = FYIFields.FYI_TYPE_DESCRIPTION.get(this);
            if(code != null && name != null)
            {
                m_fyiType = FYIType.getOrCreateFYITypeInstance(code, name, description);
            }
        }
        return m_fyiType;
    }

    @Override
    public FYIPropertyType parameterType()
    {
        if(m_parameterType == null)
        {
            String code = FYIFields.PARAMETER_CODE.get(this);
            String name = FYIFields.PARAMETER_NAME.get(this);
            if(code != null && name != null)
            {
                // Built only when both parameter code and name are present; otherwise null is
                // returned and nothing is cached.
                m_parameterType = FYIPropertyType.getOrCreatePropertyTypeInstance(code, name);
            }
        }
        return m_parameterType;
    }

    @Override
    public FYIPropertyBounds parameterBounds()
    {
        if(m_parameterBounds == null)
        {
            String bounds = FYIFields.PARAMETER_BOUNDS.get(this);
            if(bounds != null)
            {
                // Parsed from the bounds string only when that field is present; otherwise this
                // returns null.
                m_parameterBounds = FYIPropertyBounds.instance(bounds);
            }
        }
        return m_parameterBounds;
    }

    @Override
    public boolean enabled()
    {
        return FYIFields.ENABLED.get(this);
    }

    @Override
    public boolean disclaimerRead()
    {
        return FYIFields.DISCLMAIMER_READ.get(this);
    }

    @Override
    public boolean canDisable()
    {
        // Returns false for every meta element, whatever the payload holds.
        return false;
    }

    @Override
    public JSONBaseField[] getFields()
    {
        return INNER_FIELDS;
    }

    @Override
    public boolean isMta()
    {
        return FYIFields.MTA_FIELD.get(this);
    }
    @Override
    public String ssoActionParameters()
    {
        return FYIFields.SSO_ACTION.get(this);
    }
}
