/*
 * Callbacks through which NSMessageHandler reports redirects and the success or failure of a
 * secure connect to its client.
 */
package com.connection.jauthentication;

import com.connection.ssl.SslCertificateValidity;

public interface INSMessageDispatcher {
	void onRedirect(String farm);

	void onSecureConnect();
	void onSecureConnectError(SslCertificateValidity certificateValidity);
	
	void onSecureConnectError();
}
