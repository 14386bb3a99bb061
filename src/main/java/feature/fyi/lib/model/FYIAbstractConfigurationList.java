/*
 * Serves as a base for subscription configuration responses. Each object in the ELEMENTS array is
 * turned into a configuration element by the subclass factory and collected in a lazily created
 * copy-on-write list. Objects from any other array field go to the superclass. Routing uses the
 * subtype decoded from the message.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.json.IJSONMessageTypeValue;
import feature.fyi.lib.json.JSONBaseField;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public abstract class FYIAbstractConfigurationList extends SubscriptionMessageResponse
{
    public static final JSONBaseField[] FIELDS      = new JSONBaseField[] {FYIFields.JSON_SUBTYPE,
            FYIFields.ELEMENTS};
    public List                  m_subMessages;
    /**
     * Field initializers run after the superclass constructor returns, so the subtype is decoded
     * from fields it has already set.
     */
    public final IJSONMessageTypeValue m_subType = decodeSubType();
    
    public FYIAbstractConfigurationList(int version, JSONObject json)
    {
        super(version, json);
    }

    @Override
    public void addSubMessageFor(JSONBaseField.JSONArrayField arr, JSONObject jsonObject)
    {
        // Compared by identity, so only the shared ELEMENTS field constant matches.
        if(arr==FYIFields.ELEMENTS)
        {
            ISubscriptionConfigurationElement item = createConfigurationElement(jsonObject);
            getOrCreate().add(item);
        }
        else
            super.addSubMessageFor(arr, jsonObject);
    }
    
    public List subMessages()
    {
        return getOrCreate();
    }

    public abstract ISubscriptionConfigurationElement createConfigurationElement(JSONObject jsonObject);


    public List getOrCreate()
    {
        if (m_subMessages == null)
            m_subMessages = new CopyOnWriteArrayList();
        return m_subMessages;
    }

    @Override
    public JSONBaseField[] getFields()
    {
        return FIELDS;
    }

    @Override
    public IJSONMessageTypeValue routingType()
    {
        return m_subType;
    }
}
