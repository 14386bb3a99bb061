/*
 * Handles a contract details response by reporting a failure, passing a new ContractDetails to the
 * processor, or logging a warning when the response fits neither case.
 */
package contract;

import com.connection.util.BaseUtils;

import command.ICommand;

import messages.MessageProxy;
import messages.tags.FixTags;

import utils.S;

public class ContractDetailsCommand implements ICommand {
	
	public final IContractDetailsProcessor m_processor;
	
	public ContractDetailsCommand( final IContractDetailsProcessor processor){
		m_processor = processor;
	}
	
	@Override
	public void process(MessageProxy msgProxy) {
		final String companyName = FixTags.COMPANY_NAME.get( msgProxy.idMap());
		final String symbol = FixTags.SYMBOL.get( msgProxy.idMap());
		
		// Failure needs both a non-OK status and a missing symbol. A non-OK reply that still
		// carries a symbol and a company name is treated as details.
		if( !FixTags.IS_OK.isTrue( msgProxy.idMap()) && BaseUtils.isNull( symbol) ) {
			m_processor.fail( FixTags.TEXT.get( msgProxy.idMap() ));
		} else if( companyName != null) {
			final ContractDetails contractDetails = ContractDetails.createFromStream( msgProxy);
			m_processor.onTypeMenu( contractDetails );
		} else {
			S.warning("can't recognize response [" + msgProxy + "]");
		}
	}
	
}
