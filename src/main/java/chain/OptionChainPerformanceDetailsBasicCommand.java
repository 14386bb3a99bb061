/*
 * Builds an OptionChainPerformanceDetailsBasicDataModel from a reply's tags and passes it to its
 * processor. A failure is reported only when IS_OK is present and false; otherwise five tag values
 * are read directly, with no JSON payload, and wrapped without any check.
 */
package chain;

import command.ICommand;

import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

public class OptionChainPerformanceDetailsBasicCommand implements ICommand {

    public final IOptionChainPerformanceDetailsBasicProcessor m_processor;

    public OptionChainPerformanceDetailsBasicCommand(IOptionChainPerformanceDetailsBasicProcessor processor) {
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

        // Text is used as profit/probability explanation text
        String profitProbabilityExplanation = FixTags.TEXT.get(data);
        // The same TEXT tag carries the error message on failure, so each reply uses it in only
        // one of the two roles.
        String maxLoss = FixTags.MAX_LOSS.get(data);
        String breakEven = FixTags.BREAK_EVEN.get(data);
        String maxReturn = FixTags.MAX_RETURN.get(data);
        String profitProbability = FixTags.PROFIT_PROBABILITY.get(data);

        OptionChainPerformanceDetailsBasicDataModel detailsData =
                new OptionChainPerformanceDetailsBasicDataModel(profitProbabilityExplanation, maxLoss,
                        breakEven, maxReturn, profitProbability);
        m_processor.onPerformanceDetailsBasicData(detailsData);
    }
}
