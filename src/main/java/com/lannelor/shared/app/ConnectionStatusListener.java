/*
 * Tracks the connection lifecycle as a small state machine and forwards each transition to the
 * wrapped client. The connection and login callbacks work out the next state under
 * m_statusChangeLock and record the calling thread's name. They then call transferStates outside
 * the lock, so the client's enterAction runs without holding it. A callback that arrives in a
 * state it doesn't accept keeps the current state, logs an error naming the last and current
 * threads, and still re-runs that state's enterAction. Redirects and secure-connect errors skip
 * the state machine and go straight to Control or the client.
 */
package com.lannelor.shared.app;

import com.lannelor.shared.auth.ADsaManager;
import com.lannelor.shared.interfaces.IClient;
import com.connection.connect.BaseDispatcher;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.Connection;
import com.connection.connect.IConnectionListener;
import com.connection.util.BaseError;
import com.connection.util.BaseUtils;

import control.Control;
import control.ErrorReason;

import utils.S;
import utils.StringUtils;

/**
 * This connection listener wraps a client and transfers calls to the client.
 */
public class ConnectionStatusListener implements IConnectionListener {
    /**
     * enterAction is what the client is told on entering a state. The param is the Boolean secure
     * flag for CONNECTED and a CommunicationFailure or null for DISCONNECTED; the other states
     * ignore it.
     */
    public interface IState {
        void enterAction(IClient client, Object param);
        String name();
    }
    /**
     * Written only under m_statusChangeLock; starts as DISCONNECTED.
     */
    public IState m_state;
    public final Object m_statusChangeLock = new Object();
    public static final Object NO_PARAM = null;
    /**
     * With param TRUE this asks Control to start the secure handshake, and login waits for
     * SECURE_CONNECTED. Any other value, including false or null, logs in at once.
     */
    public static final IState CONNECTED = new IState() {
        @Override public void enterAction(IClient client, Object param) {
            if (BaseUtils.equals(param, Boolean.TRUE)) {
                Control.instance().doSecureConnect();
            } else {
                client.doLogin();
            }
        }
        @Override public String name() {
            return "CONNECTED";
        }
    };
    public static final IState SECURE_CONNECTED = new IState() {
        @Override public void enterAction(IClient client, Object param) {
            client.doLogin();
        }
        @Override public String name() {
            return "SECURE_CONNECTED";
        }
    };
    /**
     * The param must be a CommunicationFailure or null for the cast. onDisconnected passes null
     * when it has already failed the login on the dispatcher.
     */
    public static final IState DISCONNECTED = new IState() {
        @Override public void enterAction(IClient client, Object param) {
            client.onDisconnected((CommunicationFailure) param);
        }
        @Override public String name() {
            return "DISCONNECTED";
        }
    };
    public static final IState LOGGEDIN = new IState() {
        @Override public void enterAction(IClient client, Object param) {
            client.onLoggedIn();
        }
        @Override public String name() {
            return "LOGGEDIN";
        }
    };
    public static final IState LOGGEDOUT = new IState() {
        @Override public void enterAction(IClient client, Object param) {
            client.onLoggedOut();
        }
        @Override public String name() {
            return "LOGGEDOUT";
        }
    };

    public final IClient m_client;
    /**
     * Name of the thread behind the last state change; used only in the invalid-state error
     * messages.
     */
    public String m_lastThread = "";

    public ConnectionStatusListener(IClient client) {
        m_state = DISCONNECTED;
        m_client = client;
    }

