/*
 * Parses the "preview" object of a response into an optional header, an optional clarification
 * text, and rows that each carry a caption, a value and a tooltip. createFromJson returns null
 * when "preview" or its "rows" array is missing or of the wrong type. Individual rows that are
 * null, are not objects, or lack a caption or value are logged and skipped.
 */
package orders.preview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

public class OrderData
{
	public static class OrderDataRow
	{

		public final String m_label;
		
		public final String m_value;

		public final String m_tooltipText;

		public OrderDataRow(JSONObject aJsonObj) throws JSONException
		{
			m_label = aJsonObj.getString("caption");
			m_value = aJsonObj.getString("value");
			// optString gives an empty string, not null, when icon_tooltip is absent.
			m_tooltipText = aJsonObj.optString("icon_tooltip");
		}

		public String getLabel()
		{
			return m_label;

		}

		public String getTooltipText()
		{
			return m_tooltipText;

		}

		public String getValue()
		{
			return m_value;

		}
	}

	public final String m_header;

	public final ArrayList m_rows;

	public final String m_orderClarification;

	public static OrderData createFromJson(JSONObject aJson)
	{
		OrderData res = null;
		try
		{
			JSONObject previewJsonObj = aJson.getJSONObject("preview");
            res = new OrderData(previewJsonObj);

		}
		catch (JSONException e)
		{
			S.log("Could not parse OrderData from OrderPreviewMessageResponse. message =  " + e.getMessage(), true);
		}
		return res;
	}
	
	public OrderData(JSONObject aJson) throws JSONException
	{
		// The null fallback makes a missing header or clarification come back as null, unlike the
		// tooltip's empty string.
		m_header = aJson.optString("header", null);
		m_orderClarification = aJson.optString("crypto_order_clarification", null);

		// A missing rows array throws, which makes createFromJson return null for the whole
		// preview.
		JSONArray rowsJson = aJson.getJSONArray("rows");
		int rowsCount = rowsJson.length();
		m_rows = new ArrayList(rowsCount);
		for (int i = 0; i < rowsCount; i++)
		{
			// optJSONObject returns null for both JSON null entries and non-object entries, so
			// both kinds are skipped here.
			JSONObject rowJson = rowsJson.optJSONObject(i);
			if(rowJson == null || rowJson == JSONObject.NULL)
			{
				S.err("Item at position = " + i + " in rows array of OrderData is null. It is skipped.");
				continue;			
			}
			
			try
			{
				m_rows.add(new OrderDataRow(rowJson));
			}
			catch (JSONException e)
			{
				S.err("Could not parse item at position = " + i + " in rows array of OrderData. It is skipped.", e);
			}
		}
	}

	public String getHeader()
	{
		return m_header;

	}

	public String getOrderClarification()
	{
		return m_orderClarification;
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<OrderDataRow> getRows()
	{
		return m_rows;
	}
}
