/*
 * Holds the inputs for one challenge session: the challenge, verifier and seamless auth URL, each
 * kept in its own EncryptedStringParam, plus plain flags and an arrival time. The constructor sets
 * only the challenge, and the fluent setters return this so that callers build one object in a
 * single chained expression, as IbKeyChallengeHostFragment does.
 */
package com.lannelor.activity.ibkey.challenge;

import com.ib.factory.EncryptedStringParam;

public class IbKeyChallengeParams {

    /**
     * One shared instance with a null challenge; its public flag fields can still be changed, so
     * every user of EMPTY sees the same values.
     */
    public static final IbKeyChallengeParams EMPTY = new IbKeyChallengeParams(null);

    public final EncryptedStringParam m_challenge;
    public final EncryptedStringParam m_verifier;
    public final EncryptedStringParam m_seamlessAuthUrl;
    public boolean m_allowRo;
    public boolean m_contactUsPin;
    public boolean m_multipleSecondFactor;
    public long m_seamlessArrivalTime;

    /**
     * All three holders are created even when their values are not set, so the getters never hit a
     * null holder.
     */
    public IbKeyChallengeParams(String challenge) {
        m_challenge = new EncryptedStringParam();
        m_verifier = new EncryptedStringParam();
        m_seamlessAuthUrl = new EncryptedStringParam();

        m_challenge.set(challenge);
    }

    public /*fluent*/ IbKeyChallengeParams seamlessAuthUrl(String seamlessAuthUrl) {
        m_seamlessAuthUrl.set(seamlessAuthUrl);
        return this;
    }

    public /*fluent*/ IbKeyChallengeParams verifier(String verifier) {
        m_verifier.set(verifier);
        return this;
    }

    public String challenge() {
        return m_challenge.get();
    }

    public String verifier() {
        return m_verifier.get();
    }

    public String seamlessAuthUrl() {
        return m_seamlessAuthUrl.get();
    }

    /**
     * Looks only at the challenge, so seamless and contact-us params, built with a null challenge,
     * are reported as empty by whatever the holder's empty() returns.
     */
    public boolean empty() {
        return m_challenge.empty();
    }

    public /*fluent*/ IbKeyChallengeParams allowRo(boolean allowRo) {
        m_allowRo = allowRo;
        return this;
    }

    public boolean allowRo() {
        return m_allowRo;
    }

    public /*fluent*/ IbKeyChallengeParams contactUsPin(boolean contactUsPin) {
        m_contactUsPin = contactUsPin;
        return this;
    }

    public boolean contactUsPin() {
        return m_contactUsPin;
    }

    public /*fluent*/ IbKeyChallengeParams multipleSecondFactor(boolean multipleSecondFactor) {
        m_multipleSecondFactor = multipleSecondFactor;
        return this;
    }

    public boolean multipleSecondFactor() {
        return m_multipleSecondFactor;
    }

    public long seamlessArrivalTime() {
        return m_seamlessArrivalTime;
    }

    public IbKeyChallengeParams seamlessArrivalTime(long seamlessArrivalTime) {
        m_seamlessArrivalTime = seamlessArrivalTime;
        return this;
    }
}
