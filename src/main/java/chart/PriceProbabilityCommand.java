/*
 * Handles the reply to a price probability request. It splits the message into one group per
 * EST_PRICE_PROB tag, parses each group into PriceProbabilityData and passes the list to the
 * processor. A failure reported through fail, or a text reason that arrives with no groups, goes
 * to the processor's fail method instead.
 */
package chart;

import com.connection.util.BaseUtils;

import command.BaseOkFailCommand;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;

import messages.FixParsingHelper;
import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import utils.S;

public class PriceProbabilityCommand extends BaseOkFailCommand {
    public final IPriceProbabilityProcessor m_processor;

    public static final int SPLIT_MARKERS[] = {
            FixTags.EST_PRICE_PROB.fixId()
    };

    public PriceProbabilityCommand(IPriceProbabilityProcessor processor) {
        m_processor = processor;
    }

    @Override
    public void ok(MessageProxy mp) {
        final AbstractCollection<MapIntToString> splits = FixParsingHelper.splitByMarkersMap(SPLIT_MARKERS, mp.message());
        final List<PriceProbabilityData> probabilities = new ArrayList<PriceProbabilityData>(splits.size());
        for (MapIntToString parts : splits) {
            try {
                probabilities.add(new PriceProbabilityData(parts));
            } catch (NumberFormatException e) {
                S.err("Error parsing price probability:" + e, e);
                // A null entry keeps each list position matched to its group in the reply, so
                // consumers must expect nulls.
                probabilities.add(null);
            }

        }
        final String reason = FixTags.TEXT.get(mp.idMap());
        // A text reason counts as a failure only when no groups were found. If there is even one
        // entry, the reason is ignored.
        if (probabilities.isEmpty() && BaseUtils.isNotNull(reason)) {
            m_processor.fail(reason);
        } else {
            m_processor.onProbabilities(probabilities);
        }
    }

    @Override
    public void fail(String reason) {
        m_processor.fail(reason);
    }
}
