/*
 * Requests MTA alert details through the inherited request call, building the message from a
 * generated tool id and the enabled flag, and delivering the reply to the listener.
 */
package mta;

import alerts.AlertDetails;
import alerts.AlertsMessage;
import alerts.IAlertRequestResponseListener;

import mktdata.ToolIdMask;

public class MtaAlertDetails extends AlertDetails {

	public MtaAlertDetails() {
		super( "MtaAlertDetails" );
	}

	public void requestMtaAlert( IAlertRequestResponseListener listener, boolean enabled ) {
		super.request( AlertsMessage.createMtaAlertDetailsRequest( ToolIdMask.createMtaAlertTooldId(), enabled ), listener );
	}
}
