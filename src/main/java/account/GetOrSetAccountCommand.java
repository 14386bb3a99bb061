/*
 * Routes a server reply for a get-or-set account request to an IAccountGetOrSetProcessor. A reply
 * whose IS_OK tag is not true goes to fail with the TEXT tag's value; any other reply goes to onOk
 * with the whole message.
 */
package account;

import command.BaseOkFailCommand;

import messages.MessageProxy;
import messages.tags.FixTags;

import utils.S;

/**
 * general command to 
 * - get current account from server
 * - set current account and get it back
 */
public class GetOrSetAccountCommand extends BaseOkFailCommand {
	
	public final IAccountGetOrSetProcessor m_processor;
	
	public GetOrSetAccountCommand( IAccountGetOrSetProcessor processor ) {
		m_processor = processor;
	}
	
	@Override
	public void process( MessageProxy messageProxy ) {
		if( !FixTags.IS_OK.isTrue( messageProxy.idMap() ) ) {
            String failText = FixTags.TEXT.get(messageProxy.idMap());
            m_processor.fail( failText );
		} else if( FixTags.IS_OK.isTrue( messageProxy.idMap() ) ) {
		    m_processor.onOk(messageProxy);
		} else {
			S.warning("can't recognize response [" + messageProxy + "]");
		}
	}

    /**
     * Forwards to the same processor callback that process uses for a successful reply.
     */
    @Override
    public void ok(MessageProxy messageProxy) {
        m_processor.onOk(messageProxy);
    }

    @Override
    public void fail(String details) {
        m_processor.fail( details );
    }
}
