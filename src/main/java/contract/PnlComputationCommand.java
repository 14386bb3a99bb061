/*
 * Handles the reply to a PnL computation request: when the reply's IS_OK tag is true, the JSON
 * payload is parsed into a response and handed to the processor; otherwise the processor's onFail
 * receives the reply's TEXT tag as the reason.
 */
package contract;

import command.ICommand;

import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import org.json.JSONException;

import utils.S;

public class PnlComputationCommand implements ICommand {

    public final IPnlComputationProcessor m_processor;

    public PnlComputationCommand(IPnlComputationProcessor processor) {
        m_processor = processor;
    }

    @Override
    public void process(MessageProxy msgProxy) {
        MapIntToString ids = msgProxy.idMap();
        if( FixTags.IS_OK.isTrue(ids) ) {
            try {
                PnlComputationResponse response = PnlComputationResponse.create(msgProxy);
                m_processor.onComputationReceived(response);
            } catch (JSONException e) {
                S.err( "Pnl computation message process failed: ", e);
                // A payload that fails to parse is reported with a null reason, unlike a rejected
                // reply, which carries the server's text.
                m_processor.onFail(null);
            }
        } else {
            m_processor.onFail(FixTags.TEXT.get(msgProxy.idMap()));
        }
    }
}
