package messages;

import com.connection.connect.ISendMessage;
import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import control.MktDataChangesSet;

import java.util.ArrayList;
import java.util.List;

import messages.tags.FixTag;
import messages.tags.FixTags;

import utils.BaseDeviceInfo;
import utils.PairData;
import utils.S;

public class BaseMessage extends FixConstants implements ISendMessage
{
	public static int s_requestId = 1;

	public static boolean LOG_PII_MSG_WITH_LIMITED_DATA = ! BaseDeviceInfo.instance().isDailyOrDevBuild();

	public boolean m_allowIncludeEncryptionMarker;
	public long m_timeout = -1; // default is no timeout
	public final List m_tags = new ArrayList();
	public final String m_type;

	public BaseMessage(String msgType) { m_type = msgType; }

	public BaseMessage(BaseMessage c) 
	{
	    // The copy adds the same FixTag objects rather than copies of them, and leaves
	    // m_allowIncludeEncryptionMarker false.
	    m_type = c.type();
		m_timeout = c.m_timeout;

		// copy all tags
		for (FixTag tag : (List<FixTag>) c.m_tags) add(tag);
	}

	public String requestId() { return FixTags.REQUEST_ID.get(this); }

	public String obfuscateForPiiMsg(String stringEntry)
	{
		if ( ! LOG_PII_MSG_WITH_LIMITED_DATA) return stringEntry;

		final StringBuilder b = new StringBuilder();

		// The stringEntry argument is ignored here; for type "z" with sub-type "D" and request id
		// "7", the result is "35=z", a separator, the sub-type field, a separator, the request-id
		// field, then "...".
		b.append(35).append('=');
		b.append(type());

		b.append(FIELDSEPARATOR);
		append(FixTags.SUBMSG_TYPE, b, true);
		append(FixTags.REQUEST_ID, b, false);

		return b.append("...").toString();
	}


	private StringBuilder append(final FixTags.FixTagDescription tag, StringBuilder buff, boolean addSeparator)
	{
		String val = getStringValue(tag.fixId());
		// An absent or empty tag adds nothing, not even its separator.
		if (BaseUtils.isNotNull(val)) {
			buff.append(tag.fixId()).append('=').append(val);
			if (addSeparator) buff.append(FIELDSEPARATOR);
		}

		return buff;
	}

	/**
	 * Synchronized so that concurrent callers get distinct ids; because of the pre-increment, the
	 * first id returned is "2".
	 */
	synchronized static public String createNextRequestID() { return String.valueOf(++s_requestId); }


	public BaseMessage add(FixTag tag)
	{
	    m_tags.add(tag);
	    return this;
	}

    public int remove(FixTag tag)
    {
        int fixId = tag.fixId();
        int pos = -1;

        // Only the first tag with a matching id is removed; the return value is its former index,
        // or -1 if none matched.
        for (int size = m_tags.size(), i=0; i < size; i++) {
            FixTag t = (FixTag) m_tags.get(i);

            if (t != null && t.fixId() == fixId) {
                pos = i;
                break;
            }
        }

        if (pos > -1) m_tags.remove(pos);

        return pos;
    }

	public PairData update(FixTag tag)
	{
		PairData change = null;

    	// Only tags whose description tracks data changes can produce a PairData; for all other
    	// tags the result is null, even when the value changed.
    	if (tag.tagDescription().trackDataChange()) { // check value change
    		String oldVal = getStringValue(tag.fixId());
    		String newVal = tag.getStringValue();
    		if (!BaseUtils.equals(oldVal, newVal)) {
    			change = new PairData(oldVal, newVal);
    		}
    	}

        // Replacing a tag moves it to the end of the list, so the encoded order can differ from
        // the original order.
        remove(tag);
	    add(tag);

	    return change;
	}



	public void update(BaseMessage event) { update(event, null, null); }

