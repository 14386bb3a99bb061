/*
 * Routes the outcome of a JSON request to an IWatchlistProcessor. Received data goes to
 * onReceiveData together with its proxy. Errors and timeouts both end in onFail, and a timeout
 * passes a localized message. GetAndSubscribe is the same command marked as IContinuousCommand.
 */
package fenlemex;

import command.IContinuousCommand;
import command.JSONBaseCommand;

import lang.CL;

import messages.MessageProxy;

import org.json.JSONObject;

public class WatchlistCommand extends JSONBaseCommand {

    /**
     * Set once in the constructor, and every callback goes through it.
     */
    public final IWatchlistProcessor m_processor;

    public WatchlistCommand(IWatchlistProcessor processor) {
        super();
        m_processor = processor;
    }
    
    @Override
    public void processJson(JSONObject o, MessageProxy proxy) {
        m_processor.onReceiveData(o, proxy);
    }

    @Override
    public void fail(String err) {
        m_processor.onFail(err);
    }
    
    @Override
    public void failOnTimeout() {
        m_processor.onFail(CL.get(CL.FAILED_BY_TIMEOUT));
    }

    public static interface IWatchlistProcessor {

        void onFail(String err);

        void onReceiveData(JSONObject o, MessageProxy proxy);

    }
    
    public static class GetAndSubscribe extends WatchlistCommand implements IContinuousCommand {

        public GetAndSubscribe(IWatchlistProcessor processor) {
            super(processor);
        }

    }
}
