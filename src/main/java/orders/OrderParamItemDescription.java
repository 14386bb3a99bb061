/*
 * Pairs a numeric field id with a title in final fields, with an accessor for the id.
 */
package orders;

public class OrderParamItemDescription
{
	public final int m_fieldId;
	public final String m_title;


	public OrderParamItemDescription( int fieldId, String title )
	{
		m_fieldId = fieldId;
		m_title = title;
	}

	public int fieldId()
	{
		return m_fieldId;
	}
}
