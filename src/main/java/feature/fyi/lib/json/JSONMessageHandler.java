/*
 * Routes incoming JSON messages to processors registered for each message type. Callers register
 * processors first; process then checks for a version, decodes the type field, and hands the whole
 * message, its version and the caller's context to the matching processor. A type that only
 * decodes as a subtype is routed by its parent type. Every failure is logged and then reported
 * through the subclass's handleError, and process itself never throws.
 */
package feature.fyi.lib.json;

import feature.fyi.lib.FYIFacade;
import feature.fyi.lib.ILogHandler;
import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype.FYIMessageSubtypeEnum;
import feature.fyi.lib.communication.FYIMessageType.FYIMessageTypeEnum;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class JSONMessageHandler
{
    /**
     * Shared registry read by process; keys must be the same enum values that decodeType or
     * parentType return, or lookups miss.
     */
    public final Map<IJSONMessageTypeValue, IMessageProcessor> m_messageProcessor = new HashMap<IJSONMessageTypeValue, IMessageProcessor>();

    public void registerProcessor(IJSONMessageTypeValue type, IMessageProcessor processor)
    {
        logger().debug("json message handler, registering processor type " + type.jsonValue() + "/" + processor.getClass());
        // Registering twice for one type replaces the earlier processor.
        m_messageProcessor.put(type, processor);
    }

    public abstract void handleError(String error, Object context);

    public void process(JSONObject json, Object context)
    {
        try
        {
            // A message without a version is rejected before its type is read.
            if (!json.has(FYIFields.OBJECT_VERSION.type()))
            {
                String error = "json message handler, message doesn't have a version " + json;
                FYIFacade.instance().logger().log(error);
                handleError(error, context);
                return;
            }
            int version = json.getInt(FYIFields.OBJECT_VERSION.type());
            // getString throws when the field is absent, so a missing type ends in the catch
            // block, not the empty-type branch.
            String type = json.getString(FYIFields.JSON_TYPE.type());
            FYIMessageTypeEnum t = type != null ? FYIMessageTypeEnum.decodeType(type) : null;
    
            // the type may be a fix-encoded subtype; route it by its parent type
            if (t == null && type != null)
            {
                FYIMessageSubtypeEnum subType = FYIMessageSubtypeEnum.decodeFromFixType(type);
                if (subType != null)
                {
                    t = (FYIMessageTypeEnum) subType.parentType();
                    // The decoded subtype is stamped into the payload so the parent type's
                    // processor can tell the variants apart.
                    JSONObject payload = FYIFields.PAYLOAD.get(json);
                    if (payload != null)
                        payload.put(FYIFields.JSON_SUBTYPE.type(), subType.jsonValue());
                }
            }
    
            if (t != null)
            {
                IMessageProcessor processor = m_messageProcessor.get(t);
                if (processor != null)
                    processor.handle(json, version, context);
                else
                {
                    String error = "json message handler, unknown type received: " + type + ", message " + json;
                    FYIFacade.instance().logger().log(error);
                    handleError(error, context);
                }
            }
            else
            {
                String error = "json message handler, empty message type received " + json;
                FYIFacade.instance().logger().log(error);
                handleError(error, context);
            }
        }
        catch (Exception e)
        {
            // Any exception, including JSON access errors, is logged and passed on as its message
            // text, which may be null.
            FYIFacade.instance().logger().log(e);
            handleError(e.getMessage(), context);
        }
    }
    
    public static ILogHandler logger()
    {
        return FYIFacade.instance().logger();
    }

    public interface IMessageProcessor
    {
        boolean handle(JSONObject json, int version, Object context);
    }
}
