/*
 * Abstract base for auth processors. It keeps its own copy of the offered token list and the
 * selected factor name, and declares the response and B2FRO hooks that subclasses implement. It
 * also supplies a helper that asks the protocol for a key and hands a session message to the
 * message processor only when a key comes back.
 */
package com.connection.auth2;

import com.connection.util.BigInteger;
import com.connection.util.ILog;
import com.ib.auth.AuthToken;

import java.util.ArrayList;
import java.util.List;

abstract public class BaseAuthProcessor {
    public final List m_tokensProtocolList;
    public final String m_selected2ndFactor;

    public BaseAuthProcessor(List<AuthToken> tokensProtocolList, String selected2ndFactor) {
        // The list is copied, so later changes to the caller's list do not reach this one; a null
        // argument throws.
        m_tokensProtocolList = new ArrayList<>(tokensProtocolList);
        m_selected2ndFactor = selected2ndFactor;
    }


    public List tokensProtocolList() {
        return m_tokensProtocolList;
    }

    public String selected2ndFactor() {
        return m_selected2ndFactor;
    }

    abstract public void onResponse(String response);

    abstract public BigInteger onB2fRoClick();

    /**
     * Implementations may override.
     */
    public String logName() { return "BaseAuthProcessor"; }

    public boolean allowReconnect() {return false; }

    /**
     * When the protocol returns no key, no message is processed and null goes back to the caller.
     */
    public BigInteger onB2fRoClick(AuthenticationProtocol authenticationProtocol, AuthenticationProtocol.IMessageProcessor messageProcessor, ILog pr) {
        BigInteger param = authenticationProtocol.generateKeyforB2FRO();
        if (param != null) {
            messageProcessor.process(new AuthenticationMessageSession(6, pr));
        }
        return param;
    }
}
