package feature.fyi.lib.communication;

import feature.fyi.lib.json.IJSONProcessor;
import feature.fyi.lib.json.JSONMessage;

public interface IFYIMessageHandler {

    /**
     * error handler
     * @param message
     * @param source
     */
    public void error(final String message, final Object source);


    /**
     * Registers a processor for incoming JSON objects; how many processors may be held and in what
     * order they run is up to the implementation.
     */
    public void addJSONHandler(final IJSONProcessor processor);


    /**
     * send message to server
     */
    public void sendMessage(JSONMessage message);


    /**
     * @return true if callbacks should be run on an executor
     */
    public boolean useExecutorForCallback();

}
