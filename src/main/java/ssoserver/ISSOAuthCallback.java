package ssoserver;

/*
 * Listener of SSO server.
 */
public interface ISSOAuthCallback {
   void onSSOReceived(String userId, String xyzabToken); // SSO parameters received from SSO server.

   /**
    * Called with the error text when the SSO server returns no parameters.
    */
   void onSSOError(String message); // Error message returned from SSO server.
}
