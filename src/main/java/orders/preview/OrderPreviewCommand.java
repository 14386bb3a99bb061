/*
 * Forwards the outcome of an order preview request to an IOrderPreviewDataProcessor. On success
 * the reply is wrapped as an OrderPreviewMessageResponse. On failure the processor gets the error
 * text together with an OrderFailResponse when a reply exists, or null when none does.
 */
package orders.preview;

import com.lannelor.shared.activity.orders.OrderFailResponse;

import command.BaseOkFailCommand;

import lang.CL;

import messages.MessageProxy;

public class OrderPreviewCommand extends BaseOkFailCommand
{
	public final IOrderPreviewDataProcessor m_processor;
	
	public OrderPreviewCommand(IOrderPreviewDataProcessor aProcessor)
	{
		m_processor = aProcessor;

	}

	public void ok(MessageProxy aResponse)
	{
		m_processor.onOrderPreviewData(new OrderPreviewMessage.OrderPreviewMessageResponse(aResponse));

	}

	public void fail(String aError, MessageProxy aResponse)
	{
		m_processor.fail(aError, new OrderFailResponse(aResponse));
		
		// When a failure carries a reply, the processor also receives that reply as preview data,
		// after the fail callback has run.
		ok(aResponse);

	}

	public void fail(String aError)
	{
		m_processor.fail(aError, null);

	}

	public void failOnTimeout()
	{
		m_processor.failOnTimeout(CL.get(CL.FAILED_BY_TIMEOUT));

	}
}
