/*
 * Modes of the challenge screen; each carries whether it logs in and whether the challenge comes
 * from the server. Bundles store the ordinal, so constant order matters.
 */
package com.lannelor.activity.ibkey.challenge;

public enum IbKeyChallengeMode {
    PIN(true, true),
    PIN_SEAMLESS(true, true),
    PIN_AND_CHALLENGE(false, false),
    CONTACT_US_PIN(false, false);

    private final boolean m_challengeDeliveredFromServer;
    private final boolean m_doLogin;

    /**
     * Parameters are in the order (doLogin, challengeDeliveredFromServer), the reverse of the
     * field declarations.
     */
    IbKeyChallengeMode(boolean doLogin, boolean challengeDeliveredFromServer) {
        m_doLogin = doLogin;
        m_challengeDeliveredFromServer = challengeDeliveredFromServer;
    }

    public boolean challengeDeliveredFromServer() {
        return m_challengeDeliveredFromServer;
    }

    public boolean doLogin() {
        return m_doLogin;
    }
}
