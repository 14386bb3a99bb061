/*
 * Base for JSON commands that answer a web app request. The constructor marks the request id as
 * sent, and either a reply or a failure clears it again. On a reply, the subclass turns the data
 * into a payload, which is sent as a string through the bridge's context, or logged if the bridge
 * has no context.
 */
package com.lannelor.impact.app.web;

import androidx.annotation.NonNull;

import com.lannelor.activity.melneno.IWebDrivenContextProvider;

import command.JSONBaseCommand;

import messages.MessageProxy;

import org.json.JSONObject;

public abstract class WebAppJSONCommand extends JSONBaseCommand {

    public IWebappToIserverBridge m_interactor;

    public String m_requestId;

    public WebAppJSONCommand(IWebappToIserverBridge interactor, String requestId) {
        m_interactor = interactor;
        m_requestId = requestId;

        // Registration happens at construction, so the id counts as outstanding before any reply
        // can arrive.
        m_interactor.registerRequestIdAsSent(requestId);
    }

    @Override
    public void processJson(@NonNull JSONObject data, @NonNull MessageProxy proxy) {
        // The id is cleared before the payload is built, so it is already released even if
        // preparePayload throws.
        m_interactor.unregisterRequestIdAsSent(m_requestId);

        JSONObject payload = this.preparePayload(data, proxy);
        sendDataToWebApp(payload);
    }

    @Override
    public void fail(String message) {
        m_interactor.logger().err("WebAppJSONCommand.fail() error occurred while processing command. Message: " + message);
        m_interactor.unregisterRequestIdAsSent(m_requestId);
    }

    public void sendDataToWebApp(JSONObject payload) {
        IWebDrivenContextProvider context = m_interactor.contextProvider();
        if(context != null) {
            context.sendToWebApp(payload.toString());
        } else {
            m_interactor.logger().err("WebAppJSONCommand.sendDataToWebApp() error occurred while processing command. Payload: " + payload);
        }
    }

    @NonNull
    public abstract JSONObject preparePayload(@NonNull JSONObject data,
                                                     @NonNull MessageProxy proxy);
}
