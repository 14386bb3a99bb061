package feature.fyi.lib.model;

import org.json.JSONObject;

/**
 * User configuration list for the configuration types.
 */
public class FYIUserConfigurationTypesList extends FYIUserConfigurationList
{
    /**
     * Constructor
     * 
     * @param version
     * @param jsonMessage
     */
    public FYIUserConfigurationTypesList(final int version, final JSONObject jsonMessage)
    {
        super(version, jsonMessage);
    }
    
}
