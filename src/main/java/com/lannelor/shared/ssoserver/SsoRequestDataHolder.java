package com.lannelor.shared.ssoserver;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;
import ssoserver.SsoActionBrowserType;

/**
 * Mutable settings for one SSO request; setters return this for chaining. Only action, browser
 * type and listener are fixed at construction.
 */
public class SsoRequestDataHolder {

	/**
	 * Type of access
	 */
	public String m_accessType = "WEB";

	/**
	 * Created session header
	 */
	public String m_header;

	/**
	 * get redirection URL from the user
	 */
	public String m_ssoRedirectURL;

	/**
	 * get computed ASSO server URL
	 */
	public String m_ssoURL;

	/**
	 * whether app should show the progress view
	 */
	public boolean m_showHourGlass = true;

	/**
	 * Whether app should renew an existing session
	 */
	public boolean m_renew;

	/**
	 * Action to perform, never changed
	 */
	public final SsoAction m_action;

	/**
	 * get type of the user browser session, never changed
	 */
	public final SsoActionBrowserType m_browserType;

	/**
	 * Type used to generate a url with parameters for web apps
	 */
	public RestWebAppSsoParamsMgr.SSOTypeForWebApps m_SSOTypeForWebApps;
	/**
	 * If SSO must be performed in a single step
	 */

	public boolean m_singleStepAuth;

	/**
	 * Listener for notification upon execution end
	 */
	public final ISsoResponseListener m_listener;

	/**
	 * Action, browser type and listener are final, so they cannot be changed after this
	 * constructor runs.
	 */
	public SsoRequestDataHolder(SsoAction action, SsoActionBrowserType type, ISsoResponseListener listener) {
		m_action = action;
		m_browserType = type;
		m_listener = listener;

	}

	/**
	 * Defaults the browser type to INTERNAL.
	 */
	public SsoRequestDataHolder(SsoAction action, ISsoResponseListener listener) {
		this(action, SsoActionBrowserType.INTERNAL, listener);
	}

	/**
	 * Overrides the default access type, which is "WEB".
	 */
	public SsoRequestDataHolder accessType(String accessType) {
		m_accessType = accessType;
		return this;
	}

	public String accessType() {
		return m_accessType;
	}

	public SsoAction action() {
		return m_action;
	}

	public SsoActionBrowserType browserType() {
		return m_browserType;
	}

	public SsoRequestDataHolder header(String header) {
		m_header = header;
		return this;
	}

	public String header() {
		return m_header;
	}

	public boolean isRenew() {
		return m_renew;
	}

	public ISsoResponseListener listener() {
		return m_listener;
	}

	/**
	 * Marks the request as renewing an existing session rather than creating a new one.
	 */
	public SsoRequestDataHolder reNew(boolean renew) {
		m_renew = renew;
		return this;
	}

	public SsoRequestDataHolder showHourGlass(boolean showHourGlass) {
		m_showHourGlass = showHourGlass;
		return this;
	}

	public boolean showHourGlass() {
		return m_showHourGlass;
	}

	/**
	 * Single-step auth is false unless set here.
	 */
	public SsoRequestDataHolder singleStepAuth(boolean singleStepAuth) {
		m_singleStepAuth = singleStepAuth;
		return this;
	}

	public boolean singleStepAuth() {
		return m_singleStepAuth;
	}

	public SsoRequestDataHolder ssoRedirectURL(String ssoRedirectURL) {
		m_ssoRedirectURL = ssoRedirectURL;
		return this;
	}


	public String ssoRedirectURL() {
		return m_ssoRedirectURL;
	}

	public SsoRequestDataHolder ssoTypeForWebApps(RestWebAppSsoParamsMgr.SSOTypeForWebApps webApps) {
		m_SSOTypeForWebApps = webApps;
		return this;
	}

	public RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoTypeForWebApps(){
		return m_SSOTypeForWebApps;
	}

	public SsoRequestDataHolder ssoURL(String ssoURL) {
		m_ssoURL = ssoURL;
		return this;
	}

	public String ssoURL() {
		return m_ssoURL;
	}

}
