/*
 * Parses a CQE service reply from JSON into a link, caption, text, disclaimer URL and four flags,
 * and keeps the whole object for anything else. parseJson reads every field leniently, so it
 * throws only for text that is not a JSON object. The constructor stores the values and routes the
 * do-not-retry flag through a static debug simulation holder.
 */
package cqe;

import org.json.JSONException;
import org.json.JSONObject;

import utils.SimulationValueHolder;

public class CqeServiceResponse
{
    public static CqeServiceResponse parseJson(final String json) throws JSONException
    {
        final JSONObject obj = new JSONObject(json);
        // optString gives an empty string and optBoolean gives false for a missing key, so a reply
        // of {} yields empty strings and all flags false.
        return new CqeServiceResponse(
            obj.optString("link"),
            obj.optString("link_caption"),
            obj.optString("text"),
            obj.optString("disclaimer_url"),
            obj.optBoolean("no_resolution"),
            obj.optBoolean("no_explanation"),
            obj.optBoolean("do_not_retry"),
            obj.optBoolean("has_login_messages"),
            obj);
    }
    public CqeServiceResponse(final String link, 
                               final String linkCaption, 
                               final String text,
                               final String disclaimerUrl, 
                               final Boolean noResolution, 
                               final Boolean noExplanation, 
                               final Boolean dontRetry, 
                               final Boolean hasLoginMessages,
                               final JSONObject allData)
    {
        m_link = link;
        m_linkCaption = linkCaption;
        m_text = text;
        m_disclaimerUrl = disclaimerUrl;
        m_noResolution = noResolution;
        m_noExplanation = noExplanation;
        // The stored flag is whatever s_debugInsertDontRetry.simulated returns for the parsed
        // value, so dontRetry() reports that result rather than the parsed value directly.
        m_dontRetry = s_debugInsertDontRetry.simulated(dontRetry);
        m_hasLoginMessages = hasLoginMessages;
        m_allData = allData;
    }
    public String link()
    {
        return m_link;
    }
    public String linkCaption()
    {
        return m_linkCaption;
    }
    public String text()
    {
        return m_text;
    }
    public String disclaimerUrl()
    {
        return m_disclaimerUrl;
    }
    public Boolean noResolution()
    {
        return m_noResolution;
    }
    public Boolean noExplanation()
    {
        return m_noExplanation;
    }
    public Boolean dontRetry()
    {
        return m_dontRetry;
    }
    public Boolean hasLoginMessages()
    {
        return m_hasLoginMessages;
    }
    public JSONObject allData()
    {
        return m_allData;
    }
    @Override
    public String toString()
    {
        // Prints the full JSON object, so fields that have no accessor still appear in logs.
        return "CqeServiceResponse=[" + m_allData + "]";
    }
    public final String m_link; 
    public final String m_linkCaption; 
    public final String m_text; 
    public final String m_disclaimerUrl; 
    public final Boolean m_noResolution; 
    public final Boolean m_noExplanation; 
    public final Boolean m_dontRetry; 
    public final Boolean m_hasLoginMessages; 
    public final JSONObject m_allData;
    /**
     * Static, so this one holder is consulted for every response that is built.
     */
    public static SimulationValueHolder s_debugInsertDontRetry = new SimulationValueHolder("Insert do_not_retry in each response");
}
