/*
 * Holds a single disclaimer entry keyed by its FYI type code, with optional details and text. It
 * is built either from an element object of a received list or from an FYIType when a request is
 * built. It always carries type NONE and version 0.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageType.FYIMessageTypeEnum;
import feature.fyi.lib.json.IJSONMessageTypeValue;
import feature.fyi.lib.json.JSONBaseField;
import feature.fyi.lib.json.JSONMessage;

import org.json.JSONObject;

public final class DisclaimerMessage extends JSONMessage
{
    public final static JSONBaseField[]    INNER_FIELDS = new JSONBaseField[]{FYIFields.FYI_TYPE_CODE, FYIFields.MESSAGE_DETAILS, FYIFields.DISCLAIMER_TEXT};
    public final static FYIMessageTypeEnum NONE         = FYIMessageTypeEnum.NONE;

    public DisclaimerMessage(JSONObject json)
    {
        super(NONE, 0);
        setFields(json, INNER_FIELDS);
    }

    @Override
    public IJSONMessageTypeValue routingType()
    {
        // Routes by type(), which both constructors set to NONE.
        return type();
    }
    
    public DisclaimerMessage(FYIType fyiType)
    {
        super(NONE, 0);
        set(FYIFields.FYI_TYPE_CODE, fyiType.code());
    }
    
    public FYIType fyiType()
    {
        // Rebuilds the FYIType from the stored code on each call.
        return FYIType.getFYTypeInstance(FYIFields.FYI_TYPE_CODE.get(this));
    }

    public String text()
    {
        return FYIFields.DISCLAIMER_TEXT.get(this);
    }
}
