/*
 * Abstract processor that adds a token-selection callback to BaseAuthProcessor, reports its own
 * log name and, unlike the base class, allows reconnecting.
 */
package com.connection.auth2;

import com.ib.auth.AuthToken;

import java.util.List;

public abstract class BaseAuthTokenSelectProcessor extends BaseAuthProcessor {
    public BaseAuthTokenSelectProcessor(List<AuthToken> tokensProtocolList, String selected2ndFactor) {
        super(tokensProtocolList, selected2ndFactor);
    }

    abstract public void onTokenSelected(AuthToken authToken);

    @Override
    public String logName() { return "BaseAuthTokenSelectProcessor"; }

    @Override
    public boolean allowReconnect() {
        return true;
    }

}