    /**
     * Accepted from CONNECTED, SECURE_CONNECTED or LOGGEDOUT. A second onLoggedIn while already
     * LOGGEDIN keeps LOGGEDIN, logs an error and calls client.onLoggedIn again.
     */
    public void onLoggedIn() {
        IState oldState;
        IState state;
        synchronized (m_statusChangeLock) {
            oldState = m_state;
            if (isConnected(m_state) || m_state == LOGGEDOUT) {
                state = LOGGEDIN;
            } else {
                state = m_state;
                S.err(StringUtils.concatAll("Invalid state on onLoggedIn: ", m_state.name(),
                        ". last=",m_lastThread," curr=",Thread.currentThread().getName()));
            }
            m_state = state;
            m_lastThread = Thread.currentThread().getName();
        }
        transferStates(oldState, state, NO_PARAM);
    }
    /**
     * Accepted from either connected state or from LOGGEDIN; from DISCONNECTED or LOGGEDOUT the
     * state is kept and an error is logged.
     */
    public void onLoggedOut() {
        IState oldState;
        IState state;
        synchronized (m_statusChangeLock) {
            oldState = m_state;
            if (isConnected(m_state) || m_state == LOGGEDIN) {
                state = LOGGEDOUT;
            } else {
                state = m_state;
                S.err(StringUtils.concatAll("Invalid state on onLoggedOut: ", m_state.name(),
                        ". last=",m_lastThread," curr=",Thread.currentThread().getName()));
            }
            m_state = state;
            m_lastThread = Thread.currentThread().getName();
        }
        transferStates(oldState, state, NO_PARAM);
    }
    /**
     * Accepted only from DISCONNECTED. The secure flag is boxed and passed as the param, so
     * CONNECTED's enterAction chooses a secure handshake or a plain login.
     */
    @Override public void onConnected(long id, boolean secure) {
        IState oldState;
        IState state;
        synchronized (m_statusChangeLock) {
            oldState = m_state;
            if (m_state == DISCONNECTED) {
                state = CONNECTED;
            } else {
                state = m_state;
                S.err(StringUtils.concatAll("Invalid state on onConnected: ", m_state.name(),
                        ". last=",m_lastThread," curr=",Thread.currentThread().getName()));
            }
            m_state = state;
            m_lastThread = Thread.currentThread().getName();
        }
        transferStates(oldState, state, secure);
    }
    /**
     * Accepted only from CONNECTED, which puts it between onConnected(secure = true) and login.
     */
    @Override public void onSecureConnect() {
        IState oldState;
        IState state;
        synchronized (m_statusChangeLock) {
            oldState = m_state;
            if (m_state == CONNECTED) {
                state = SECURE_CONNECTED;
            } else {
                state = m_state;
                S.err(StringUtils.concatAll("Invalid state on onConnected: ", m_state.name(),
                        ". last=",m_lastThread," curr=",Thread.currentThread().getName()));
            }
            m_state = state;
            m_lastThread = Thread.currentThread().getName();
        }
        transferStates(oldState, state, NO_PARAM);
    }

    /**
     * Log text from the connection is discarded.
     */
    @Override
    public void log(String text) {
    }

    @Override
    public void onRedirect(String newULS) {
        Control.instance().onRedirect(newULS);
    }

    @Override
    public void onRedirectionFailed() {
        m_client.onRedirectFailed();
    }

    @Override
    public void onSecureConnectError(BaseError error) {
        Control.instance().onSecureConnectError(error);
    }

    /**
     * Every one of the five built-in states moves to DISCONNECTED, so the invalid-state branch is
     * reached only for some other IState implementation stored in m_state.
     */
    @Override public void onDisconnected(CommunicationFailure failure, Connection connection) {
        IState old;
        IState state;
        synchronized (m_statusChangeLock) {
            old = m_state;
            if ((isConnected(m_state) || m_state == LOGGEDIN || m_state == LOGGEDOUT || m_state == DISCONNECTED)) {
                state = DISCONNECTED;
            } else {
                state = m_state;
                S.err(StringUtils.concatAll("Invalid state on onDisconnected: ", m_state.name(),
                        ". last=", m_lastThread," curr=",Thread.currentThread().getName()));
            }
            m_state = state;
            m_lastThread = Thread.currentThread().getName();
        }
        if (old == state && state != DISCONNECTED) {
            if (failure != null) {
                failure.show(false);
            }
        }
        S.log("ConnectionStatusListener.onDisconnected() oldState=" + old.name() + "; newState=" + state.name(), true);
        // After a background disconnect, the pending login on the connection's dispatcher is
        // failed with CONNECTION_LOST. failure is then cleared, so the client's onDisconnected
        // receives null. connection must be non-null on this path.
        boolean wasDisconnectedInBackground = ADsaManager.wasDisconnectedInBackground();
        S.log(" wasDisconnected InBackground=" + wasDisconnectedInBackground, true);
        if (wasDisconnectedInBackground) {
            BaseDispatcher dispatcher = connection.dispatcher();
            if (dispatcher != null) {
                S.log("  dispatcher failLogin ErrorReason.CONNECTION_LOST", true);
                dispatcher.failLogin(ErrorReason.CONNECTION_LOST);
                failure = null;
            }
        }
        transferStates(old, state, failure);
    }

    /**
     * Needs twsPlatform() to return a platform here, since its auto-logout manager is called on
     * the result without a check.
     */
    @Override
    public boolean pauseConnectionIfNeeded() {
        return BaseTwsPlatform.twsPlatform().autoLogoutMgr().pauseConnectionIfNeeded();
    }

    /**
     * Logs the transition only when extended logging is on, but always runs newState's
     * enterAction, even when it equals oldState.
     */
    public final void transferStates(IState oldState, IState newState, Object param) {
        if (S.extLogEnabled()) {
            S.log(StringUtils.concatAll(oldState.name(), "->", newState.name()));
        }
        newState.enterAction(m_client, param);
    }

    /**
     * Both connected states count, so the login and logout callbacks accept either one.
     */
    public final boolean isConnected(IState state) {
        return state == CONNECTED || state == SECURE_CONNECTED;
    }
}
