/*
 * Base for named order-submit fields tied to a FIX tag description; each instance registers itself
 * in OrderSubmitFields on construction, and subclasses build the tag from a CreateOrderRequest.
 */
package orders;

import messages.tags.FixTag;
import messages.tags.FixTags;

abstract public class OrderSubmitField
{
	public final String m_name;

	public final FixTags.FixTagDescription m_fixField;

	public OrderSubmitField( String name, FixTags.FixTagDescription fixField )
	{
		m_name = name;
		m_fixField = fixField;
		OrderSubmitFields.add( this );
	}

	public FixTags.FixTagDescription fixDescription()
	{
		return m_fixField;
	}

	abstract public FixTag mkTag( final CreateOrderRequest cor );

}
