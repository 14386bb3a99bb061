/*
 * Builds the set_preset request that stores one PriceCapData for a product and order side under
 * group primary. The values are nested as data.fields_data.fields.price_cap_primary inside the
 * JSON payload tag.
 */
package com.lannelor.shared.activity.orders;

import messages.tags.FixTags;

import org.json.JSONException;
import org.json.JSONObject;

public class PriceCapSavePresetRequest extends BasePriceCapMessage
{
	public PriceCapSavePresetRequest(PriceCapData pcd, int conid, char side) throws JSONException
	{
		addRequestId();
		
		JSONObject obj = new JSONObject();
		obj.put("action", "set_preset");
		JSONObject d = new JSONObject();
		
		d.put("order_side", String.valueOf(side));
		d.put("product_id", conid);

		d.put("group_id", "primary");
		
		JSONObject fields = new JSONObject();
		fields.put("fields", priceCapValuesObj(pcd));

		d.put("fields_data", fields);
		
		obj.put("data", d);
		
		add(FixTags.JSON_PAYLOAD.mkTag( obj.toString() ) );
	}

	/**
	 * Writes the value, extra_value and modifier keys under price_cap_primary, the same keys
	 * PriceCapGetPresetResponse.parseJSON reads back, so a saved preset round-trips.
	 */
	static public JSONObject priceCapValuesObj(PriceCapData pcd) throws JSONException
	{	
		JSONObject j = new JSONObject();
		j.put("value", pcd.priceCapType());
		j.put("extra_value", pcd.offset());
		j.put("modifier", pcd.offsetAmt());

		JSONObject jf = new JSONObject();
		jf.put("price_cap_primary", j);

		return jf;		

	}
}
