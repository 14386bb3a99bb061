/*
 * Handles a strikes reply in one of two ways: it passes the error text to the processor's fail, or
 * it splits the call and put strike lists and hands both to onSrikes.
 */
package contract;

import com.connection.util.BaseUtils;

import command.ICommand;

import messages.MessageProxy;
import messages.tags.FixTags;

import utils.ArString;
import utils.StringUtils;

public class StrikesClientCommand implements ICommand {

    public final IStrikesProcessor m_processor;

    public StrikesClientCommand(IStrikesProcessor processor) {
        m_processor = processor;
    }

    @Override
    public void process(MessageProxy msg) {
        String strikesCall = FixTags.STRIKES_CALL.get(msg.idMap());
        String strikesPut = FixTags.STRIKES_PUT.get(msg.idMap());
        // A missing IS_OK tag counts as success; only an IS_OK that is set but not true reports
        // failure, with the TEXT tag.
        boolean isOk = !FixTags.IS_OK.isSet(msg.idMap()) || FixTags.IS_OK.isTrue(msg.idMap());
        if(!isOk) {
            String text = FixTags.TEXT.get(msg.idMap());
            m_processor.fail(text);
            return;
        }
        // Each side is split on semicolons, or passed as null when its tag is absent or empty.
        ArString callStrikes = BaseUtils.isNotNull(strikesCall) ? StringUtils.stringSplit(strikesCall, ";") : null;
        ArString putStrikes = BaseUtils.isNotNull(strikesPut) ? StringUtils.stringSplit(strikesPut, ";") : null;
        m_processor.onSrikes(callStrikes, putStrikes);
    }

}
