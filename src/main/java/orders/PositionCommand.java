/*
 * Continuous command for an account position: each successful reply yields position, market value
 * and requested account strings for the processor, and a failure is forwarded and ends the
 * command.
 */
package orders;

import command.BaseOkFailCommand;
import command.IContinuousCommand;
import command.ISingleTypeCommand;

import messages.MessageProxy;
import messages.tags.FixTags;

public class PositionCommand extends BaseOkFailCommand implements IContinuousCommand.IFinalableContinuousCommand, ISingleTypeCommand {
    public final IPositionProcessor m_processor;
    /**
     * Set by fail and read by finished.
     */
    public boolean m_failed = false;


    public PositionCommand(IPositionProcessor processor) {
        m_processor = processor;
    }


    @Override
    public void ok(MessageProxy message) {
        String position = FixTags.POSITION.fromStream(message.idMap());
        String marketValue = FixTags.MARKET_VALUE.fromStream(message.idMap());
        String account = FixTags.REQUESTED_ACCT.fromStream(message.idMap());
        if (m_processor != null) {
            m_processor.onAccountPosition(position, marketValue, account);
        }
    }

    @Override
    public void fail(String fail) {
        if (m_processor != null) {
            m_processor.fail(fail);
        }
        m_failed = true;
    }

    @Override
    public boolean finished() {
        // Finished after any failure, and at once when built without a processor.
        return m_failed || m_processor == null;
    }

    @Override
    public String typeId() {
        return "POSITION_FOR_ACCOUNT";
    }
}
