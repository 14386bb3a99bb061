/*
 * Holds one asynchronous notification decoded from a FIX message's tags, or built directly for a
 * read-only/read-write mode change. Decoding fills the text, title, URL and options fields, and
 * picks an id. It then decides from the options whether the user may suppress the message. When
 * the reject reason is one the CQE manager can resolve, it also keeps that reason and parses an
 * optional JSON payload. Equality covers text, id, default-checked and title, so copies of the
 * same notice compare equal.
 */
package notify;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import cqe.CQEManager;

import java.util.Arrays;

import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import org.json.JSONException;
import org.json.JSONObject;

import utils.S;
import utils.StringUtils;

public class AsyncNotifyMessage
{
	public final String m_text;
	public String m_id;
	public final String m_title;
	public boolean m_moveToTop;
	public boolean m_suppressible;
	public final String m_url;
	public Boolean m_defaultChecked;

	public String m_options;
	public String m_defaultActionTitle;

	public String m_cqeRejectReason;
	public JSONObject m_cqeAdditionalData;

	/**
	 * Only plain notices can be merged with others: not ones pinned to the top, not suppressible
	 * ones, and not CQE ones.
	 */
	public boolean mergeable()
	{
		return !m_moveToTop && !m_suppressible && !cqeNotification();
	}

	public AsyncNotifyMessage( MessageProxy msg )
	{
		final MapIntToString idMap = msg.idMap();

		m_text = FixTags.TEXT.fromStream( idMap );
		m_id = FixTags.WARNING_MESSAGE.fromStream( idMap );
		m_defaultChecked = FixTags.DEFAULT_CHECKED.fromStream( idMap );
		m_title = FixTags.MESSAGE_TITLE.fromStream( idMap );
		m_url = FixTags.URL.fromStream( idMap );

		m_options = FixTags.MESSAGE_OPTIONS.fromStream( idMap );

		// Without a WARNING_MESSAGE id the text serves as the id, or "" when the text is also
		// null. Such a message is never suppressible, because there is no stable id to remember
		// the choice under.
		if( BaseUtils.isNull( m_id ) )
		{
			m_suppressible = false;
			m_id = BaseUtils.notNull( m_text );
		}
		else
			m_suppressible = BaseUtils.isNull( m_options ) || StringUtils.isSuppressible( m_options );

		// splitOptions is only reached when options exist, since it would fail on a null
		// m_options.
		if( BaseUtils.isNotNull( m_options ) )
			m_defaultActionTitle = StringUtils.findDefaultSuppressibleAction( Arrays.asList( splitOptions() ) );

		String rejectReason = FixTags.CQE_REJECT_REASON.fromStream( idMap );
		// A reason the CQE manager cannot resolve is dropped, so the message then behaves as an
		// ordinary notice and cqeNotification returns false.
		if (BaseUtils.isNotNull(rejectReason) && CQEManager.getInstance().isPossibleToResolve(rejectReason))
		{
			m_cqeRejectReason = rejectReason;

			// Always true at this point, because the reason was set on the line above.
			if(cqeNotification())
			{
				String jsonRepresentationString = FixTags.CQE_JSON_PAYLOAD.fromStream(idMap);
				if (BaseUtils.isNotNull(jsonRepresentationString))
				{
					try
					{
						m_cqeAdditionalData = new JSONObject(jsonRepresentationString);
					} catch (JSONException e)
					{
						// Malformed JSON is logged and leaves m_cqeAdditionalData null, but the
						// message still counts as a CQE notification.
						S.err("Async CQE notification json payload parsing failed, json = " + jsonRepresentationString, e);
					}
				}
			}
		}
	}

	/**
	 * Unlike the message-based constructor, this one leaves options, default-checked and CQE data
	 * null and takes suppressibility as given.
	 */
	public AsyncNotifyMessage( String id, String title, String text, boolean moveToTop, boolean suppressible, String url )
	{
		m_text = text;
		m_id = id;
		m_title = title;
		m_moveToTop = moveToTop;
		m_suppressible = suppressible;
		m_url = url;

		if( BaseUtils.isNull( id ) )
			m_id = BaseUtils.notNull( text );
	}

	/**
	 * Must compare the same four fields that hashCode hashes, so that equal messages land in the
	 * same hash bucket.
	 */
	@Override
	public boolean equals( Object o )
	{
		if( this == o )
			return true;
		if( o == null || getClass() != o.getClass() )
			return false;

		AsyncNotifyMessage that = (AsyncNotifyMessage)o;

		if( m_text != null ? !m_text.equals( that.m_text ) : that.m_text != null )
			return false;
		if( m_id != null ? !m_id.equals( that.m_id ) : that.m_id != null )
			return false;
		if( m_defaultChecked != null ? !m_defaultChecked.equals( that.m_defaultChecked ) : that.m_defaultChecked != null )
			return false;
		return m_title != null ? m_title.equals( that.m_title ) : that.m_title == null;
	}

	@Override
	public int hashCode()
	{
		int result = m_text != null ? m_text.hashCode() : 0;
		result = 31 * result + ( m_id != null ? m_id.hashCode() : 0 );
		result = 31 * result + ( m_defaultChecked != null ? m_defaultChecked.hashCode() : 0 );
		result = 31 * result + ( m_title != null ? m_title.hashCode() : 0 );
		return result;
	}

	public static AsyncNotifyMessage createAsyncNotifyMessage( MessageProxy msg )
	{
		return new AsyncNotifyMessage( msg );
	}

	public static AsyncNotifyMessage createROModeMessage( boolean rw )
	{
		int nmRes = rw ? R.string.RW_RO_MSG : R.string.RO_RW_MSG;
		final String text = L.getWhiteLabeledString( nmRes, "${mobileTws}", true );
		// The timestamp suffix gives each mode-change notice its own id, so two built in different
		// milliseconds are never equal. The notice is pinned to the top and cannot be suppressed.
		String id = "roUpdate_" + System.currentTimeMillis();

		return new AsyncNotifyMessage( id, null, text, true, false, null );
	}

	/**
	 * Options are separated by ";". Calling this while m_options is null throws
	 * NullPointerException.
	 */
	public final String[] splitOptions()
	{
		return m_options.split( ";" );
	}

	public JSONObject cqeAdditionalData ()
	{
		return m_cqeAdditionalData;
	}

	public boolean cqeNotification()
	{
		return m_cqeRejectReason != null;
	}

	public String cqeRejectReason()
	{
		return m_cqeRejectReason;
	}

	public String defaultActionTitle()
	{
		return m_defaultActionTitle;
	}

	public Boolean defaultChecked()
	{
		return m_defaultChecked;
	}

	public String id()
	{
		return m_id;
	}

	public boolean moveToTop()
	{
		return m_moveToTop;
	}

	public boolean suppressible()
	{
		return m_suppressible;
	}

	public String text()
	{
		return m_text;
	}

	public String title()
	{
		return m_title;
	}

	public String url()
	{
		return m_url;
	}


}
