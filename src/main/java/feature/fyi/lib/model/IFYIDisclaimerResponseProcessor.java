/*
 * Callback contract through which a disclaimer message list from a response is handed back.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.IFYICallbackResponse;

public interface IFYIDisclaimerResponseProcessor extends IFYICallbackResponse
{
    /**
     * Called on response.
     * 
     * @param disclaimerResponse
     */
    void response(final DisclaimerMessageList disclaimerResponse);
}
