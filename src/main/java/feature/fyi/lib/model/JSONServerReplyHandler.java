/*
 * Routes decoded server replies to one processor per message type, and each processor reports to
 * the shared IResponseProcessor held in m_processor. The constructor registers each inner
 * processor under its message type through the inherited registerProcessor. Most handle methods
 * check the outer reply for an OK marker first and an error field second; only when both are
 * absent do they build a model object from the payload and pass it to process. A reply carrying
 * both markers is therefore reported as OK. A handle result of true means the reply was consumed;
 * false means the payload or subtype was missing or unusable, or an exception was caught and
 * logged.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.FYIFacade;
import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype;
import feature.fyi.lib.communication.FYIMessageType;
import feature.fyi.lib.json.JSONMessageHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONServerReplyHandler extends JSONMessageHandler


{
    /**
     * Every inner processor reports here; the processors are non-static inner classes, so they
     * reach this field through the enclosing handler.
     */
    public final IResponseProcessor m_processor;

    /**
     * Each type gets a fresh processor instance; the processors' constructors are private, so
     * instances can only be created inside this class.
     */
    public JSONServerReplyHandler(IResponseProcessor processor)
    {
        m_processor = processor;

        registerProcessor(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE, new JSONSubscribeProcessor());
        registerProcessor(FYIMessageType.FYIMessageTypeEnum.NOTIFICATION, new JSONNotificationProcessor());
        registerProcessor(FYIMessageType.FYIMessageTypeEnum.BADGE_NUMBER, new JSONBadgeNotificationProcessor());
        registerProcessor(FYIMessageType.FYIMessageTypeEnum.UPDATE, new JSONUpdateProcessor());
        registerProcessor(FYIMessageType.FYIMessageTypeEnum.DISCLAIMER, new JSONDisclaimerProcessor());
        registerProcessor(FYIMessageType.FYIMessageTypeEnum.MARK_READ, new JSONMarkReadProcessor());
        registerProcessor(FYIMessageType.FYIMessageTypeEnum.DELIVERY_PREFS, new JSONDeliveryPrefsProcessor());
        registerProcessor(FYIMessageType.FYIMessageTypeEnum.HTMLR, new JSONHTMLProcessor());
        registerProcessor(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE_NS, new JSONSubscribeNSProcessor());
    }

    @Override
    public void handleError(String error, Object context)
    {
        // Errors raised outside any specific reply carry no type or version, so they are reported
        // under type NONE with a fixed version of 1.
        m_processor.fail(FYIMessageType.FYIMessageTypeEnum.NONE, 1, error, context);
    }

    /**
     * Returns NONE when the payload is null or has no subtype field; otherwise the decoding of the
     * subtype string depends on the message type. Any JSONException from reading the field
     * propagates to the caller.
     */
    public FYIMessageSubtype.FYIMessageSubtypeEnum getSubtype(FYIMessageType.FYIMessageTypeEnum type, JSONObject payload) throws JSONException
    {
        if(payload != null)
        {
            if(payload.has(FYIFields.JSON_SUBTYPE.type()))
            {
                return FYIMessageSubtype.FYIMessageSubtypeEnum.decodeType(type, payload.getString(FYIFields.JSON_SUBTYPE.type()));
            }
            return FYIMessageSubtype.FYIMessageSubtypeEnum.NONE;
        }
        return FYIMessageSubtype.FYIMessageSubtypeEnum.NONE;
    }

    /**
     * Handles subscribe replies. Beyond OK and error, it accepts only the three configuration
     * subtypes as data replies.
     */
    public final class JSONSubscribeProcessor implements JSONMessageHandler.IMessageProcessor
    {
        private JSONSubscribeProcessor() {}

        @Override
        public  boolean handle(JSONObject json, int version, Object context)
        {
            boolean succeeded = false;
            try
            {
                JSONObject payload = FYIFields.PAYLOAD.get(json);
                if(payload != null)
                {
                    // A payload without a subtype field yields NONE, which is not null. Example:
                    // payload {} with no OK or error gives NONE, fails all three subtype checks,
                    // logs the unknown-subtype warning and returns false.
                    FYIMessageSubtype.FYIMessageSubtypeEnum subtype = getSubtype(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE, payload);
                    if(subtype != null)
                    {
                        // The OK and error markers are looked up on the whole reply, not on the
                        // payload.
                        if(json.has(FYIFields.JSON_OK.type()))
                        {
                            m_processor.onOK(subtype, version, context);
                        }
                        else if(json.has(FYIFields.JSON_ERROR.type()))
                        {
                            m_processor.fail(subtype, version, json.getString(FYIFields.JSON_ERROR.type()), context);
                        }
                        else if(subtype == FYIMessageSubtype.FYIMessageSubtypeEnum.USER_CONFIGURATION_REQUEST)
                        {
                            // Each list is parsed from the payload using the reply's version and
                            // handed on with the caller's context.
                            FYIUserConfigurationList list = new FYIUserConfigurationList(version, payload);
                            m_processor.process(list, context);
                        }
                        else if(subtype == FYIMessageSubtype.FYIMessageSubtypeEnum.USER_TYPE_CONFIGURATION_REQUEST)
                        {
                            FYIUserConfigurationTypesList list = new FYIUserConfigurationTypesList(version, payload);
                            m_processor.process(list, context);
                        }
                        else if(subtype == FYIMessageSubtype.FYIMessageSubtypeEnum.META_CONFIGURATION)
                        {
                            FYIMetaConfigurationList list = new FYIMetaConfigurationList(version, payload);
                            m_processor.process(list, context);
                        }
                        else
                        {
                            FYIFacade.instance().logger().
                                    warning("json reply handler: received an unknown subtype for subscribe message: " + subtype);
                            // Leaves the method before succeeded is set, so an unrecognised data
                            // subtype counts as not handled.
                            return succeeded;
                        }
                        succeeded = true;
                    }
                    else
                    {
                        FYIFacade.instance().logger().
                                err("json reply handler: did not receive a subtype for subscribe message");
                    }
                }
                else
                {
                    FYIFacade.instance().logger().
                            err("json reply handler: did not receive message payload");
                }
            }
            catch (Exception e)
            {
                // Any exception, including JSONException from getString or a model constructor, is
                // logged here, and the method then returns false.
                FYIFacade.instance().logger().log(e);
            }
            return succeeded;
        }
    }

    /**
     * Same shape as the subscribe processor, but it has no data branch. Only OK and error replies
     * succeed, and any other reply is logged as an unknown subtype and returns false.
     */
    public final class JSONSubscribeNSProcessor implements JSONMessageHandler.IMessageProcessor
    {
        private JSONSubscribeNSProcessor() {}

        @Override
        public  boolean handle(JSONObject json, int version, Object context)
        {
            boolean succeeded = false;
            try
            {
                JSONObject payload = FYIFields.PAYLOAD.get(json);
                if(payload != null)
                {
                    FYIMessageSubtype.FYIMessageSubtypeEnum subtype = getSubtype(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE_NS, payload);
                    if(subtype != null)
                    {
                        if(json.has(FYIFields.JSON_OK.type()))
                        {
                            m_processor.onOK(subtype, version, context);
                        }
                        else if(json.has(FYIFields.JSON_ERROR.type()))
                        {
                            m_processor.fail(subtype, version, json.getString(FYIFields.JSON_ERROR.type()), context);
                        }
                        else
                        {
                            FYIFacade.instance().logger().
                                    warning("json reply handler: received an unknown subtype for ns subscribe message: " + subtype);
                            return succeeded;
                        }
                        succeeded = true;
                    }
                    else
                    {
                        FYIFacade.instance().logger().
                                err("json reply handler: did not receive a subtype for ns subscribe message");
                    }
                }
                else
                {
                    FYIFacade.instance().logger().
                            err("json reply handler: did not receive message payload");
                }
            }
            catch (Exception e)
            {
                FYIFacade.instance().logger().log(e);
            }
            return succeeded;
        }
    }


    /**
     * Reports OK and error under the fixed START_SUBSCRIPTION subtype instead of decoding one. A
     * payload is still required before either marker is checked.
     */
    public final class JSONNotificationProcessor implements JSONMessageHandler.IMessageProcessor
    {
        private JSONNotificationProcessor() {}

        @Override
        public  boolean handle(JSONObject json, int version, Object context)
        {
            try
            {
                JSONObject payload = FYIFields.PAYLOAD.get(json);
                if(payload != null)
                {
                    if(json.has(FYIFields.JSON_OK.type()))
                    {
                        m_processor.onOK(FYIMessageSubtype.FYIMessageSubtypeEnum.START_SUBSCRIPTION, version, context);
                    }
                    else if(json.has(FYIFields.JSON_ERROR.type()))
                    {
                        m_processor.fail(FYIMessageSubtype.FYIMessageSubtypeEnum.START_SUBSCRIPTION, version, json.getString(FYIFields.JSON_ERROR.type()), context);
                    }
                    else
                    {
                        // A reply with neither marker is a batch of notifications parsed from the
                        // payload.
                        NotificationMessageList list = new NotificationMessageList(version, payload);
                        m_processor.process(list, context);
                    }
                    return true;
                }
                FYIFacade.instance().logger().
                        err("json reply handler: did not receive message payload");
            }
            catch (Exception e)
            {
                FYIFacade.instance().logger().log(e);
            }
            // Reached when the payload is missing or an exception was logged.
            return false;
        }
    }

    /**
     * Like the notification processor, but OK and error are reported with the BADGE_NUMBER message
     * type rather than a subtype. Data replies become a BadgeNotificationMessage.
     */
    public final class JSONBadgeNotificationProcessor implements JSONMessageHandler.IMessageProcessor
    {
        private JSONBadgeNotificationProcessor() {}

        @Override
        public  boolean handle(JSONObject json, int version, Object context)
        {
            try
            {
                JSONObject payload = FYIFields.PAYLOAD.get(json);
                if(payload != null)
                {
                    if(json.has(FYIFields.JSON_OK.type()))
                    {
                        m_processor.onOK(FYIMessageType.FYIMessageTypeEnum.BADGE_NUMBER, version, context);
                    }
                    else if(json.has(FYIFields.JSON_ERROR.type()))
                    {
                        m_processor.fail(FYIMessageType.FYIMessageTypeEnum.BADGE_NUMBER,version, json.getString(FYIFields.JSON_ERROR.type()), context);
                    }
                    else
                    {
                        NotificationMessageList.BadgeNotificationMessage message = new NotificationMessageList.BadgeNotificationMessage(version, payload);
                        m_processor.process(message, context);
                    }
                    return true;
                }
                FYIFacade.instance().logger().
                        err("json reply handler: did not receive message payload");
            }
            catch (Exception e)
            {
                FYIFacade.instance().logger().log(e);
            }
            return false;
        }
    }

    /**
     * Unlike the processors above, it checks OK and error before touching the payload, so those
     * replies succeed even without one. Only a data reply reads the payload.
     */
    public final class JSONUpdateProcessor implements JSONMessageHandler.IMessageProcessor
    {
        private JSONUpdateProcessor() {}

        @Override
        public  boolean handle(JSONObject json, int version, Object context)
        {
            try
            {
                if(json.has(FYIFields.JSON_OK.type()))
                {
                    m_processor.onOK(FYIMessageType.FYIMessageTypeEnum.UPDATE, version, context);
                }
                else if(json.has(FYIFields.JSON_ERROR.type()))
                {
                    m_processor.fail(FYIMessageType.FYIMessageTypeEnum.UPDATE,version, json.getString(FYIFields.JSON_ERROR.type()), context);
                }
                else
                {
                    JSONObject payload = FYIFields.PAYLOAD.get(json);
                    // The payload may be null here and is passed on unchecked to
                    // NotificationUpdate.
                    NotificationMessage.NotificationUpdate update = new NotificationMessage.NotificationUpdate(version, payload);
                    m_processor.process(update, context);
                }
                return true;
            }
            catch (Exception e)
            {
                FYIFacade.instance().logger().log(e);
            }
            return false;
        }
    }

    /**
     * The subtype is decoded before branching, so OK and error are reported under it. A missing
     * payload makes it NONE instead of failing.
     */
    public final class JSONDisclaimerProcessor implements JSONMessageHandler.IMessageProcessor
    {
        private JSONDisclaimerProcessor() {}

        @Override
        public  boolean handle(JSONObject json, int version, Object context)
        {
            try
            {
                JSONObject payload = FYIFields.PAYLOAD.get(json);
                FYIMessageSubtype.FYIMessageSubtypeEnum subtype = getSubtype(FYIMessageType.FYIMessageTypeEnum.DISCLAIMER, payload);
                if(json.has(FYIFields.JSON_OK.type()))
                {
                    m_processor.onOK(subtype, version, context);
                }
                else if(json.has(FYIFields.JSON_ERROR.type()))
                {
                    m_processor.fail(subtype,version, json.getString(FYIFields.JSON_ERROR.type()), context);
                }
                else
                {
                    // Data replies always become a DisclaimerMessageList, whatever the subtype.
                    DisclaimerMessageList list = new DisclaimerMessageList(version, payload);
                    m_processor.process(list, context);
                }
                return true;
            }
            catch (Exception e)
            {
                FYIFacade.instance().logger().log(e);
            }
            return false;
        }
    }

    /**
     * Only OK and error are acted on. A reply with neither still returns true with nothing
     * reported.
     */
    public final class JSONMarkReadProcessor implements JSONMessageHandler.IMessageProcessor
    {
        private JSONMarkReadProcessor() {}

        @Override
        public  boolean handle(JSONObject json, int version, Object context)
        {
            try
            {
                if(json.has(FYIFields.JSON_OK.type()))
                {
                    m_processor.onOK(FYIMessageType.FYIMessageTypeEnum.MARK_READ, version, context);
                }
                else if(json.has(FYIFields.JSON_ERROR.type()))
                {
                    m_processor.fail(FYIMessageType.FYIMessageTypeEnum.MARK_READ,version, json.getString(FYIFields.JSON_ERROR.type()), context);
                }
                return true;
            }
            catch (Exception e)
            {
                FYIFacade.instance().logger().log(e);
            }
            return false;
        }
    }

    public final class JSONDeliveryPrefsProcessor implements JSONMessageHandler.IMessageProcessor
    {
        private JSONDeliveryPrefsProcessor() {}

        @Override
        public  boolean handle(JSONObject json, int version, Object context)
        {
            try
            {
                JSONObject payload = FYIFields.PAYLOAD.get(json);
                // Decoded up front as in the disclaimer processor; NONE when the payload or its
                // subtype field is absent.
                FYIMessageSubtype.FYIMessageSubtypeEnum subtype = getSubtype(FYIMessageType.FYIMessageTypeEnum.DELIVERY_PREFS, payload);
                if(json.has(FYIFields.JSON_OK.type()))
                {
                    m_processor.onOK(subtype, version, context);
                }
                else if(json.has(FYIFields.JSON_ERROR.type()))
                {
                    m_processor.fail(subtype,version, json.getString(FYIFields.JSON_ERROR.type()), context);
                }
                else
                {
                    // Only DELIVERY_PREFS_RESPONSE data replies produce a model. Any other subtype
                    // falls through and still returns true.
                    if(subtype.equals(FYIMessageSubtype.FYIMessageSubtypeEnum.DELIVERY_PREFS_RESPONSE))
                    {
                        DeliveryPrefs.DeliveryPrefsResponse message = new DeliveryPrefs.DeliveryPrefsResponse(version, payload);
                        // This uses the single-argument process overload, so the caller's context
                        // is not passed along.
                        m_processor.process(message);
                    }
                }
                return true;
            }
            catch (Exception e)
            {
                FYIFacade.instance().logger().log(e);
            }
            return false;
        }
    }

    /**
     * Handles HTML replies. There is no OK branch: every reply without an error field goes down
     * the data path.
     */
    public class JSONHTMLProcessor implements JSONMessageHandler.IMessageProcessor
    {
        private JSONHTMLProcessor() {}

        @Override
        public  boolean handle(JSONObject json, int version, Object context)
        {
            boolean succeeded = false;
            if(json.has(FYIFields.JSON_ERROR.type()))
            {
                try
                {
                    String error = json.getString(FYIFields.JSON_ERROR.type());
                    m_processor.fail(FYIMessageType.FYIMessageTypeEnum.HTMLR, version, error, context);
                }
                catch (JSONException e)
                {
                    // An error field that cannot be read as a string is still reported as a
                    // failure, with the exception message in place of the server text.
                    m_processor.fail(FYIMessageType.FYIMessageTypeEnum.HTMLR, version, e.getMessage(), context);
                }
            }
            else
            {
                // This path has no try block, so an exception from building HtmlMsgResp propagates
                // to the caller instead of being logged.
                JSONObject payload = FYIFields.PAYLOAD.get(json);
                HtmlMsgResp message = new HtmlMsgResp(payload);
                m_processor.process(message, context);
                succeeded = true;
            }
            return succeeded;
        }
    }
}
