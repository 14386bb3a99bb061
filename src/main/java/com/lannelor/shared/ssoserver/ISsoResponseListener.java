package com.lannelor.shared.ssoserver;

import com.connection.auth2.XYZSessionToken;

import java.util.Properties;

/**
 * SSO parameters listener
 */
public interface ISsoResponseListener {

	/**
	 * Raised upon SSO response parameters and obtained session token
	 * @param requestDataHolder - data used for request to create session
	 * @param params- received parameters
	 * @param token - new session token
	 */
	default void onParamsReceived(SsoRequestDataHolder requestDataHolder, Properties params, XYZSessionToken token) {
		// by default not interested in session token as parameter
		onParamsReceived(requestDataHolder, params);
	}

	/**
	 * Raised upon SSO response parameters received
	 * @param requestDataHolder - data used for request to create session
	 * @param params - received parameters
	 */
	void onParamsReceived(SsoRequestDataHolder requestDataHolder, Properties params);
}
