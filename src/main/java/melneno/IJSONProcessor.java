package melneno;

import messages.MessageProxy;

import org.json.JSONObject;

/**
 * Callbacks for web-driven responses: data on success, a message on failure.
 */
public interface IJSONProcessor {

    /**
     * notify about received data
     * @param data - received message data
     * @param msgProxy - proxy of the received message
     */
    void onReceiveData(JSONObject data, MessageProxy msgProxy);

    /**
     *
     * @param msg - failure message
     */
    void onFail(String msg);
}
