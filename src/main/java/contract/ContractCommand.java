/*
 * Routes a contract response: descriptive tags yield a type menu, otherwise a not-OK flag yields a
 * failure with the TEXT tag, and anything else is only logged.
 */
package contract;

import command.ICommand;

import messages.MessageProxy;
import messages.tags.FixTags;

import utils.S;

public class ContractCommand implements ICommand {

    public final IContractProcessor m_processor;

    public ContractCommand(IContractProcessor processor) {
        m_processor = processor;
    }

    @Override
    public void process(MessageProxy message) {
        // Any one of these four tags is enough, and they are checked before IS_OK, so a message
        // carrying both still goes to onTypeMenu.
        if (FixTags.SYMBOL.get(message.idMap()) != null
                || FixTags.COMPANY_NAME.get(message.idMap()) != null
                || FixTags.CONTRACT_DESCRIPTION_2.get(message.idMap()) != null
                || FixTags.COMPANY_HEADER.get(message.idMap()) != null) {
            m_processor.onTypeMenu(TypeMenuMessage.createFromStream(message));
        } else if (!FixTags.IS_OK.isTrue(message.idMap())) {
            m_processor.fail(FixTags.TEXT.get(message.idMap()));
        } else {
            S.warning("Can't recognize response [" + message + "]");
        }
    }
}
