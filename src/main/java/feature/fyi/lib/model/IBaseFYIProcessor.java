package feature.fyi.lib.model;

import feature.fyi.lib.json.IJSONMessageTypeValue;

/**
 * Base processor in the FYI Backend response handling.
 */
public interface IBaseFYIProcessor
{
    /**
     * Failure case: retrieval message and result
     * @param requestMessageType
     * @param uiid
     * @param message
     * @param payload
     */
    void fail(IJSONMessageTypeValue requestMessageType, int uiid, String message, Object payload);
    
    /**
     * Success case.
     * @param requestMessageType Request message type
     * @param uiid unique id to identify the request
     * @param payload
     */
    void onOK(final IJSONMessageTypeValue requestMessageType, final int uiid, final Object payload);
    
}
