package ssoserver;

/**
 * Where the page of an SSO action opens: in the app's own web view or in the external browser.
 */
public enum SsoActionBrowserType {
   INTERNAL,
   EXTERNAL
}
