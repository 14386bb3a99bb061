package com.lannelor.shared.activity.login;

/**
 * Result of one GStat request: the response body, an empty reply, or a failure message.
 */
public interface GStatCallback {
    void done(String response);

    void onNoContent();

    void fail(String message);
}
