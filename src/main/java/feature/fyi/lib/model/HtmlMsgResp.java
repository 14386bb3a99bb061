package feature.fyi.lib.model;

import feature.fyi.lib.FYIFacade;
import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageType;
import feature.fyi.lib.json.IJSONMessageTypeValue;
import feature.fyi.lib.json.JSONBaseField;
import feature.fyi.lib.json.JSONMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to bind the HTML response message.
 * It includes the original notification id.
 */
public class HtmlMsgResp extends JSONMessage
{
    /**
     * Inner fields
     */
    public static final JSONBaseField[] INNER_FIELDS = new JSONBaseField[]
        {
            FYIFields.NOTIFICATION_ID, FYIFields.HTML_DETAILS
        };
    
    /**
     * Main constructor: it handles the message either with an array of elements or with the fields in its own object.
     * @param jsonMessage JSON object with the whole message.
     */
    public HtmlMsgResp(final JSONObject jsonMessage)
    {
        super(FYIMessageType.FYIMessageTypeEnum.HTMLR, 1);

        try
        {
            // if there are elements, then...
            JSONArray elementsArray = jsonMessage.has(FYIFields.ELEMENTS.type()) ? jsonMessage.getJSONArray(FYIFields.ELEMENTS.type()) : null;
            if (elementsArray != null && elementsArray.length() > 0)
            {
                // Parse and create the inner object: we just consider the first element
                JSONObject element = elementsArray.getJSONObject(0);
                setFields(element, INNER_FIELDS);
                // Done !
                return;
            }
        }
        catch (JSONException ex)
        {
            FYIFacade.instance().logger().err("Error parsing: " + ex.getMessage());
        }
        // Default: jsonMessage doesn't have elements
        setFields(jsonMessage, INNER_FIELDS);
    }

    @Override
    public IJSONMessageTypeValue routingType()
    {
        return type();
    }

    /**
     * Returns the html details.
     * 
     * @return
     */
    public String htmlDetails()
    {
        return get(FYIFields.HTML_DETAILS);
    }
}
