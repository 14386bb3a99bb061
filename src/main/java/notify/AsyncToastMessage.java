/*
 * Carries a toast notification whose optional JSON payload lists action buttons plus at most one
 * body action URL. Built from a FIX message, it parses the payload at once. Because the action
 * list is transient, after deserialization it is rebuilt lazily from the kept payload text. The
 * payload may also carry a display rule string.
 */
package notify;

import com.connection.util.BaseUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

public class AsyncToastMessage implements Serializable
{
	public String m_text;
	public String m_messageId;
	public String m_displayRule;
	public String m_jsonPayload;

	public transient List m_actions;
	public String m_bodyActionURL;


	/**
	 * After deserialization m_actions is null, so this rebuilds the list and resets
	 * m_bodyActionURL from the payload. A parse error is logged and leaves an empty list.
	 */
	public List<Action> actions()
	{
		if (m_actions == null)
		{
			m_actions = new ArrayList();
			if (BaseUtils.isNotNull(m_jsonPayload))
			{
				try
				{
					m_bodyActionURL = parseActions(m_jsonPayload, m_actions);
				} catch (JSONException e)
				{
					S.err(e.getMessage(), e);
				}
			}
		}

		return m_actions;
	}



	public AsyncToastMessage (String text, String messageId, String jsonPayload, List actions, String bodyURL, String displayRule)
	{
		m_text = text;
		m_messageId = messageId;
		m_jsonPayload = jsonPayload;
		m_actions = actions;
		m_bodyActionURL = bodyURL;
		m_displayRule = displayRule;
	}

	public String bodyActionURL ()
	{
		return m_bodyActionURL;
	}

	public String displayRule ()
	{
		return m_displayRule;
	}

	public String messageId ()
	{
		return m_messageId;
	}

	public String text ()
	{
		return m_text;
	}

	public static AsyncToastMessage createMessage( MessageProxy msg )
	{

		try
		{
			final MapIntToString idMap = msg.idMap();
			String text = FixTags.TEXT.fromStream( idMap );
			String messageId = FixTags.WARNING_MESSAGE.fromStream( idMap );
			String jsonPayload = FixTags.JSON_PAYLOAD.fromStream( idMap );

			List actions = new ArrayList();
			// Stays "" when there is no payload. It becomes null when a payload exists but holds
			// no body action.
			String bodyURL = "";

			if (BaseUtils.isNotNull(jsonPayload))
			{
				bodyURL = parseActions(jsonPayload, actions);
			}

			String displayRule = null;
			// The payload is parsed a second time to read displayRule. optString gives "" when the
			// key is absent, so displayRule is null only without a payload.
			if (BaseUtils.isNotNull(jsonPayload))
			{
				JSONObject jsonObject = new JSONObject(jsonPayload);
				displayRule = jsonObject.optString("displayRule");
			}


			return new AsyncToastMessage(text, messageId, jsonPayload, actions, bodyURL, displayRule);
		} catch (JSONException ex)
		{
			S.err(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * Appends every non-body action to the list in array order and returns the URL of the body
	 * action. With several body actions the last one wins. For example,
	 * [{body:true,url:A},{caption:Ok}] returns A and adds one action. A missing "actions" array
	 * returns null and adds nothing.
	 */
	public static String parseActions(String jsonString, List actions) throws JSONException
	{
			JSONObject jsonRoot = new JSONObject(jsonString);
			JSONArray jsonActions = jsonRoot.optJSONArray("actions");
			String bodyURL = null;
			if (jsonActions != null)
			{
				for (int i = 0; i < jsonActions.length(); i++)
				{
					Action action = new Action((JSONObject) jsonActions.get(i));
					if (action.isBodyAction())
					{
						bodyURL = action.url();
					} else
					{
						actions.add(action);
					}
				}
			}
			return bodyURL;
	}


	public static class Action
	{
		public boolean m_isBodyAction;
		public String m_caption;
		public String m_url;

		public Action( JSONObject jsonObject )
		{
			// Missing keys give false and "" rather than null, so caption() and url() never return
			// null.
			m_isBodyAction = jsonObject.optBoolean("body");
			m_caption = jsonObject.optString("caption");
			m_url = jsonObject.optString("url");
		}

		public String caption()
		{
			return m_caption;
		}


		public boolean isBodyAction()
		{
			return m_isBodyAction;
		}

		public String url()
		{
			return m_url;
		}
	}
}
