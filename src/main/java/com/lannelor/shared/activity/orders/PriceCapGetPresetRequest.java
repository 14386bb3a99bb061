/*
 * Builds the outgoing get_preset request for one order side and an optional product, serialising
 * the JSON into the JSON payload tag.
 */
package com.lannelor.shared.activity.orders;

import com.connection.util.BaseUtils;

import messages.tags.FixTags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceCapGetPresetRequest extends BasePriceCapMessage
{
	public PriceCapGetPresetRequest(int conId, char side) throws JSONException
	{
		addRequestId();
		
		JSONObject obj = new JSONObject();
		obj.put("action", "get_preset");
		JSONObject d = new JSONObject();
		
		d.put("order_side", String.valueOf(side));
		
		// product_id is left out when BaseUtils.isNull reports conId as null, so the data then
		// holds only side, group and fields.
		if (!BaseUtils.isNull(conId))
			d.put("product_id", conId);
				
		d.put("group_id", "primary");
		
		// Only price_cap_primary is asked for, the same key the response parser reads.
		JSONArray fields = new JSONArray();
		fields.put("price_cap_primary");
		d.put("fields", fields);
		
		
		obj.put("data", d);
		
		add(FixTags.JSON_PAYLOAD.mkTag( obj.toString() ) );
		
	}
}
