/*
 * Turns the reply to a preset save into a toast. For set_preset it shows the server's disclaimer
 * for a long time, or the localized saved text for a short time. When the action is missing it
 * shows the disclaimer or an unknown-error text. A JSON error also ends in the unknown-error
 * toast, and fail shows the failure text.
 */
package com.lannelor.shared.activity.orders;

import android.widget.Toast;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import command.BaseOkFailCommand;

import messages.MessageProxy;
import messages.tags.FixTags;

import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

public class PriceCapSavePresetCommand extends BaseOkFailCommand
{
	public void ok(MessageProxy msgProxy)
	{
		String tagPayload = FixTags.JSON_PAYLOAD.fromStream(msgProxy.idMap());
		
		try
		{
			JSONObject obj = new JSONObject(tagPayload);
			// The null fallback lets a missing action reach the action == null branch instead of
			// comparing as an empty string.
			String action = obj.optString("action", null);
			
			if(BaseUtils.equals(action, "set_preset"))
			{
				JSONObject data = obj.optJSONObject("data");
				if(data != null)
				{
					String dis = data.optString("disclaimer");
					int toastLength = Toast.LENGTH_SHORT;
					// A disclaimer is shown with Toast.LENGTH_LONG; with none, the localized saved
					// text replaces it at the short length.
					if (BaseUtils.isNotNull(dis))
					{
						toastLength = Toast.LENGTH_LONG;
					}
					else
					{
						dis = L.getString(R.string.PRESETS_SAVED);
					}
								
					showToast(dis, toastLength);
				}
				else
				{
					String dis = L.getString(R.string.PRESETS_SAVED);
					showToast(dis, Toast.LENGTH_SHORT);
				}
			}
			else if(action == null)
			{
				JSONObject data = obj.getJSONObject("data");
				
				String dis = null;			
				if(data != null)
				{
					 dis = data.getString("disclaimer");
				}
	
				S.err("PriceCapSavePresetCommand: Server could not process JSON string");
				if(BaseUtils.isNull(dis))
				{
					dis = L.getString(R.string.UNKNOWN_ERROR);
				}								
				showToast(dis, Toast.LENGTH_LONG);
			}
			else
			{
				S.err("PriceCapSavePresetCommand: malformed server response. Invalid action: " + action);
			}
		}
		catch (JSONException e)
		{
			S.err("Error processing MidPrice save preset response json: " + e.getMessage(), e);
			String dis = L.getString(R.string.UNKNOWN_ERROR);
			showToast(dis, Toast.LENGTH_SHORT);
		}		
	}

	public void fail(String text)
	{
		S.err( text );
		showToast(text, Toast.LENGTH_LONG);	
	}

	/**
	 * Wraps the toast in a Runnable passed to BaseUIUtil.invokeInUiThreadIfNeeded; msg and length
	 * are final so the anonymous class can capture them.
	 */
	public static void showToast(final String msg, final int length)
	{
		BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable() {

			@Override
			public void run()
			{
				Toast.makeText(SharedFactory.getTwsApp().instance(), msg, length).show();
			}
		});
	}
}
