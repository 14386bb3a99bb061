/*
 * Builds a PnL computation request that writes the contract id, the report type as the sub-message
 * type and, when given, the account into the message's extra fields, then tags it with a request
 * id.
 */
package contract;

import messages.BaseMessage;
import messages.tags.FixTags;

public abstract class PnlComputationMessage extends BaseMessage {

    public PnlComputationMessage() {
        super("dp");
    }

    public static BaseMessage createRequest(final String conIdEx, final String reportType, final String account) {
        BaseMessage message = new PnlComputationMessage() {
            @Override
            public void addExtra(StringBuffer buf) {
                FixTags.CONIDEX.toStream(buf, conIdEx);
                FixTags.SUBMSG_TYPE.toStream(buf, reportType);
                // A null account leaves the ACCOUNT tag out entirely rather than writing an empty
                // value.
                if( account != null) {
                    FixTags.ACCOUNT.toStream(buf , account);
                }
            }
        };
        message.addRequestId();
        return message;
    }
}
