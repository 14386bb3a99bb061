/*
 * Handles the reply to a price-cap preset fetch: success parses the message and passes the result
 * to the callback, failure shows the text as a long toast and forwards it to the callback.
 */
package com.lannelor.shared.activity.orders;

import android.widget.Toast;

import com.lannelor.shared.interfaces.SharedFactory;

import command.BaseOkFailCommand;

import messages.MessageProxy;

import utils.ICallback;
import utils.S;

public class PriceCapGetPresetCommand extends BaseOkFailCommand
{
	public ICallback m_callback;

	public PriceCapGetPresetCommand(ICallback callback)
	{
		m_callback=callback;
	}

	public void ok(MessageProxy msgProxy)
	{
		// parseMessage returns null for an unparseable payload or an unexpected action, and that
		// null still goes to done.
		PriceCapGetPresetResponse response = PriceCapGetPresetResponse.parseMessage(msgProxy);
		m_callback.done(response);
	}

	public void fail(String text)
	{
		S.err("PriceCapGetPresetRequest failed: " + text);
		Toast.makeText(SharedFactory.getTwsApp().instance(), text, Toast.LENGTH_LONG).show();	
		m_callback.fail(text);
	}

}
