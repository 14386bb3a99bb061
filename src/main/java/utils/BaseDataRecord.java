/*
 * Wraps a message as a record with a fixed key and an optional time. The constructor sets the key
 * once: from the subclass's initKeyFromMessage when a message is given, otherwise from the passed
 * id, and from randomKey when that yields null. The time is parsed from the message's order-time
 * tag, and orderTimeLng can replace it later.
 */
package utils;

import com.connection.util.BaseUtils;

import java.util.List;

import messages.BaseMessage;
import messages.tags.FixTags;

public abstract class BaseDataRecord
{
	public final BaseMessage m_data;
	public Long m_dataTime;
	public final Object m_dataId;

	public abstract Object initKeyFromMessage( BaseMessage msg );
	public abstract Object randomKey();
	public abstract void migrateData( BaseDataRecord other );

	public BaseMessage order()
	{
		return m_data;
	}

	/**
	 * Initializes the key from the message data.
	 */
	public BaseDataRecord( BaseMessage dataMsg )
	{
		this( dataMsg, null );
	}

	public BaseDataRecord( BaseMessage dataMsg, Object id )
	{
		m_data = dataMsg;
		// A non-null message always wins, so the id argument is ignored even if initKeyFromMessage
		// returns null, and that case falls through to a random key.
		Object tmpDataId = m_data != null ? initKeyFromMessage( m_data ) : id;
		if ( tmpDataId == null ) S.log( "BaseDataRecord key was not initialized from messages or incoming id. Random key will be used" );
		m_dataId = tmpDataId != null ? tmpDataId : randomKey();
		String s = m_data != null ? FixTags.ORDER_TIME.get( m_data ) : null;
		// Only text without '-' is parsed, e.g. "1500" gives 1500L, while text containing '-'
		// leaves the time null; non-numeric text also ends as null through stringToLong.
		m_dataTime = BaseUtils.isNotNull( s ) && s.indexOf( '-' ) == -1 ? stringToLong( s ) : null;
	}

	/**
	 * Safely converts string to long. If <code>s</code> is <code>null</code>
	 * or in case of <code>NumberFormatException</code>, <code>null</code> will be returned.
	 */
	public static Long stringToLong( String s )
	{
		Long ret = null;
		try
		{
			ret = BaseUtils.isNotNull( s ) ? new Long( Long.parseLong( s ) ) : null;
		}
		catch ( NumberFormatException e )
		{
			S.err( "Unable to convert string to long: " + s );
		}
		return ret;
	}

	public Object key()
	{
		return m_dataId;
	}

	public String toString()
	{
		return "BaseDataRecord[" + m_data + "]";
	}

	public Long dataTimeLng()
	{
		return m_dataTime;
	}

	public void orderTimeLng( Long n )
	{
		m_dataTime = n;
	}

	/**
	 * Throws NullPointerException when the record was built without a message.
	 */
	public List tags()
	{
		return m_data.tags();
	}
}
