/*
 * Pairs demo-email credentials with a confirmation State that starts as UNKNOWN. Two instances
 * count as the same user when S.equalsIgnoreCase accepts their emails, which is how
 * SharedLoginSubscription finds entries to replace or read.
 */
package com.lannelor.shared.app;

import login.UserCredentialsForDemoEmail;

import utils.S;

public class UserDemoMailConfirmation {
    public enum State { NEW, EXISTING, REQUESTED, UNKNOWN};

    public final UserCredentialsForDemoEmail m_creds;
    /**
     * Volatile so a state set on one thread is visible to readers of the confirmation list on
     * other threads.
     */
    public volatile State m_state= UserDemoMailConfirmation.State.UNKNOWN;

    public UserDemoMailConfirmation(UserCredentialsForDemoEmail creds) {
        m_creds= creds;
    }

    public boolean isSameUser(UserDemoMailConfirmation user) {
        return isSameUser(user.m_creds.email());
    }
    public boolean isSameUser(String email) {
        return  S.equalsIgnoreCase( email, m_creds.email());
    }

    public State state() {
        return m_state;
    }
    public void state(State state) {
        m_state= state;
    }
}
