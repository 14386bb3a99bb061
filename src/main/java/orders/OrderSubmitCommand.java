/*
 * Turns the response to an order submit into a callback on the processor. A message carrying
 * MESSAGE_OPTIONS becomes a ConfirmOrderRequest for confirmation, and any other message becomes an
 * OrderSubmitMessage. Failures with a raw message are wrapped in OrderFailResponse; the others
 * pass null.
 */
package orders;

import com.lannelor.shared.activity.orders.OrderFailResponse;
import com.connection.util.BaseUtils;

import command.BaseOkFailCommand;

import messages.MessageProxy;
import messages.tags.FixTags;

public class OrderSubmitCommand extends BaseOkFailCommand
{
	public final IOrderSubmitResponseProcessor m_processor;
	
	public OrderSubmitCommand( IOrderSubmitResponseProcessor processor )
	{
		m_processor = processor;
	}
	
	@Override
	public void ok( MessageProxy message )
	{	
		// A non-null MESSAGE_OPTIONS tag is what separates a confirmation request from a completed
		// submit.
		if ( BaseUtils.isNotNull( FixTags.MESSAGE_OPTIONS.fromStream( message.idMap() ) ) ) {
			ConfirmOrderRequest cor = new ConfirmOrderRequest( message );
			m_processor.onConfirmation( cor );
		}
		else {			
			OrderSubmitMessage osm = new OrderSubmitMessage( message );
			m_processor.onOrderSubmitted( osm );
		}
	}
	
	@Override
	public void fail( String message, MessageProxy rawMessage )
	{
		m_processor.fail( message, new OrderFailResponse( rawMessage ) );
	}
	
	@Override
	public void fail( String message )
	{
		m_processor.fail( message, null );
	}
	
	@Override
	public void failOnTimeout()
	{
		m_processor.failOnTimeout();
	}
}
