/*
 * Parses the "data" array of a JSON response into lines, each with a label from "L", string values
 * from "V", and an optional "style". createFromJson returns null when "data" is missing or is not
 * an array. A malformed line is logged and skipped, so the remaining lines still load.
 */
package orders.preview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

public class CashAccountData
{
	public static class CashAccountDataLine
	{
		public final String m_label;

		public final String m_style;

		public final List m_values = new ArrayList();

		public CashAccountDataLine(JSONObject aJsonObj) throws JSONException
		{
			m_label = aJsonObj.getString("L");

			JSONArray vals = aJsonObj.getJSONArray("V");
			for (int i = 0, cnt = vals.length(); i < cnt; i++)
			{
				m_values.add(vals.getString(i));

			}
			// Style is optional; a missing key leaves it null.
			m_style = aJsonObj.has("style") ? aJsonObj.getString("style") : null;

		}

		public String label()
		{
			return m_label;

		}

		public String style()
		{
			return m_style;

		}

		/**
		 * Returns the stored list itself, so changes made through it show up in this line.
		 */
		public List<String> values()
		{
			return m_values;

		}
	}

	public final List m_lines = new ArrayList();

	public CashAccountData(JSONArray aJs) throws JSONException
	{
		for (int l = 0, cnt = aJs.length(); l < cnt; l++)
		{
			// JSON null entries are skipped without logging.
			if (!aJs.isNull(l))
			{
				JSONObject lineJs = aJs.getJSONObject(l);
				try
				{
					// A line missing "L" or "V" throws here and is only logged, so the lines list
					// can end up shorter than the array.
					m_lines.add(new CashAccountDataLine(lineJs));
				}
				catch (JSONException e)
				{
					S.err("Could not parse Cash account OrderPreviewMessageResponse line: " + e, e);
				}
			}
		}
	}


	public static CashAccountData createFromJson(JSONObject aJson)
	{
		CashAccountData res = null;
		try
		{
			JSONArray accData = aJson.getJSONArray("data");
            res = new CashAccountData(accData);


		}
		catch (JSONException e)
		{
			S.log("Could not parse AccountData from OrderPreviewMessageResponse. It belongs to cash account. message = " + e.getMessage(), true);
		}
		return res;
	}

	public List<CashAccountDataLine> lines()
	{
		return m_lines;
	}

}
