/*
 * Reads a user configuration message through the abstract configuration list, naming the two JSON
 * fields it binds and turning each configuration element into a UserConfigElement that carries
 * this list's version.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.json.JSONBaseField;

import org.json.JSONObject;

/**
 * User configuration list 
 */
public class FYIUserConfigurationList extends FYIAbstractConfigurationList
{
    /**
     * Field list
     */
    public static final JSONBaseField[] FIELDS = new JSONBaseField[]
            {
                FYIFields.JSON_SUBTYPE, FYIFields.ELEMENTS
            };
    
    /**
     * Constructor
     * 
     * @param version
     * @param jsonMessage
     */
    public FYIUserConfigurationList(final int version, final JSONObject jsonMessage)
    {
        super(version, jsonMessage);
    }

    /**
     * Returns the fields which is a constant.
     * 
     * @return
     */
    @Override
    public JSONBaseField[] getFields()
    {
        // The same static array is returned on every call and for every instance, so a change made
        // through it affects all lists.
        return FIELDS;
    }

    @Override
    public ISubscriptionConfigurationElement createConfigurationElement(final JSONObject element)
    {
        // Each element is given the version of its enclosing list.
        return new UserConfigElement(version(), element);
    }
    
    
}
