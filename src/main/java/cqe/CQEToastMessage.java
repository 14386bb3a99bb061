/*
 * Toast message that carries the CQE service name and passes the text and link caption to the
 * asynchronous toast base, leaving its other arguments null.
 */
package cqe;

import notify.AsyncToastMessage;

public class CQEToastMessage extends AsyncToastMessage
{
    public CQEToastMessage(final String service, final String message, final String linkCaption, final String msgId)
    {
        super(message, null, null, null, linkCaption, null);
        m_service = service;
        m_linkCaption = msgId;
    }
    public String linkCaption()
    {
        return m_linkCaption;
    }
    public String service()
    {
        return m_service;
    }

    public final String m_service;
    public final String m_linkCaption;
}