	public void update(BaseMessage event, Boolean onlyOnceTimePerSession, MktDataChangesSet changes) 
	{
		for (FixTag tag : (List<FixTag>)event.m_tags) {
			// A null filter applies every tag; otherwise only tags whose once-per-session flag
			// equals the given value are applied.
			if (onlyOnceTimePerSession == null || tag.tagDescription().isOnceTimePerSession() == onlyOnceTimePerSession.booleanValue()) {
				PairData ch = update(tag);
				if (ch != null && changes != null) { // add changes
					changes.add(tag.fixId(), null, ch.valOne(), ch.valTwo());
				}
			}
		}
	}

	public String encodeMessage() { return encodeMessage(m_type); }



	final public void encodeBody(final StringBuffer buff)
	{	    
		for (FixTag tag : (List<FixTag>)m_tags) {
		    try {
				// A tag that throws while streaming is logged and skipped, so the rest of the body
				// is still encoded.
				tag.toStream(buff);
			} catch (Exception e) {
			    S.err("err: tag [" + tag + "] ", e);
			}
		}

		addExtra(buff);
	}

	public void addExtra(final StringBuffer buff) {}

	public String obfuscateForLog(String stringEntry)  { 	return stringEntry; }

	/**
	* By default messages are loggable
	*/
	public boolean isLoggable() { return true; }

	public void includeEncryptionFlagIfNeeded(final StringBuffer buff)
    {
        // The marker is written only when the caller enabled it and the subclass reports that
        // encryption is required.
        if (m_allowIncludeEncryptionMarker && isEncryptRequired()){
            FixTags.ENCRYPTION_DATA_FLAG.toStream(buff, false);
        }
    }

	public boolean isSecureConnectMessage() {
		// By default the message is not considered to be used for very first connection to secure servers

		return false;
	}

	public boolean isEncryptRequired() {
		// By default the message is not encrypted

		return false;
	}

	/**
	* By default we won't encrypt msg for Net Security  
	*/
	public boolean isNsEncryptRequired() {
		return false;
	}

    public void allowIncludeEncryptionMarker(boolean allow) {
        m_allowIncludeEncryptionMarker = allow;
    }


    public static List COULD_HAVE_MULTIPLE_VALUES_TAG_SET = null;

    public static boolean couldHaveMultipleValues (final int tag)
    {
        // The list is created empty on first use, so until entries are added to it every tag
        // returns false and MapIntToString keeps one value per tag.
        if (COULD_HAVE_MULTIPLE_VALUES_TAG_SET == null) {
            COULD_HAVE_MULTIPLE_VALUES_TAG_SET = new ArrayList();
        }

        return COULD_HAVE_MULTIPLE_VALUES_TAG_SET.contains(new Integer(tag));
    }

    public FixTag get(FixTags.FixTagDescription tag) { return getFixTag(tag.fixId()); }

	public final FixTag getFixTag(int tagId)
	{
	    for (FixTag  tag : (List<FixTag>)m_tags) {
			if (tag != null && tag.fixId() == tagId) return tag;
	    }

		return null;
    }

    public String getStringValue  (int tagId)
    {
		FixTag tag = getFixTag(tagId);
		return tag != null ? tag.getStringValue() : null;
    }


    public List getArray(final FixTags.FixTagDescription tagDesc)
    {
        List _list = new ArrayList();

        FixTag _tag;
        int _fixId = tagDesc.fixId();

        for (int _size = m_tags.size(), i=0; i < _size; i++) {
            _tag = (FixTag) m_tags.get(i);

            // Collects every occurrence of the tag in list order, which is how repeated fields are
            // read back.
            if (_tag.fixId() == _fixId) _list.add(_tag);
        }

        return _list;
    }

	public void addRequestId() { add(FixTags.REQUEST_ID.mkTag(createNextRequestID())); }

	public long timeout() { return m_timeout; }
	public void timeout(long t) { m_timeout = t; }

	public List<FixTag> tags() { return m_tags; }
	public String type() { return m_type; }

	public String toString()
	{
		StringBuffer bufToString = new StringBuffer();
		// The output includes the class name and anything a subclass writes in addExtra, so the
		// text can differ from encodeMessage.
		bufToString.append(FixUtils.ALLOW_UNICODE_INDICATOR);
		bufToString.append(getClass().getName());
		bufToString.append(": ");
		encodeBody(bufToString);

		return bufToString.toString();
	}
}
