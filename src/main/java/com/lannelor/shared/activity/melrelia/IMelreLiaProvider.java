/*
 * Callback through which an activity receives the initial server response.
 */
package com.lannelor.shared.activity.melrelia;

import orders.melrelia.MelreLiaResponse;

public interface IMelreLiaProvider
{
	public void processInitialResponse(MelreLiaResponse response);

}
