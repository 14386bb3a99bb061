/*
 * Turns a mass-contract response into processor calls. A response with a conid or company name
 * becomes a SimpleContractReply for onContracts. One with only a text tag becomes a fail call
 * carrying that text. Any other response produces no processor callback at all.
 */
package contract;

import command.ICommand;

import messages.MessageProxy;
import messages.tags.FixTags;

import utils.S;
import utils.StringUtils;

public class MassContractCommand implements ICommand { 
	public final IMassContractProcessor m_processor;
	
	public MassContractCommand(IMassContractProcessor processor) {
		m_processor = processor;
	}
	public void process(MessageProxy response) {
		if (S.extLogEnabled()) {
			S.log(StringUtils.concatAll("MassContractCommand: ", response));
		}
		
		// A conid or company name takes priority, so a response that also carries text is still
		// treated as a success.
		if (FixTags.CONID.isSet(response.idMap()) || FixTags.COMPANY_NAME.isSet(response.idMap())) {
			SimpleContractReply contracts = new SimpleContractReply(response);
	
			m_processor.onContracts(contracts);
		} else if (FixTags.TEXT.isSet(response.idMap())) {
			m_processor.fail(FixTags.TEXT.get(response.idMap()));
        } else {
            S.warning("can't recognize response [" + response + "]");
        }
	}

}
