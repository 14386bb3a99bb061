/*
 * Handles an incoming contract-adjustment message. FixParsingHelper splits its tokens into groups,
 * using the INVEST_TRADE_NAME tag id as the marker. One ContractAdjustment is built per group, and
 * the whole list goes to the processor in a single call.
 */
package dividends;

import command.ICommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import messages.FixParsingHelper;
import messages.MessageProxy;
import messages.tags.FixTags;

public class ContractAdjustmentCommand implements ICommand {

	public final ContractAdjustmentProcessor  m_processor;
	
	public ContractAdjustmentCommand (ContractAdjustmentProcessor processor) {
		m_processor = processor;
	}

	@Override
	public void process(MessageProxy message) {

		List groups = FixParsingHelper.splitByMarkersToList(new int[] {FixTags.INVEST_TRADE_NAME.fixId()}, message.message(), false);
		List adjs = new ArrayList();

		// The processor is called even when there are no groups, and then receives an empty list.
		for (Iterator adj = groups.iterator(); adj.hasNext();) {
			adjs.add(new ContractAdjustment ((List)adj.next()));
		}
		m_processor.onContractAdjustmentReceived(adjs);
	}
}
