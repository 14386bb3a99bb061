/*
 * Handles the reply to a read-only access key request and passes the outcome to an
 * IReadOnlyAccessKeyProcessor. A message with no request id and READ_ONLY_ACCESS_MANAGEMENT equal
 * to 2 is treated as a read-write switch. Anything else hands the AUTH_MESSAGE string to onOK.
 * Failures and timeouts reach the processor's fail.
 */
package login;

import command.BaseOkFailCommand;

import lang.CL;

import messages.MessageProxy;
import messages.tags.FixTags;

public class ReadOnlyAccessKeyCommand extends BaseOkFailCommand
{
	public final IReadOnlyAccessKeyProcessor m_processor;

	public ReadOnlyAccessKeyCommand(IReadOnlyAccessKeyProcessor processor)
	{
		m_processor = processor;
	}
	
	@Override
	public void ok(MessageProxy msg)
	{
		Integer readOnlyAccessManagement = FixTags.READ_ONLY_ACCESS_MANAGEMENT.fromStream(msg.idMap());
		
		// Both conditions are needed: a value of 2 in a reply that carries a request id still goes
		// to onOK.
		if (!FixTags.REQUEST_ID.isSet(msg.idMap()) && readOnlyAccessManagement != null && readOnlyAccessManagement == 2)
		{
			m_processor.onRWSwitch();
			return;
		}
		
		String variableLengthString = msg.idMap().getStr(FixTags.AUTH_MESSAGE.fixId());
		m_processor.onOK(variableLengthString);		
	}
	
	@Override
	public void fail(String message)
	{
		m_processor.fail(message);
	}
	
	@Override
	public void failOnTimeout()
	{
		m_processor.fail(CL.get(CL.FAILED_BY_TIMEOUT));
	}
	
}
