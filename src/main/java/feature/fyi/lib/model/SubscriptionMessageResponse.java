/*
 * Base for decoded subscription replies: each is a SUBSCRIBE message routed by its own type(), and
 * the JSON constructor copies the fields its subclass lists.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIMessageType;
import feature.fyi.lib.json.IJSONMessageTypeValue;
import feature.fyi.lib.json.JSONBaseField;
import feature.fyi.lib.json.JSONMessage;

import org.json.JSONObject;

public abstract class SubscriptionMessageResponse
extends
    JSONMessage
{
    @Override
    public IJSONMessageTypeValue routingType()
    {
        return type();
    }
    abstract public JSONBaseField[] getFields();
  
    public SubscriptionMessageResponse(int version)
    {
        super(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE, version);
    }
    public SubscriptionMessageResponse(int version, JSONObject json)
    {
        super(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE, version);
        // getFields is called during construction, so subclasses return a static array that needs
        // no constructor of their own.
        setFields(json, getFields());
    }
}
