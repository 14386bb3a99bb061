/*
 * Turns a reply message into a ComboIdentifier for its processor. process first checks the IS_OK
 * tag: only when it is present and false is the TEXT tag reported through fail, so a missing IS_OK
 * counts as success. Otherwise processComboIdentifier reads five tags and passes the result to
 * onComboIdentifier.
 */
package chain;

import command.ICommand;

import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

public class OptionChainComboIdentifierCommand implements ICommand {

    public final IOptionChainComboIdentifierProcessor m_processor;

    public OptionChainComboIdentifierCommand(IOptionChainComboIdentifierProcessor processor) {
        m_processor = processor;
    }

    @Override
    public void process(MessageProxy msgProxy) {
        MapIntToString data = msgProxy.idMap();

        if (FixTags.IS_OK.isSet(data) &&
                !FixTags.IS_OK.isTrue(data)) {
            // Failed
            m_processor.fail(FixTags.TEXT.get(data));
            return;
        }

        processComboIdentifier(data);
    }

    public final void processComboIdentifier(MapIntToString data) {
        String conidex = FixTags.CONIDEX.get(data);
        String contractDescription = FixTags.CONTRACT_DESCRIPTION_2.get(data);
        // The description is taken from CONTRACT_DESCRIPTION_2 and the strategy name from
        // CONTRACT_DESCRIPTION_4, not from tags named after them.
        String strategyName = FixTags.CONTRACT_DESCRIPTION_4.get(data);
        String comboPremium = FixTags.COMBO_PREMIUM.get(data);
        String comboMultiplier = FixTags.COMBO_MULTIPLIER.get(data);

        ComboIdentifier comboIdentifier = new ComboIdentifier(conidex, contractDescription, strategyName,
                comboPremium, comboMultiplier);
        m_processor.onComboIdentifier(comboIdentifier);
    }
}
