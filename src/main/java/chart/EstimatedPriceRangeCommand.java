/*
 * Handles the reply to an estimated price range request. When the reply carries both the minimum
 * and the maximum price, they go to the processor as strings; otherwise the message's text tag is
 * logged and passed to fail, which also forwards to the processor.
 */
package chart;

import com.connection.util.BaseUtils;

import command.BaseOkFailCommand;

import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import utils.S;

/** Handles the estimated price range response and passes it to the processor */
public class EstimatedPriceRangeCommand extends BaseOkFailCommand {
    public final IEstimatedPriceRangeProcessor m_processor;

    public EstimatedPriceRangeCommand(IEstimatedPriceRangeProcessor processor) {
        m_processor = processor;
    }

    @Override
    public void ok(MessageProxy messageProxy) {
        MapIntToString message = messageProxy.idMap();
        String estMinPrice = FixTags.EST_MIN_PRICE.fromStream(message);
        String estMaxPrice = FixTags.EST_MAX_PRICE.fromStream(message);
        // Both values must be present; if either is missing, the reply is treated as a failure and
        // nothing is reported as a range.
        if (BaseUtils.isNotNull(estMinPrice) && BaseUtils.isNotNull(estMaxPrice)) {
            m_processor.onEstimatedPriceRange(estMinPrice, estMaxPrice);
        } else {
            String err = FixTags.TEXT.get(messageProxy.idMap());
            S.err("EstimatedPriceRangeCommand: no estMinPrice or estMaxPrice; error="+err);
            fail(err);
        }
    }

    @Override
    public void fail(String errmsg) {
        m_processor.fail(errmsg);
    }
}
