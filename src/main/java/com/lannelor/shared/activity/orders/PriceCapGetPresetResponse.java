/*
 * Turns the server's get_preset reply into a preset name, a default PriceCapData and a map from
 * dependency name to option lists. parseMessage pulls the JSON payload tag out of the message and
 * hands it to parseJSON. parseJSON builds a response only for the get_preset action and returns
 * null for any other action or a JSON error. The accessors then read the defaults from m_default
 * and the option lists from the map.
 */
package com.lannelor.shared.activity.orders;

import android.widget.Toast;

import com.lannelor.shared.interfaces.SharedFactory;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messages.MessageProxy;
import messages.tags.FixTags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.LabelValueData;
import utils.S;

public class PriceCapGetPresetResponse extends BasePriceCapMessage
{
	public String m_name;
	public PriceCapData m_default;
	/**
	 * Keys are dependency names and values are Lists of LabelValueData in payload order; it is an
	 * immutable empty map when the reply lists no dependencies.
	 */
	public Map m_dependencies;

	public String defaultPriceCapType()	{ return m_default.priceCapType(); }
	public String defaultOffset()		{ return m_default.offset();  }
	public String defaultOffsetType()	{ return m_default.offsetAmt(); }

	/**
	 * Unchecked cast; gives null when no dependency was named price_cap_primary, which includes
	 * the empty-map case.
	 */
	@SuppressWarnings("unchecked")
	public java.util.List priceCapTypes() 		{ return (java.util.List) m_dependencies.get("price_cap_primary");}
	@SuppressWarnings("unchecked")
	public java.util.List offesetTypes() 		{ return (java.util.List) m_dependencies.get("modifier");}

	/**
	 * Resolves a displayed label to its value with LabelValueData.getByLabel over the matching
	 * option list.
	 */
	public String getPriceCapTypeByLabel(String s)	{ return LabelValueData.getByLabel(s, priceCapTypes()); }
	public String getOffsetTypeByLabel(String s)	{ return LabelValueData.getByLabel(s, offesetTypes()); }	

	
	public PriceCapGetPresetResponse(String n, String tv, String off, String oType, Map d) {
		m_name = n;
		m_dependencies = d;
		m_default = new PriceCapData(tv, off, oType);
	}
	
	public static PriceCapGetPresetResponse parseMessage(MessageProxy msgProxy)
	{
		return parseJSON( FixTags.JSON_PAYLOAD.fromStream(msgProxy.idMap()) );
	}

	public static PriceCapGetPresetResponse parseJSON(String jsonText)
	{
		JSONObject obj;
		try 
		{
			obj = new JSONObject(jsonText);

			String action = obj.optString("action");

			if (BaseUtils.equals(action, "get_preset")) {
				JSONObject data = obj.getJSONObject("data");

				String n = data.getString("name");
				
				// Walks data.fields_data.fields.price_cap_primary; a missing level throws
				// JSONException, which the catch below turns into a null result.
				JSONObject d = data.getJSONObject("fields_data").getJSONObject("fields").getJSONObject("price_cap_primary");
				String tv = d.getString("value");
				String off = d.getString("extra_value");
				String oType = d.getString("modifier");
				
				
				// The shared empty map is kept when the dependencies array is empty; a HashMap
				// replaces it only when there are entries.
				Map dependencies = Collections.emptyMap();
				JSONArray ds = data.getJSONArray("dependencies");
				if (ds.length() > 0) {
					dependencies = new HashMap();
					for(int i=0; i < ds.length(); i++) {
						JSONObject dep = (JSONObject)ds.get(i);
						JSONArray values = dep.getJSONArray("values");
						List ll = new ArrayList();
						for(int j=0; j < values.length(); j++) {
							JSONObject v = (JSONObject)values.get(j);
							ll.add(new LabelValueData(v));
						}
						// A repeated dependency name overwrites the earlier list, because put
						// keeps the last value.
						dependencies.put(dep.getString("name"), ll);
					}
				}
				
				
				return new PriceCapGetPresetResponse(n, tv, off, oType, dependencies);
			}
			else if(action.length() == 0)
			{
				// This branch is reached when there is no action, since optString then gives an
				// empty string; the disclaimer is toasted and null is returned.
				JSONObject data = obj.getJSONObject("data");
				
				String dis = null;			
				if(data != null)
				{
					 dis = data.getString("disclaimer");
				}
	
				S.err("PriceCapGetPresetResponse: Server could not process JSON string");
				Toast.makeText(SharedFactory.getTwsApp().instance(), dis, Toast.LENGTH_SHORT).show();	
			}
			else
			{
				S.err("PriceCapGetPresetResponse: Malformed server response. Invalid action received: " + action);
			}

		}
		catch (JSONException xpn)
		{
			S.err("Could not parse PriceCapGetPresetResponse: " + xpn.getMessage(), xpn);
		}
		// Every path except the get_preset branch ends here with null.
		return null;
	}
	
	public PriceCapData getDefault() {
		return m_default;
	}
	
	/**
	 * Replaces the data that defaultPriceCapType, defaultOffset and defaultOffsetType read from.
	 */
	public void setDefaults(PriceCapData pcd) {
		m_default = pcd;
	}
}
